// Stand-in for the app market SDK's SkuDetails (the market's SDK may not be fetched).
package jp.co.valvilio.appmarket.common.android;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	private final String sku;
	private final String price;

	SkuDetails(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	public JSONObject toJSON() throws JSONException {
		return new JSONObject().put("productId", sku).put("price", price);
	}
}
