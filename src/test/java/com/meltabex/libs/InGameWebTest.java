/*
 * Checks lib_InGameWeb's WebView, which Initialize adds as the last child of the activity's
 * content view, where webView() finds it. Changes show only after host.idle, so every call is
 * followed by idle before asserting. The two margin tests run one check on a portrait and a
 * landscape screen, and expect the same margins from both.
 */
package com.meltabex.libs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class InGameWebTest {
	@Rule
	public final UnityHost host = new UnityHost();

	@Test
	public void openUrlShowsTheHiddenViewAndHideHidesIt() {
		lib_InGameWeb web = new lib_InGameWeb();
		web.Initialize(720, 1280);
		host.idle();
		WebView view = webView();
		assertEquals(View.INVISIBLE, view.getVisibility());

		web.OpenUrl("https://example.com/news", 0);
		host.idle();
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals("https://example.com/news", shadowOf(view).getLastLoadedUrl());

		web.Hide();
		host.idle();
		assertEquals(View.INVISIBLE, view.getVisibility());
	}

	@Test
	public void goBackAndGoForwardNavigateTheView() {
		lib_InGameWeb web = new lib_InGameWeb();
		web.Initialize(720, 1280);
		host.idle();
		// Filling the shadow's history leaves the view on the second entry, so GoBack lands on the
		// first and GoForward returns to the second.
		shadowOf(webView()).pushEntryToHistory("https://example.com/1");
		shadowOf(webView()).pushEntryToHistory("https://example.com/2");
		web.GoBack();
		host.idle();
		assertEquals("https://example.com/1", webView().getUrl());
		web.GoForward();
		host.idle();
		assertEquals("https://example.com/2", webView().getUrl());
	}

	@Test
	@Config(qualifiers = "w720dp-h1280dp-port-mdpi")
	public void setMarginScalesFromTheDefaultSizeInPortrait() {
		assertMargins();
	}

	@Test
	@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
	public void setMarginSwapsTheScreenAxesInLandscape() {
		assertMargins();
	}

	/** The default size is portrait 720x640, so on a 720x1280 screen the height doubles. */
	private void assertMargins() {
		lib_InGameWeb web = new lib_InGameWeb();
		web.Initialize(720, 640);
		web.SetMargin(10, 20, 30, 40);
		host.idle();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView().getLayoutParams();
		assertEquals(10, params.leftMargin);
		assertEquals(40, params.topMargin);
		assertEquals(30, params.rightMargin);
		assertEquals(80, params.bottomMargin);
	}

	private WebView webView() {
		ViewGroup content = host.activity.findViewById(android.R.id.content);
		// The lookup relies on the WebView being the last child; a view added after Initialize
		// would be picked instead.
		return (WebView) content.getChildAt(content.getChildCount() - 1);
	}
}
