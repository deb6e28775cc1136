/*
 * Stand-in for the in-app billing helper's inventory (Google Play billing can't be reached here):
 * the owned purchases and the products on sale, by product id. It is empty unless a test adds to
 * BillingHelper's store.
 */
package com.inapp.billing.iab.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class BillingInventory {
    final Map<String, BillingPurchase> purchases = new LinkedHashMap<>();
    final Map<String, SkuDetails> skus = new LinkedHashMap<>();

    public synchronized BillingPurchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public synchronized SkuDetails getSkuDetails(String sku) {
        return skus.get(sku);
    }

    public synchronized void addPurchase(BillingPurchase purchase) {
        purchases.put(purchase.getProductId(), purchase);
    }

    public synchronized void addSkuDetails(SkuDetails details) {
        skus.put(details.getSku(), details);
    }

    synchronized void erasePurchase(String sku) {
        purchases.remove(sku);
    }

    synchronized BillingInventory copy() {
        BillingInventory c = new BillingInventory();
        c.purchases.putAll(purchases);
        c.skus.putAll(skus);
        return c;
    }
}
