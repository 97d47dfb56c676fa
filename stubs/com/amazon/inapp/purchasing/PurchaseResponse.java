/* Stand-in for Amazon's in-app purchasing SDK (not served by any registry): just what the project calls. */
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
    private final String requestId;
    private final String userId;
    private final RequestStatus status;

    PurchaseResponse(String requestId, String userId, RequestStatus status) {
        this.requestId = requestId;
        this.userId = userId;
        this.status = status;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getUserId() {
        return userId;
    }

    public RequestStatus getPurchaseRequestStatus() {
        return status;
    }
}
