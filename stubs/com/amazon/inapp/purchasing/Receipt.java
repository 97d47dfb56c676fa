/* Stand-in for Amazon's in-app purchasing SDK (not served by any registry): just what the project calls. */
package com.amazon.inapp.purchasing;

public class Receipt {
    private final String sku;
    private final String purchaseToken;

    Receipt(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Always ENTITLED here, whatever type the item has.
     */
    public String getItemType() {
        return "ENTITLED";
    }
}
