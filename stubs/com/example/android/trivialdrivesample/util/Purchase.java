// Stand-in for the Google Play billing helper's Purchase, which no registry serves.
package com.example.android.trivialdrivesample.util;

public class Purchase {
	private final String sku;
	private final String packageName;
	private final String orderId;
	private final String token;

	/**
	 * Given directly; the sample's Purchase parses them from purchase JSON.
	 */
	Purchase(String sku, String packageName, String orderId, String token) {
		this.sku = sku;
		this.packageName = packageName;
		this.orderId = orderId;
		this.token = token;
	}

	public String getSku() {
		return sku;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getToken() {
		return token;
	}
}
