/*
 * Adapts AmazonAppstoreBilling to IPurchaseManager. start keeps the listener, creates the billing
 * object with this as the queue callback, and reports isSupported. addPurchase forwards to
 * purchase and counts result 3 as purchased. Queue results come back through onPurchaseResponse
 * and reach the listener.
 */
package com.jalrorel.abilling;

import android.util.Log;

class AmazonPurchaseManager implements AmazonAppstoreQueue.Callback, IPurchaseManager {

    /**
     * Static, so it is shared by every instance and cleared by any stop.
     */
    private static AmazonAppstoreBilling amazonAppstoreBilling = null;
    private volatile IPurchaseEventListener purchaseEventListener;

    @Override
    public boolean start(IPurchaseEventListener purchaseEventListener_, String keys) {
        purchaseEventListener = purchaseEventListener_;
        AmazonAppstoreBilling.onCreate();
        amazonAppstoreBilling = AmazonAppstoreBilling.getAmazonAppstoreBilling(this);

        return isStarted();
    }

    @Override
    public void stop() {
        Log.v(getClass().getName(), "stop");
        AmazonAppstoreBilling.onDestroy();
        amazonAppstoreBilling = null;
    }

    @Override
    public boolean isStarted() {
        return AmazonAppstoreBilling.isSupported();
    }

    @Override
    public boolean addPurchase(String productId, int amount) {
        boolean isPurchased = false;

        if (productId == null) {
            Log.e(getClass().getName(), "addPurchase. The productId argument is null");
        } else if (isStarted()) {

            if (amazonAppstoreBilling == null) {
                Log.e(getClass().getName(), "addPurchase. amazonAppstoreBilling is null");
            } else {
                final int res = amazonAppstoreBilling.purchase(productId);

                if (res == 3) {
                    isPurchased = true;
                }
            }
        } else {
            Log.e(getClass().getName(), "Call addPurchase while purchase manager is not started");
        }

        return isPurchased;
    }

    @Override
    public void finishTransaction(Object originalTransaction) {
        // do nothing
    }

    @Override
    public void onPurchaseResponse(final String id, final int status, final int resultCode) {

        Log.d(getClass().getName(), "onPurchaseResponse(" + id + ", " + status + ", " + resultCode + ")");

        // Only status 0 reaches the listener, with a count of 1 and 1 for result 3, else 2. Status
        // 1, queued when the form is cancelled, is not forwarded.
        if (status == 0) {
            purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_AMAZON, id, 1,//count
                    ((resultCode == 3) ? 1 : 2),
                    null
            );
        }
    }

}
