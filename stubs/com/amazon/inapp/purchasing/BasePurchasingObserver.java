/* Stand-in for Amazon's in-app purchasing SDK (not served by any registry): just what the project calls. */
package com.amazon.inapp.purchasing;

import android.content.Context;

/** The observer that PurchasingManager answers, on the main thread. */
public abstract class BasePurchasingObserver {

    public BasePurchasingObserver(Context context) {
    }

    public abstract void onSdkAvailable(boolean isSandboxMode);

    public abstract void onGetUserIdResponse(GetUserIdResponse response);

    public abstract void onItemDataResponse(ItemDataResponse response);

    public abstract void onPurchaseResponse(PurchaseResponse response);

    public abstract void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
