/* Stand-in for Amazon's in-app purchasing SDK (not served by any registry): just what the project calls. */
package com.amazon.inapp.purchasing;

/** An item of the catalogue, described from its SKU. */
public class Item {
    private final String sku;

    Item(String sku) {
        this.sku = sku;
    }

    public String getTitle() {
        return sku;
    }

    public String getDescription() {
        return "In-app item " + sku;
    }

    /**
     * Fixed here; the SDK gives the catalogue price.
     */
    public String getPrice() {
        return "0.99";
    }

    public String getSmallIconUrl() {
        return null;
    }
}
