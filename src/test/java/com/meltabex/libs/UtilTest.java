/*
 * Checks lib_Util against Robolectric's package manager and clipboard. SetClipboard takes effect
 * only once the looper runs, and IsAppInstalled trims its argument before the lookup. OpenLobi
 * starts a view intent in a new task: the app's own URI when the package is installed with a
 * launcher entry, a web page otherwise.
 */
package com.meltabex.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	private static final String LOBI = "com.kayac.nakamap";

	@Rule
	public final UnityHost host = new UnityHost();

	@Test
	public void setClipboardPutsTheTextOnTheClipboardOnceTheLooperRuns() {
		ClipboardManager clipboard = (ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE);
		lib_Util util = new lib_Util();
		util.Initialize();
		util.SetClipboard("invite-code 42");
		// The clipboard is still empty before idle, so the write happens on the main looper, not
		// inside the call.
		assertNull(clipboard.getPrimaryClip());
		host.idle();
		assertEquals("invite-code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void isAppInstalledTrimsTheNameAndAnswersFalseForAMissingPackage() {
		install(LOBI);
		// Spaces around the name must not matter.
		assertTrue(new lib_Util().IsAppInstalled(" " + LOBI + " "));
		assertFalse(new lib_Util().IsAppInstalled("com.example.missing"));
	}

	@Test
	public void openLobiStartsTheAppWhenItIsInstalled() {
		install(LOBI);
		// Registers a launcher activity so that a MAIN/LAUNCHER query limited to the package
		// resolves, as the app branch expects.
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = shadowOf(host.activity.getPackageManager())
				.addActivityIfNotPresent(new android.content.ComponentName(LOBI, LOBI + ".Main"));
		shadowOf(host.activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(LOBI), launcher);
		assertLobiOpens("lobi://public_groups_tree?category=218571&backScheme=owlogue://owlogue01");
	}

	@Test
	public void openLobiFallsBackToTheWebPage() {
		assertLobiOpens("https://web.lobi.co/category/218571?backScheme=owlogue://owlogue01");
	}

	private void assertLobiOpens(String uri) {
		new lib_Util().OpenLobi();
		host.idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(uri, started.getDataString());
		// The intent must carry FLAG_ACTIVITY_NEW_TASK besides the view action and the exact URI.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	/**
	 * Setting only the package name is enough for the package manager to report the package as
	 * installed.
	 */
	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(host.activity.getPackageManager()).installPackage(info);
	}
}
