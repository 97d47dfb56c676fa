/* Stand-in for Amazon's in-app purchasing SDK (not served by any registry): just what the project calls. */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {
    private final String userId;

    GetUserIdResponse(String userId) {
        this.userId = userId;
    }

    public RequestStatus getUserIdRequestStatus() {
        return userId != null ? RequestStatus.SUCCESSFUL : RequestStatus.FAILED;
    }

    public String getUserId() {
        return userId;
    }
}
