package com.google.billing;

/**
 * Stands in for Google Play billing (in-app purchase), which cannot be had here. Every purchase
 * answers unpaid; only a test's own call to setPaidForTests(true) makes it answer paid.
 */
public class BillingStandIn {

	public interface PurchaseListener {
		void onPurchaseFinished(boolean paid);
	}

	private static boolean sPaidForTests = false;

	/** For tests only: makes the following purchases answer paid (true) or unpaid (false). */
	public static void setPaidForTests(boolean paid) {
		sPaidForTests = paid;
	}

	public static void purchase(PurchaseListener listener) {
		listener.onPurchaseFinished(sPaidForTests);
	}
}
