/*
 * Stand-in for the billing helper's inventory: the billing stand-in knows no prices and no
 * purchases, so every look-up answers null.
 */
package com.inapp;

public class Inventory {

	public SkuDetails getSkuDetails(String sku) {
		return null;
	}

	public Purchase getPurchase(String sku) {
		return null;
	}
}
