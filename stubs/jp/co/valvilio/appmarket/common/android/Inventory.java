// Stand-in for the app market SDK's Inventory (the market's SDK may not be fetched).
package jp.co.valvilio.appmarket.common.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	private final Map<String, SkuDetails> skuMap = new LinkedHashMap<String, SkuDetails>();
	private final List<Purchase> purchases = new ArrayList<Purchase>();

	Inventory(Map<String, SkuDetails> skuMap, List<Purchase> purchases) {
		this.skuMap.putAll(skuMap);
		this.purchases.addAll(purchases);
	}

	public List<Purchase> getAllPurchases() {
		return purchases;
	}

	public Map<String, SkuDetails> getSkuMap() {
		return skuMap;
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject skus = new JSONObject();
		for (Map.Entry<String, SkuDetails> entry : skuMap.entrySet()) {
			skus.put(entry.getKey(), entry.getValue().toJSON());
		}
		JSONArray owned = new JSONArray();
		for (Purchase purchase : purchases) {
			owned.put(purchase.toJSON());
		}
		return new JSONObject().put("skus", skus).put("purchases", owned);
	}
}
