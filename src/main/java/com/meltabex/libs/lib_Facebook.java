/*
 * Drives a Facebook login from Unity and reports the outcome back through UnitySendMessage to the
 * "FacebookEventHandler" object. Login opens a new session that asks for the email permission. The
 * status callback then fetches the user's profile and sends the user id and access token, or a
 * failure code. After that it closes the session and clears its token. Initialize only makes sure
 * that some session is active, and Logout closes the active one.
 */
package com.meltabex.libs;

import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

// For Facebook-Connect Working
public class lib_Facebook {

	/**
	 * One callback instance is shared by every Login call made on this object.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback ();
	
	public void Initialize ()
	{
		Log.d("meltabex", "Facebook - Initialized");

		// Set Session
		Session session = Session.getActiveSession ();

		if (session == null)
		{
			session = new Session (UnityPlayer.currentActivity.getApplicationContext ());
			Session.setActiveSession (session);
		}
	}

	public void Login ()
	{
		Log.d("meltabex", "Facebook - Login");
		
		// A fresh session replaces whatever session is active, including one set by Initialize.
		Session session = new Session (UnityPlayer.currentActivity.getApplicationContext ());
		Session.setActiveSession(session);
		
		List<String> PermissionList = new ArrayList<String>();
		Session.OpenRequest OR = new Session.OpenRequest (UnityPlayer.currentActivity);
		
		PermissionList.add ("email");
		OR.setPermissions(PermissionList);
		OR.setCallback(statusCallback);
		session.openForRead(OR);
	}
	
	public void Logout ()
	{
		Log.d("meltabex", "Facebook - Logout");
		
		Session session = Session.getActiveSession ();
		// The logout event goes to Unity only when the session was not already closed, so a second
		// Logout in a row sends nothing.
		if (!session.isClosed ())
		{
			session.closeAndClearTokenInformation();
			UnityPlayer.UnitySendMessage("FacebookEventHandler", "eventhandler_Logout", "Logout");
		}
	}

	private class SessionStatusCallback implements Session.StatusCallback
	{
		@Override
		public void call(Session session, SessionState state, Exception exception) 
		{
			// This check and the state check below are independent: an error sends "Failed1", and
			// if the state is still opened, the profile request is sent as well.
			if (exception != null)
			{
				Log.d ("meltabex", exception.toString ());
				Log.d("meltabex", String.valueOf (exception.getMessage ()));
				if (session != null)
				{
					session.closeAndClearTokenInformation();
				}
				
				UnityPlayer.UnitySendMessage("FacebookEventHandler", "eventhandler_LoginFailed", "Failed1");
			}
			
			if (state.isOpened ())
			{
				Request request = Request.newMeRequest (session, new Request.GraphUserCallback ()
				{
					@Override
					public void onCompleted (GraphUser user, Response response)
					{
						if (user != null)
						{
							// When the user's "id" property is null, "Failed2" is sent instead.
							String UserId = (String) user.getProperty ("id");
							if (UserId == null)
							{
								Log.println (Log.INFO, "meltabex", "Empty Email");
								UnityPlayer.UnitySendMessage("FacebookEventHandler", "eventhandler_LoginFailed", "Failed2");
							}
							else
							{
								String Token = Session.getActiveSession ().getAccessToken ();
								// Unity receives "Login?<id>?<token>", with '?' separating the
								// user id from the access token of the active session.
								UnityPlayer.UnitySendMessage("FacebookEventHandler", "eventhandler_LoginSuccessed", "Login?" + UserId + "?" + Token);
							}
							// The session is closed and its token cleared after either id result,
							// so the token passed to Unity is no longer kept on this side.
							Session ActiveSession = Session.getActiveSession ();
							if (ActiveSession != null)
							{
								ActiveSession.closeAndClearTokenInformation ();
							}
						}
						else
						{
							// The profile request failed: no user came back.
							UnityPlayer.UnitySendMessage("FacebookEventHandler", "eventhandler_LoginFailed", "Failed2");
						}
					}
				});
				
				Request.executeBatchAsync (request);
			}
		}
	}
	
}
