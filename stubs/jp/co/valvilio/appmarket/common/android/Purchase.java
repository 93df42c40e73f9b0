// Stand-in for the app market SDK's Purchase (the market's SDK may not be fetched).
package jp.co.valvilio.appmarket.common.android;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String itemType;
	private final String sku;
	private final String developerPayload;
	private final String orderId;
	private final String token;

	Purchase(String itemType, String sku, String developerPayload, String orderId, String token) {
		this.itemType = itemType;
		this.sku = sku;
		this.developerPayload = developerPayload;
		this.orderId = orderId;
		this.token = token;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public JSONObject toJSON() throws JSONException {
		return new JSONObject().put("itemType", itemType).put("productId", sku).put("orderId", orderId)
				.put("purchaseToken", token).put("developerPayload", developerPayload);
	}

	@Override
	public String toString() {
		return "Purchase: " + sku + " " + orderId;
	}
}
