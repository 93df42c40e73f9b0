// Small replacement for the GCM client library's GCMRegistrar, which no registry serves. It also
// stands in for the push service (plain stand-in): register is answered with a new random
// registration id for this app, kept in the app's SharedPreferences.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
		// Only the API level; the library also requires the Google Services Framework package.
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
					+ Build.VERSION.SDK_INT + ")");
		}
	}

	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}

	public static void register(Context context, String... senderIds) {
		SharedPreferences preferences = getPreferences(context);
		// Kept once stored; the library asks anew on each call and delivers the id later to
		// onRegistered.
		if (preferences.getString(PROPERTY_REG_ID, "").length() == 0) {
			preferences.edit().putString(PROPERTY_REG_ID, issueRegistrationId(context)).commit();
		}
	}

	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/** The push service stand-in: a new, random id made for this app. */
	private static String issueRegistrationId(Context context) {
		return context.getPackageName() + ":" + UUID.randomUUID().toString().replace("-", "");
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
