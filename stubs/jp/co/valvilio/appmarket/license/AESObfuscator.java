// Stand-in for the app market licensing SDK's AESObfuscator (the market's SDK may not be fetched):
// AES with a key and IV made from the salt, the package name and the device id.
package jp.co.valvilio.appmarket.license;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator {
	private final SecretKeySpec key;
	private final IvParameterSpec iv;

	public AESObfuscator(byte[] salt, String packageName, String deviceId) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(salt);
			digest.update((packageName + "\n" + deviceId).getBytes(StandardCharsets.UTF_8));
			byte[] hash = digest.digest();
			key = new SecretKeySpec(Arrays.copyOfRange(hash, 0, 16), "AES");
			iv = new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public String obfuscate(String original) {
		try {
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(original.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Throws when the text was not obfuscated with the same salt, package name and device id. */
	public String unobfuscate(String obfuscated) throws GeneralSecurityException {
		try {
			byte[] decrypted = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(obfuscated, Base64.NO_WRAP));
			return new String(decrypted, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException(e);
		}
	}

	private Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, key, iv);
		return cipher;
	}
}
