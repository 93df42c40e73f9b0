// Stand-in for the Google Play billing helper's IabHelper, which no registry serves, written from
// lib_IAP's calls. Google Play's billing service is a plain in-memory store inside it: the host
// puts in the listing with setListing, and the store answers every purchase unpaid unless a test
// calls setAnswersPaid(true).
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final String ACTION_PURCHASE = "com.example.android.trivialdrivesample.util.PURCHASE";
	public static final String EXTRA_SKU = "sku";

	// The store stand-in: sku -> price, and the purchases the user owns, by sku.
	private static final Map<String, String> listing = new LinkedHashMap<String, String>();
	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
	private static boolean answersPaid = false;

	private final Context context;
	private int purchaseRequestCode = -1;
	private String purchaseSku;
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

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	/**
	 * The key is ignored here; the Google Play sample's IabHelper keeps it to verify purchase
	 * signatures.
	 */
	public IabHelper(Context context, String base64PublicKey) {
		this.context = context;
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

	/**
	 * Answers OK at once without binding, unlike the sample, which connects to the billing service
	 * first and reports when that finishes.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		purchaseRequestCode = requestCode;
		purchaseSku = sku;
		purchaseListener = listener;
		act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra(EXTRA_SKU, sku), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		if (!answersPaid) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED,
					"Purchase not paid: " + purchaseSku), null);
			return true;
		}
		Purchase purchase = new Purchase(purchaseSku, context.getPackageName(), newId(), newId());
		owned.put(purchaseSku, purchase);
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		return true;
	}

	/**
	 * Calls the listener on the caller's thread before returning, unlike the sample, which queries
	 * on a background thread and posts the result back.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		List<String> skus = new ArrayList<String>(moreSkus);
		skus.addAll(owned.keySet());
		for (String sku : skus) {
			if (querySkuDetails && listing.containsKey(sku)) {
				inventory.addSkuDetails(sku, new SkuDetails(listing.get(sku)));
			}
		}
		for (Purchase purchase : owned.values()) {
			inventory.addPurchase(purchase);
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		listener.onConsumeFinished(purchase, consume(purchase));
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
		List<IabResult> results = new ArrayList<IabResult>();
		for (Purchase purchase : purchases) {
			results.add(consume(purchase));
		}
		listener.onConsumeMultiFinished(purchases, results);
	}

	private IabResult consume(Purchase purchase) {
		if (owned.get(purchase.getSku()) != purchase) {
			return new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
		}
		owned.remove(purchase.getSku());
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
	}

	private static String newId() {
		return UUID.randomUUID().toString();
	}
}
