/*
 * Registers the device for push messages under the given project ID and passes the registration ID
 * to Unity's "GCMEventHandler". The ID is kept in a static field, so GetPushToken on any instance
 * returns the value read by the last Initialize, or null before any Initialize.
 */
package com.meltabex.libs;

import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

public class lib_GCM {

	
	private static String m_RegID;
	
	public void Initialize (String arg_ProjectID)
	{
		Log.d ("Meltabex", "Initialize");
		
		GCMRegistrar.checkDevice (UnityPlayer.currentActivity.getApplicationContext ());
		GCMRegistrar.checkManifest (UnityPlayer.currentActivity.getApplicationContext ());
		GCMRegistrar.register (UnityPlayer.currentActivity.getApplicationContext (), arg_ProjectID);
		
		m_RegID = GCMRegistrar.getRegistrationId (UnityPlayer.currentActivity.getApplicationContext ());
		UnityPlayer.UnitySendMessage ("GCMEventHandler", "eventhandler_Initialized", m_RegID);
	}
	
	public String GetPushToken ()
	{
		return m_RegID;
	}
}
