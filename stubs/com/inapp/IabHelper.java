/*
 * Stand-in for the in-app billing helper (the billing service is not rebuilt here). Setup
 * succeeds; the inventory holds no purchase and no price; a purchase flow always answers unpaid
 * with a failure result. Each answer reaches its listener on the main thread after the call
 * returns, as the service's would.
 */
package com.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private final Handler mainThread = new Handler(Looper.getMainLooper());

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mainThread.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		mainThread.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(
						new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		mainThread.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(
						new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Not paid."), null);
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		mainThread.removeCallbacksAndMessages(null);
	}
}
