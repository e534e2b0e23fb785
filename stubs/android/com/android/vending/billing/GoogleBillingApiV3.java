// Stand-in for Google Play in-app billing (the GoogleBillingApiV3 wrapper over Play's billing
// service), which no registry here serves and which could not charge anyone here: only what the
// app calls, written from its callers. A purchase ends unpaid (as if cancelled); only a test's own
// call to setPurchasesPaidForTest can make it end paid.
package com.android.vending.billing;

import android.content.Context;
import android.os.Handler;

import java.util.Date;
import java.util.UUID;

public class GoogleBillingApiV3 {

	public interface PurchaseListener {
		/**
		 * Called on the main thread when a purchase ends. Unpaid: paid is false and the token and
		 * date are null. Paid: the purchase token and date to have verified by the server.
		 */
		void onPurchaseFinished(String productId, boolean paid, String purchaseToken, Date purchaseDate);
	}

	private static GoogleBillingApiV3 sInstance;

	// TEST ONLY: set by setPurchasesPaidForTest; nothing in the app sets it
	private static boolean sPurchasesPaidForTest = false;

	private final Handler mHandler;

	public GoogleBillingApiV3(Context context) {
		mHandler = new Handler(context.getMainLooper());
	}

	public static void setInstance(GoogleBillingApiV3 instance) {
		sInstance = instance;
	}

	public static GoogleBillingApiV3 getInstance() {
		return sInstance;
	}

	/**
	 * Starts buying productId; the listener hears the outcome after this call returns. Without a
	 * test's setPurchasesPaidForTest(true) it is always unpaid.
	 */
	public void purchase(final String productId, final PurchaseListener listener) {
		final boolean paid = sPurchasesPaidForTest;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (paid) {
					listener.onPurchaseFinished(productId, true, UUID.randomUUID().toString(), new Date());
				} else {
					listener.onPurchaseFinished(productId, false, null, null);
				}
			}
		});
	}

	/**
	 * TEST ONLY. Lets a test make the following purchases end paid (true) or unpaid again (false).
	 * The app never calls this.
	 */
	public static void setPurchasesPaidForTest(boolean paid) {
		sPurchasesPaidForTest = paid;
	}
}
