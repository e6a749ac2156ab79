/*
 * Stand-in for a billing purchase record. The billing stand-in never makes one; only a test
 * builds a paid purchase (state 0) and hands it to the app's listener.
 */
package com.inapp;

public class Purchase {

	private final String mSku;
	private final String mDeveloperPayload;

	public Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public int getPurchaseState() {
		return 0;
	}
}
