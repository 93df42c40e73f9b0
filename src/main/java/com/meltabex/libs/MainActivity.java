/*
 * Hands the activity's lifecycle to RakutenActivity's static hooks and routes activity results
 * onward. onCreate runs the hook after the base class has set up, and onDestroy runs it before the
 * base class tears down, so the hook always sees a live activity.
 */
package com.meltabex.libs;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import jp.co.valvilio.appmarket.unitysdk.RakutenActivity;

/**
 * The game's activity: Unity starts it, and it hands the lifecycle on to the plug-in classes.
 */
public class MainActivity extends UnityPlayerActivity {

	/** lib_IAP starts its purchase flow with this request code. */
	private static final int IAP_REQUEST_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RakutenActivity.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		RakutenActivity.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		RakutenActivity.onActivityResult(requestCode, resultCode, data);
		// Every result reaches RakutenActivity, but only code 1 goes on to lib_IAP, so this
		// constant must stay equal to the code lib_IAP's flow uses, or its purchases never finish.
		if (requestCode == IAP_REQUEST_CODE) {
			lib_IAP.OnActivityResult(requestCode, resultCode, data);
		}
	}
}
