/*
 * Exercises lib_IAP against the in-memory IabHelper on the test classpath and reads
 * IAPEventHandler messages through UnityHost. openStore lists skus a and b, initializes lib_IAP
 * and idles so setup is done before a test calls in. unpaid resets the store's static paid flag so
 * it cannot leak into the next test.
 */
package com.meltabex.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.example.android.trivialdrivesample.util.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IapTest {
	private static final String HANDLER = "IAPEventHandler";

	@Rule
	public final UnityHost host = new UnityHost();
	private final lib_IAP iap = new lib_IAP();

	@Before
	public void openStore() {
		Map<String, String> listing = new LinkedHashMap<String, String>();
		listing.put("a", "$0.99");
		listing.put("b", "$4.99");
		IabHelper.setListing(listing);
		iap.Initialize("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA");
		host.idle();
	}

	@After
	public void unpaid() {
		IabHelper.setAnswersPaid(false);
	}

	@Test
	public void queryItemsSendsTheListedPricesInInventoryOrder() {
		iap.QueryItems("a;b;x");
		host.idle();
		// x is not listed, so the answer counts 2 items, each written as sku=price followed by
		// ';', in listing order.
		assertEquals(Arrays.asList("2;a=$0.99;b=$4.99;"), host.messages(HANDLER, "eventhandler_QueryOK"));
	}

	@Test
	public void purchaseFailsWhenTheStoreAnswersUnpaid() {
		answerPurchaseScreen("a");
		assertEquals(Arrays.asList("Purchase not paid: a"), host.messages(HANDLER, "eventhandler_PurchaseFailed"));
	}

	@Test
	public void paidPurchaseIsConsumedAndSendsTokenAndOrderId() {
		IabHelper.setAnswersPaid(true);
		answerPurchaseScreen("a");
		// The purchase token and order id are each a 36-character random UUID, separated by ';'.
		assertTrue(host.messages(HANDLER, "eventhandler_PurchaseOK").get(0).matches("[0-9a-f-]{36};[0-9a-f-]{36}"));
		iap.ConsumeAllItems("a;b");
		host.idle();
		// An empty ConsumeOK means nothing was owned any more, so the paid purchase was consumed
		// when it succeeded.
		assertEquals(Arrays.asList(""), host.messages(HANDLER, "eventhandler_ConsumeOK"));
	}

	@Test
	public void consumeAllItemsConsumesWhatIsOwned() {
		// A second helper buys a directly with its own request code 7; owned purchases are static
		// in the store, so lib_IAP's helper sees them too.
		IabHelper store = new IabHelper(host.activity, "key");
		IabHelper.setAnswersPaid(true);
		store.launchPurchaseFlow(host.activity, "a", 7, (result, purchase) -> { });
		store.handleActivityResult(7, Activity.RESULT_OK, null);

		iap.ConsumeAllItems("a;b");
		host.idle();
		iap.ConsumeAllItems("a;b");
		host.idle();
		// The first call consumes a and reports "a_"; the second finds nothing owned and reports
		// an empty string.
		assertEquals(Arrays.asList("a_", ""), host.messages(HANDLER, "eventhandler_ConsumeOK"));
	}

	private void answerPurchaseScreen(String sku) {
		iap.Purchase(sku);
		host.idle();
		assertEquals(sku, host.answerPurchaseScreen().getStringExtra(IabHelper.EXTRA_SKU));
	}
}
