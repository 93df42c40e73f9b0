/*
 * Drives RakutenActivity's billing calls against the jp.co.valvilio IabHelper on the test
 * classpath, reading the answers sent to Market.OnCallback. Each answer is a "label:count" message
 * followed by count packets, which answer() joins through UnityHost.awaitPackets and parses as a
 * JSON array. The bridge keeps its state in static fields, so openStore resets them by reflection
 * and lists one sku, a, at 120, and unpaid clears the store's static paid flag. Store calls need
 * setUp and then initBilling first, which initBilling() does.
 */
package com.meltabex.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.co.valvilio.appmarket.common.android.IabHelper;
import jp.co.valvilio.appmarket.unitysdk.RakutenActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RakutenBillingTest {
	static final String GAME_OBJECT = "Market";
	static final String METHOD = "OnCallback";

	@Rule
	public final UnityHost host = new UnityHost();

	@Before
	public void openStore() throws Exception {
		resetBridge();
		IabHelper.setListing(Collections.singletonMap("a", "120"));
	}

	@After
	public void unpaid() {
		IabHelper.setAnswersPaid(false);
	}

	/** The bridge keeps its state in static fields, which outlive a test: start each from none. */
	static void resetBridge() throws ReflectiveOperationException {
		// getDeclaredField throws NoSuchFieldException if RakutenActivity renames or drops one of
		// these fields, failing every test in setup.
		for (String name : new String[] {"mChecker", "mHelper", "mGameObjectName", "mMethodName", "mLicenseKey"}) {
			bridgeField(name).set(null, null);
		}
		// These two fields are primitives, so they take setLong and setBoolean; set(null, null)
		// would throw on them. Clearing mIsDebugBuild keeps one test's debug logging out of the
		// next.
		bridgeField("mBlockStartAt").setLong(null, 0L);
		bridgeField("mIsDebugBuild").setBoolean(null, false);
		((Map<?, ?>) bridgeField("mPurchases").get(null)).clear();
	}

	private static Field bridgeField(String name) throws NoSuchFieldException {
		Field field = RakutenActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private JSONArray answer(String label) throws Exception {
		return new JSONArray(host.awaitPackets(GAME_OBJECT, METHOD, label));
	}

	private void initBilling() throws Exception {
		RakutenActivity.setUp("key", GAME_OBJECT, METHOD);
		// setUp answers with "setUp:1" and one packet holding an empty JSON array.
		assertEquals("[]", host.awaitPackets(GAME_OBJECT, METHOD, "setUp"));
		RakutenActivity.initBilling();
		assertEquals(0, answer("initBilling").getJSONObject(0).getInt("response"));
	}

	private JSONArray answerPurchaseScreen(String label) throws Exception {
		assertEquals("a", host.answerPurchaseScreen().getStringExtra(IabHelper.EXTRA_SKU));
		return answer(label);
	}

	@Test
	public void setUpAndInitBillingAnswerUnity() throws Exception {
		initBilling();
		// The first three messages show the framing: each header counts one packet, so
		// initBilling's header follows setUp's single packet.
		assertEquals("[\"setUp:1\",\"[]\",\"initBilling:1\"]",
				new JSONArray(host.messages(GAME_OBJECT, METHOD).subList(0, 3)).toString());
	}

	@Test
	public void queryInventoryAndSkuDetailsAnswerWhatTheStoreHas() throws Exception {
		initBilling();
		RakutenActivity.queryInventory();
		JSONArray inventory = answer("queryInventory");
		assertEquals(0, inventory.getJSONObject(0).getInt("response"));
		// Nothing has been bought, so the second element's purchases array is empty.
		assertEquals(0, inventory.getJSONObject(1).getJSONArray("purchases").length());

		RakutenActivity.querySkuDetails(new String[] {"a", "b"});
		JSONArray details = answer("querySkuDetails");
		assertEquals("120", details.getJSONObject(1).getJSONObject("a").getString("price"));
		// b is asked for but not listed, so the details object has a key only for a.
		assertFalse(details.getJSONObject(1).has("b"));
	}

	@Test
	public void purchaseFlowsAnswerTheUnpaidFailure() throws Exception {
		initBilling();
		RakutenActivity.launchPurchaseFlow("a", "payload-1");
		JSONArray answer = answerPurchaseScreen("launchPurchaseFlow");
		assertEquals(1, answer.length());
		// The unpaid screen answers a one-element array with response 1 and no purchase element.
		assertEquals(1, answer.getJSONObject(0).getInt("response"));

		RakutenActivity.launchSubscriptionPurchaseFlow("a", "payload-2");
		assertEquals(1, answerPurchaseScreen("launchSubscriptionPurchaseFlow").getJSONObject(0).getInt("response"));
	}

	@Test
	public void paidPurchaseCarriesThePayloadAndCanBeConsumedOnce() throws Exception {
		initBilling();
		IabHelper.setAnswersPaid(true);
		RakutenActivity.launchSubscriptionPurchaseFlow("a", "payload-1");
		JSONArray bought = answerPurchaseScreen("launchSubscriptionPurchaseFlow");
		assertEquals(0, bought.getJSONObject(0).getInt("response"));
		// The payload passed to the flow comes back in the purchase, the array's second element.
		assertEquals("payload-1", bought.getJSONObject(1).getString("developerPayload"));

		RakutenActivity.consume("a");
		JSONArray consumed = answer("consume");
		assertEquals(0, consumed.getJSONObject(0).getInt("response"));
		// consume answers the same purchase JSON that the flow returned. A second consume of b,
		// never bought, answers response 8 with a message naming the sku.
		assertEquals(bought.getJSONObject(1).toString(), consumed.getJSONObject(1).toString());

		RakutenActivity.consume("b");
		JSONArray notOwned = answer("consume");
		assertEquals(8, notOwned.getJSONObject(0).getInt("response"));
		assertEquals("null purchase for b", notOwned.getJSONObject(0).getString("message"));
	}

	@Test
	public void aSecondRequestWhileOneIsUnansweredIsBlocked() throws Exception {
		initBilling();
		RakutenActivity.launchPurchaseFlow("a", "payload-1");
		RakutenActivity.queryInventory();
		// The purchase screen is never answered, so the bridge is still waiting when
		// queryInventory arrives and sends an error naming the blocked call.
		assertEquals("[\"queryInventory\",\"blocked. duplicated request.\"]", answer("error").toString());
	}

	@Test
	public void callsBeforeSetUpAndInitBillingAnswerErrors() throws Exception {
		RakutenActivity.initBilling();
		host.idle();
		// initBilling before setUp sends nothing at all; after setUp, a store call before
		// initBilling reports that the helper is null.
		assertTrue(host.messages(GAME_OBJECT, METHOD).isEmpty());

		RakutenActivity.setUp("key", GAME_OBJECT, METHOD);
		host.awaitPackets(GAME_OBJECT, METHOD, "setUp");
		RakutenActivity.queryInventory();
		assertEquals("[\"queryInventory\",\"helper is null\"]", answer("error").toString());
	}

	@Test
	public void runningAsDebugLogsThroughLogUtil() throws Exception {
		RakutenActivity.setUp("key", GAME_OBJECT, METHOD);
		host.awaitPackets(GAME_OBJECT, METHOD, "setUp");
		// Nothing is logged under the MainActivity tag until setRunningAsDebug; after it, setUp
		// logs its three arguments.
		assertTrue(ShadowLog.getLogsForTag("MainActivity").isEmpty());
		RakutenActivity.setRunningAsDebug();
		RakutenActivity.setUp("key", GAME_OBJECT, METHOD);
		assertEquals("setUp key, Market, OnCallback", ShadowLog.getLogsForTag("MainActivity").get(0).msg);
	}

	@Test
	public void aLateHelperAnswerAfterOnDestroyIsDropped() throws Exception {
		initBilling();
		RakutenActivity.queryInventory();
		// The activity is destroyed while the query is pending, so its late answer must be
		// dropped: no queryInventory:1 header may appear once the looper runs.
		host.controller.pause().stop().destroy();
		host.idle();
		assertFalse(host.messages(GAME_OBJECT, METHOD).contains("queryInventory:1"));
	}
}
