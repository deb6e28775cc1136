/*
 * Stand-in for the in-app billing helper's purchase record (Google Play billing can't be reached
 * here).
 */
package com.inapp.billing.iab.util;

public class BillingPurchase {
    final String orderId;
    final String packageName;
    final String productId;
    final long purchaseTime;
    final int purchaseState;
    final String purchaseToken;

    public BillingPurchase(String orderId, String packageName, String productId, long purchaseTime, int purchaseState, String purchaseToken) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.productId = productId;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getProductId() {
        return productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    @Override
    public String toString() {
        return "BillingPurchase{" + productId + " order " + orderId + "}";
    }
}
