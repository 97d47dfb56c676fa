/* Stand-in for the Google Play market billing layer (not served by any registry): just what the project calls. */
package javax.microedition.marketbilling;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends purchase requests and answers each later from a thread of its own: canceled (state 1)
 * unless payNext() was called for it, then purchased (state 0) with a notification id to confirm.
 * It touches no Android class: Robolectric loads javax.* outside its Android sandbox.
 */
public class AndroidMarketBilling {
    public static final int STATE_PURCHASED = 0;
    public static final int STATE_CANCELED = 1;

    /** The notification ids confirmed, in order. */
    public static final List<String> confirmed = new ArrayList<String>();

    private static boolean payNext = false;
    private static int lastOrder = 0;
    private volatile Callback callback;

    public interface Callback {
        boolean onPurchaseStateChanged(int state, String itemId, String orderId, long purchaseTime,
                String developerPayload, String userDate);
    }

    AndroidMarketBilling(Callback callback) {
        this.callback = callback;
    }

    /** Makes the next purchase paid. */
    public static synchronized void payNext() {
        payNext = true;
    }

    /** Returns 0 when the request was sent. */
    public int purchase(final String itemId, final String payload) {
        if (callback == null) {
            return 1;
        }
        final boolean paid;
        final String orderId;
        synchronized (AndroidMarketBilling.class) {
            paid = payNext;
            payNext = false;
            orderId = "order" + (++lastOrder);
        }
        final long time = System.currentTimeMillis();
        new Thread(() -> {
            Callback cb = callback;
            if (cb != null) {
                cb.onPurchaseStateChanged(paid ? STATE_PURCHASED : STATE_CANCELED, itemId, orderId, time,
                        payload, paid ? "notify-" + orderId : null);
            }
        }).start();
        return 0;
    }

    public void confirmRequest(String notificationId) {
        synchronized (confirmed) {
            confirmed.add(notificationId);
        }
    }

    public void destroy() {
        callback = null;
    }
}
