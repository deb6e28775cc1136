/*
 * Stand-in for the in-app billing helper's product details (Google Play billing can't be reached
 * here).
 */
package com.inapp.billing.iab.util;

public class SkuDetails {
    final String sku;
    final String title;
    final String price;

    public SkuDetails(String sku, String title, String price) {
        this.sku = sku;
        this.title = title;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "SkuDetails{" + sku + " " + title + " " + price + "}";
    }
}
