// Stand-in for the app market licensing SDK's LicenseChecker (the market's SDK may not be
// fetched). The market's licence server is a plain stand-in that always answers NOT_LICENSED.
package jp.co.valvilio.appmarket.license;

import android.content.Context;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class LicenseChecker {
	private final Policy policy;
	private final PublicKey publicKey;

	public LicenseChecker(Context context, Policy policy, String base64PublicKey) {
		this.policy = policy;
		this.publicKey = decodePublicKey(base64PublicKey);
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		if (publicKey == null) {
			callback.applicationError(LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY);
			return;
		}
		if (!policy.allowAccess()) {
			policy.processServerResponse(askLicenceServer());
		}
		if (policy.allowAccess()) {
			callback.allow(Policy.LICENSED);
		} else {
			callback.dontAllow(Policy.NOT_LICENSED);
		}
	}

	/** The licence server stand-in: it refuses every app. */
	private int askLicenceServer() {
		return Policy.NOT_LICENSED;
	}

	private static PublicKey decodePublicKey(String base64PublicKey) {
		if (base64PublicKey == null) {
			return null;
		}
		try {
			byte[] encoded = Base64.decode(base64PublicKey, Base64.DEFAULT);
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			return null;
		}
	}
}
