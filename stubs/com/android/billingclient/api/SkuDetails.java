// Stand-in for Play Billing, which no registry here serves: see README.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    // The stand-in knows no store prices.
    public String getPrice() {
        return "";
    }
}
