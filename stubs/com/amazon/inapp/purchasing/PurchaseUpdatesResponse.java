/* Stand-in for Amazon's in-app purchasing SDK (not served by any registry): just what the project calls. */
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.Set;

/** One page of the user's receipts; getOffset() is where the next page starts. A failed one has no sets. */
public class PurchaseUpdatesResponse {
    private final String userId;
    private final RequestStatus status;
    private final Set<Receipt> receipts;
    private final Offset offset;
    private final boolean more;

    PurchaseUpdatesResponse(String userId, RequestStatus status, Set<Receipt> receipts, Offset offset, boolean more) {
        this.userId = userId;
        this.status = status;
        this.receipts = receipts;
        this.offset = offset;
        this.more = more;
    }

    public RequestStatus getPurchaseUpdatesRequestStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }

    public Set<Receipt> getReceipts() {
        return receipts;
    }

    /**
     * Never lists a SKU here; the SDK returns revoked entitlements.
     */
    public Set<String> getRevokedSkus() {
        return (receipts == null) ? null : Collections.<String>emptySet();
    }

    public Offset getOffset() {
        return offset;
    }

    public boolean isMore() {
        return more;
    }
}
