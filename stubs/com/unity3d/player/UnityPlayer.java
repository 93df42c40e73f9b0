// Stand-in for the Unity engine's UnityPlayer (the host): it holds the current activity and
// prints each message that the plug-in sends to a game object.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Only prints; Unity invokes the named object's method.
		System.out.println(gameObject + "." + method + "(" + message + ")");
	}
}
