// Stand-in for the Google Play billing helper's SkuDetails, which no registry serves.
package com.example.android.trivialdrivesample.util;

public class SkuDetails {
	private final String price;

	SkuDetails(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
