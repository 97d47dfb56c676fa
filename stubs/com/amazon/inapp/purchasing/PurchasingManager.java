/* Stand-in for Amazon's in-app purchasing SDK (not served by any registry): just what the project calls. */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers each request later on the main thread, as the store does. The device has one user.
 * Purchases fail unless payNext() was called for the next one; paid ones are kept as receipts and
 * come back from purchase updates a page of one receipt at a time.
 */
public final class PurchasingManager {
    private static BasePurchasingObserver observer;
    private static int lastRequestId = 0;
    private static boolean payNext = false;
    private static boolean failNextUpdates = false;
    private static final List<Receipt> receipts = new ArrayList<Receipt>();

    private PurchasingManager() {
    }

    /** Makes the next purchase paid. */
    public static synchronized void payNext() {
        payNext = true;
    }

    /** Makes the next purchase-updates request fail. */
    public static synchronized void failNextUpdates() {
        failNextUpdates = true;
    }

    public static synchronized void registerObserver(BasePurchasingObserver o) {
        observer = o;
        // Always reports sandbox mode, while the SDK reports whether it really runs in the
        // sandbox.
        deliver(() -> o.onSdkAvailable(true));
    }

    public static String initiateGetUserIdRequest() {
        String requestId = nextRequestId();
        deliver(() -> observer.onGetUserIdResponse(new GetUserIdResponse(userId())));
        return requestId;
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        String requestId = nextRequestId();
        Map<String, Item> items = new HashMap<String, Item>();
        for (String sku : skus) {
            // Any SKU gets an item here, even an unknown one; the SDK reports unavailable SKUs
            // instead.
            items.put(sku, new Item(sku));
        }
        deliver(() -> observer.onItemDataResponse(new ItemDataResponse(requestId, items)));
        return requestId;
    }

    public static synchronized String initiatePurchaseRequest(String sku) {
        String requestId = nextRequestId();
        RequestStatus status = RequestStatus.FAILED;
        // No purchase screen is shown, and a SKU bought again is never reported as already
        // entitled, unlike the SDK.
        if (payNext) {
            payNext = false;
            receipts.add(new Receipt(sku, requestId));
            status = RequestStatus.SUCCESSFUL;
        }
        PurchaseResponse response = new PurchaseResponse(requestId, userId(), status);
        deliver(() -> observer.onPurchaseResponse(response));
        return requestId;
    }

    public static synchronized String initiatePurchaseUpdatesRequest(Offset offset) {
        String requestId = nextRequestId();
        int n = receipts.size();
        int p = offset.position;
        Set<Receipt> page = (p < n) ? Collections.singleton(receipts.get(p)) : Collections.<Receipt>emptySet();
        PurchaseUpdatesResponse response = failNextUpdates
                ? new PurchaseUpdatesResponse(userId(), RequestStatus.FAILED, null, offset, false)
                : new PurchaseUpdatesResponse(userId(), RequestStatus.SUCCESSFUL, page, new Offset(Math.min(p + 1, n)), p + 1 < n);
        failNextUpdates = false;
        deliver(() -> observer.onPurchaseUpdatesResponse(response));
        return requestId;
    }

    private static String userId() {
        // Made from the process uid here, not from the store account.
        return "user" + Process.myUid();
    }

    private static synchronized String nextRequestId() {
        return Integer.toString(++lastRequestId);
    }

    private static void deliver(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
