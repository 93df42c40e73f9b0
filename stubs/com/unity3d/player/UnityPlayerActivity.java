// Stand-in for the Unity engine's UnityPlayerActivity (the host): like the engine, it makes
// itself UnityPlayer.currentActivity when it is created.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unity also builds and shows the player view here.
		UnityPlayer.currentActivity = this;
	}
}
