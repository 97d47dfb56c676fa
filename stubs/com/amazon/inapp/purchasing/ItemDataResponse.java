/* Stand-in for Amazon's in-app purchasing SDK (not served by any registry): just what the project calls. */
package com.amazon.inapp.purchasing;

import java.util.Map;

public class ItemDataResponse {
    private final String requestId;
    private final Map<String, Item> itemData;

    ItemDataResponse(String requestId, Map<String, Item> itemData) {
        this.requestId = requestId;
        this.itemData = itemData;
    }

    public String getRequestId() {
        return requestId;
    }

    public RequestStatus getItemDataRequestStatus() {
        return itemData.isEmpty() ? RequestStatus.FAILED : RequestStatus.SUCCESSFUL;
    }

    public Map<String, Item> getItemData() {
        return itemData;
    }
}
