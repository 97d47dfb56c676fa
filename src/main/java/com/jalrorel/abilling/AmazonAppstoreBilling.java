/*
 * Creates the store observer on the first onCreate(), tears it down in onDestroy(), and passes
 * callbacks and purchase requests to it through one shared instance, answering with the result
 * code 3 or 2. Readers copy the volatile field into a local first, so a concurrent onDestroy()
 * cannot null it between the check and the call.
 */
package com.jalrorel.abilling;

import com.jalrorel.hcsdk.Game;

/**
 * Holds the one Amazon Appstore observer between onCreate() and onDestroy().
 */
class AmazonAppstoreBilling {

	public static final int RESULT_SUCCESSFUL = 3;
	public static final int RESULT_FAILED = 2;

	private static final AmazonAppstoreBilling instance = new AmazonAppstoreBilling();
	private static volatile AmazonAppstoreObserver observer = null;

	/**
	 * A second call keeps the first observer; a fresh one needs onDestroy() first.
	 */
	public static synchronized void onCreate() {
		if (observer == null) {
			observer = new AmazonAppstoreObserver(Game.getActivity());
			observer.init();
		}
	}

	public static synchronized void onDestroy() {
		if (observer != null) {
			observer.deinit();
			observer = null;
		}
	}

	/**
	 * With no observer the callback is dropped, yet the same shared instance is still returned.
	 */
	public static AmazonAppstoreBilling getAmazonAppstoreBilling(AmazonAppstoreQueue.Callback callback) {
		AmazonAppstoreObserver o = observer;
		if (o != null) {
			o.setCallback(callback);
		}
		return instance;
	}

	public static boolean isSupported() {
		AmazonAppstoreObserver o = observer;
		return o != null && o.isInit();
	}

	/**
	 * Maps any of the store's request statuses: SUCCESSFUL gives 3, anything else 2.
	 */
	public static int getResult(Enum<?> status) {
		return (status != null && status.name().equals("SUCCESSFUL")) ? RESULT_SUCCESSFUL : RESULT_FAILED;
	}

	/**
	 * Shows the purchase form for the sku. Returns 3 when the item data request went out.
	 */
	public int purchase(String sku) {
		// Returns 3 whenever an observer exists once showForm() is called, and 2 when none exists.
		AmazonAppstoreObserver o = observer;
		if (o == null) {
			return RESULT_FAILED;
		}
		o.showForm(sku);
		return RESULT_SUCCESSFUL;
	}
}
