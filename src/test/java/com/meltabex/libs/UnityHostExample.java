/*
 * Calls the plug-ins one after another in a single test, printing getter results beside the
 * messages each call sends, so the output reads as one session. Calls that act on the main looper
 * are followed by idle. Each RakutenActivity step waits with awaitPackets for its answer before
 * the next step, because the bridge blocks a second request while one is unanswered.
 */
package com.meltabex.libs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.facebook.Session;

import jp.co.valvilio.appmarket.unitysdk.RakutenActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPairGenerator;
import java.util.Collections;

/**
 * The example: does Unity's part and no more. It starts the game's activity, calls the plug-in
 * classes as a game script would, plays the person and the stores, and lets the UnityPlayer
 * stand-in print each message. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Rule
	public final UnityHost unity = new UnityHost();

	@Test
	public void run() throws Exception {
		TelephonyManager tm = (TelephonyManager) unity.activity.getSystemService(Context.TELEPHONY_SERVICE);
		// GetIFA reads the telephony device id, so one is set first.
		shadowOf(tm).setDeviceId("356938035643809");
		lib_DeviceInfo device = new lib_DeviceInfo();
		System.out.println("GetDeviceInfo -> " + device.GetDeviceInfo());
		System.out.println("GetIFA -> " + device.GetIFA());

		lib_Util util = new lib_Util();
		util.Initialize();
		util.SetClipboard("invite-code 42");
		System.out.println("IsAppInstalled -> " + util.IsAppInstalled("com.kayac.nakamap"));
		util.OpenLobi();
		unity.idle();
		// The started intent is read from the application's shadow, where OpenLobi's activity
		// start is recorded.
		System.out.println("OpenLobi started " + shadowOf(unity.activity.getApplication()).getNextStartedActivity().getDataString());

		lib_InGameWeb web = new lib_InGameWeb();
		web.Initialize(720, 1280);
		web.OpenUrl("https://example.com/notice", 0);
		web.SetMargin(0, 100, 0, 100);
		web.Hide();
		// This single idle runs the preceding web view calls in the order they were made.
		unity.idle();

		Session.signInAs("100004321");
		lib_Facebook facebook = new lib_Facebook();
		facebook.Initialize();
		facebook.Login();
		unity.idle();

		lib_GCM gcm = new lib_GCM();
		gcm.Initialize("598173062183");
		System.out.println("GetPushToken -> " + gcm.GetPushToken());

		// Both store classes are named IabHelper, so each is written with its full package.
		com.example.android.trivialdrivesample.util.IabHelper.setListing(Collections.singletonMap("gem_pack", "$0.99"));
		lib_IAP iap = new lib_IAP();
		iap.Initialize("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA");
		iap.QueryItems("gem_pack");
		iap.Purchase("gem_pack");
		unity.idle();
		// Nothing sets the store paid, so this purchase ends unpaid.
		unity.answerPurchaseScreen();

		jp.co.valvilio.appmarket.common.android.IabHelper.setListing(Collections.singletonMap("coin_100", "120"));
		KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
		keys.initialize(1024);
		// A freshly generated RSA key, so that initLicense and checkLicense later have a real
		// public key to work with.
		String publicKey = Base64.encodeToString(keys.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
		RakutenActivity.setUp(publicKey, "RakutenHandler", "OnCallback");
		unity.awaitPackets("RakutenHandler", "OnCallback", "setUp");
		RakutenActivity.initBilling();
		unity.awaitPackets("RakutenHandler", "OnCallback", "initBilling");
		RakutenActivity.queryInventory();
		unity.awaitPackets("RakutenHandler", "OnCallback", "queryInventory");
		RakutenActivity.launchPurchaseFlow("coin_100", "order-1");
		// The flow's answer comes only after the screen's result, so the screen is answered before
		// awaiting.
		unity.answerPurchaseScreen();
		unity.awaitPackets("RakutenHandler", "OnCallback", "launchPurchaseFlow");
		RakutenActivity.initLicense("StrictPolicy");
		unity.awaitPackets("RakutenHandler", "OnCallback", "initLicense");
		RakutenActivity.checkLicense();
		unity.awaitPackets("RakutenHandler", "OnCallback", "checkLicense");
	}
}
