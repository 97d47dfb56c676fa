/* Stand-in for Samsung's Plasma billing SDK (not served by any registry): just what the project calls. */
package com.samsungapps.plasma;

import java.util.ArrayList;

public interface PlasmaListener {
    void onItemInformationListReceived(int requestId, int result, ArrayList<ItemInformation> items);

    void onPurchasedItemInformationListReceived(int requestId, int result,
            ArrayList<PurchasedItemInformation> items);

    void onPurchaseItemFinished(int requestId, int result, PurchasedItemInformation item);
}
