package com.meltabex.libs;

import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class lib_DeviceInfo { // Device Information Class

	// Query device information
	// - Platform name
	// - Android Version
	// - Model and product name
	// The values separated by "|" character
	public String GetDeviceInfo ()
	{
		String str_SDK = Build.VERSION.RELEASE;
		String str_Args = Build.MODEL + " / " + Build.PRODUCT;
		// The result looks like "Android|<release>|<model> / <product>"; model and product are
		// joined with " / ", so only two "|" separators appear.
		String str_Info = String.format ("%s|%s|%s", "Android", str_SDK, str_Args);

		Log.d ("Meltabex", str_Info);

		return str_Info;
	}

	// Query the device ID from the telephony service
	public String GetIFA ()
	{
		Log.d ("Meltabex", "GetIFA");

		// This returns an empty string when there is no telephony service; otherwise it returns
		// whatever getDeviceId gives.
		String adpopcornDeviceId = "";

		android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager)UnityPlayer.currentActivity.getApplicationContext ().getSystemService (android.content.Context.TELEPHONY_SERVICE);

		if (tm != null) {
			adpopcornDeviceId = tm.getDeviceId ();
		}

		return adpopcornDeviceId;
	}
}
