/* Stand-in for Amazon's in-app purchasing SDK (not served by any registry): just what the project calls. */
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.Set;

/** One page of the user's receipts; getOffset() is where the next page starts. */
public class PurchaseUpdatesResponse {
    private final String userId;
    private final Set<Receipt> receipts;
    private final Offset offset;
    private final boolean more;

    PurchaseUpdatesResponse(String userId, Set<Receipt> receipts, Offset offset, boolean more) {
        this.userId = userId;
        this.receipts = receipts;
        this.offset = offset;
        this.more = more;
    }

    public RequestStatus getPurchaseUpdatesRequestStatus() {
        return RequestStatus.SUCCESSFUL;
    }

    public String getUserId() {
        return userId;
    }

    public Set<Receipt> getReceipts() {
        return receipts;
    }

    public Set<String> getRevokedSkus() {
        return Collections.emptySet();
    }

    public Offset getOffset() {
        return offset;
    }

    public boolean isMore() {
        return more;
    }
}
