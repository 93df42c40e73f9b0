// Stand-in for the app market SDK's IabHelper (the market's SDK may not be fetched), written from
// RakutenActivity's calls. The market's billing service is a plain in-memory store inside it:
// the host puts in the listing with setListing, and the store answers every purchase unpaid
// unless a test calls setAnswersPaid(true). Asynchronous answers come on the main looper.
package jp.co.valvilio.appmarket.common.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IabHelper {
	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_USER_CANCELED = 1;
	public static final int RESPONSE_ITEM_NOT_OWNED = 8;
	public static final String ACTION_PURCHASE = "jp.co.valvilio.appmarket.common.android.PURCHASE";
	public static final String EXTRA_SKU = "sku";
	public static final String EXTRA_ITEM_TYPE = "itemType";
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";

	// The store stand-in: sku -> price, and the purchases the user owns, by sku.
	private static final Map<String, String> listing = new LinkedHashMap<String, String>();
	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
	private static boolean answersPaid = false;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debugLogging = false;
	private int purchaseRequestCode = -1;
	private String purchaseSku;
	private String purchaseItemType;
	private String purchasePayload;
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** Host call: what the store lists, sku -> price. */
	public static void setListing(Map<String, String> skuPrices) {
		listing.clear();
		listing.putAll(skuPrices);
	}

	/** For a test's own call only: whether the store's purchase screen answers paid. */
	public static void setAnswersPaid(boolean paid) {
		answersPaid = paid;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
			}
		});
	}

	/** Stops waiting for the purchase screen; answers already under way still come. */
	public void dispose() {
		log("dispose");
		purchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
		launch(act, sku, ITEM_TYPE_INAPP, requestCode, listener, payload);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
		launch(act, sku, ITEM_TYPE_SUBS, requestCode, listener, payload);
	}

	private void launch(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
		log("launch " + itemType + " purchase of " + sku);
		purchaseRequestCode = requestCode;
		purchaseSku = sku;
		purchaseItemType = itemType;
		purchasePayload = payload;
		purchaseListener = listener;
		act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra(EXTRA_SKU, sku).putExtra(EXTRA_ITEM_TYPE, itemType), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		if (!answersPaid) {
			log("purchase of " + purchaseSku + " not paid, result code " + resultCode);
			listener.onIabPurchaseFinished(new IabResult(RESPONSE_USER_CANCELED, "Purchase not paid: " + purchaseSku), null);
			return true;
		}
		Purchase purchase = new Purchase(purchaseItemType, purchaseSku, purchasePayload, newId(), newId());
		owned.put(purchaseSku, purchase);
		listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "Success"), purchase);
		return true;
	}

	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
		queryInventoryAsync(querySkuDetails, new ArrayList<String>(), listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		Map<String, SkuDetails> details = new LinkedHashMap<String, SkuDetails>();
		List<String> skus = new ArrayList<String>(owned.keySet());
		skus.addAll(moreSkus);
		for (String sku : skus) {
			if (querySkuDetails && listing.containsKey(sku)) {
				details.put(sku, new SkuDetails(sku, listing.get(sku)));
			}
		}
		final Inventory inventory = new Inventory(details, new ArrayList<Purchase>(owned.values()));
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final IabResult result;
		if (owned.get(purchase.getSku()) != purchase) {
			result = new IabResult(RESPONSE_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
		} else {
			owned.remove(purchase.getSku());
			result = new IabResult(RESPONSE_OK, "Successful consume of sku " + purchase.getSku());
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	private void log(String message) {
		if (debugLogging) {
			LogUtil.d(this, message);
		}
	}

	private static String newId() {
		return UUID.randomUUID().toString();
	}
}
