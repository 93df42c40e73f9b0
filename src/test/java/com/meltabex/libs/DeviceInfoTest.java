/*
 * Checks lib_DeviceInfo against values set through Robolectric shadows. The info string comes from
 * ShadowBuild fields, and GetIFA reads the TelephonyManager device id of the activity that the
 * UnityHost rule has already built.
 */
package com.meltabex.libs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
	@Rule
	public final UnityHost host = new UnityHost();

	@Test
	public void getDeviceInfoJoinsPlatformReleaseModelAndProduct() {
		ShadowBuild.setVersionRelease("15");
		ShadowBuild.setModel("Pixel 9");
		ShadowBuild.setProduct("tokay");
		// The expected string puts a fixed "Android" first, joins platform, release and model with
		// "|", and adds " / " before the product.
		assertEquals("Android|15|Pixel 9 / tokay", new lib_DeviceInfo().GetDeviceInfo());
	}

	@Test
	public void getIfaReturnsTheDeviceId() {
		TelephonyManager tm = (TelephonyManager) host.activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		assertEquals("356938035643809", new lib_DeviceInfo().GetIFA());
	}
}
