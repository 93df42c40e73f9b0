// Stand-in for the Google Play billing helper's Inventory, which no registry serves.
package com.example.android.trivialdrivesample.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SKU details keep insertion order here, unlike the billing sample's HashMap-backed Inventory.
 */
public class Inventory {
	private final Map<String, SkuDetails> skuMap = new LinkedHashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	void addSkuDetails(String sku, SkuDetails details) {
		skuMap.put(sku, details);
	}

	void addPurchase(Purchase purchase) {
		purchaseMap.put(purchase.getSku(), purchase);
	}

	public Map<String, SkuDetails> GetSKUMap() {
		return skuMap;
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}
}
