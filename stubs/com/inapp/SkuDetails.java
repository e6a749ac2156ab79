/*
 * Stand-in for a billing product's details: only its price text.
 */
package com.inapp;

public class SkuDetails {

	private final String mPrice;

	public SkuDetails(String price) {
		mPrice = price;
	}

	public String getPrice() {
		return mPrice;
	}
}
