/* Stand-in for Samsung's Plasma billing SDK (not served by any registry): just what the project calls. */
package com.samsungapps.plasma;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Takes purchase requests for one item group and answers them later on the main thread. A purchase
 * is canceled (result 1) unless payNext() was called for it.
 */
public class Plasma {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_CANCELED = 1;

    private static boolean payNext = false;
    private PlasmaListener listener;

    /**
     * Both arguments are ignored here.
     */
    public Plasma(String itemGroupId, Activity activity) {
    }

    /** Makes the next purchase paid. */
    public static synchronized void payNext() {
        payNext = true;
    }

    public void setPlasmaListener(PlasmaListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores itemId and shows no payment screen, unlike the SDK.
     */
    public boolean requestPurchaseItem(final int requestId, String itemId) {
        final boolean paid;
        synchronized (Plasma.class) {
            paid = payNext;
            payNext = false;
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchaseItemFinished(requestId,
                paid ? RESULT_SUCCESS : RESULT_CANCELED, paid ? new PurchasedItemInformation() : null));
        return true;
    }
}
