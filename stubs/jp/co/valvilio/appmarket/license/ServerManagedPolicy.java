// Stand-in for the app market licensing SDK's ServerManagedPolicy (the market's SDK may not be
// fetched): keeps the last server response in the app's SharedPreferences, obfuscated, and allows
// only after LICENSED.
package jp.co.valvilio.appmarket.license;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.GeneralSecurityException;

public class ServerManagedPolicy implements Policy {
	private static final String PREFERENCES = "jp.co.valvilio.appmarket.license.ServerManagedPolicy";
	private static final String KEY_LAST_RESPONSE = "lastResponse";

	private final SharedPreferences preferences;
	private final AESObfuscator obfuscator;

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
		this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		this.obfuscator = obfuscator;
	}

	@Override
	public boolean allowAccess() {
		String stored = preferences.getString(KEY_LAST_RESPONSE, null);
		try {
			return stored != null && Integer.parseInt(obfuscator.unobfuscate(stored)) == LICENSED;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	@Override
	public void processServerResponse(int response) {
		preferences.edit().putString(KEY_LAST_RESPONSE, obfuscator.obfuscate(String.valueOf(response))).commit();
	}
}
