/*
 * Stand-in for the app's in-app billing helper (Google Play billing can't be reached here): setup
 * succeeds, the store holds no purchase and no product unless a test adds one, a purchase flow ends
 * unpurchased, and consuming removes a purchase from the store. Listeners are called on the main
 * thread.
 */
package com.inapp.billing.iab.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class BillingHelper {
    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, BillingInventory inventory);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(BillingPurchase purchase, BillingResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(BillingResult result, BillingPurchase info);
    }

    /**
     * 4 is the Google Play billing response code for an item that is not available for purchase.
     */
    static final int ITEM_UNAVAILABLE = 4;

    /** What the store holds for this user; only tests add to it. */
    public static final BillingInventory store = new BillingInventory();

    final Handler handler = new Handler(Looper.getMainLooper());
    boolean debugLog;
    String debugTag = "BillingHelper";

    /**
     * The context and public key are ignored, so no purchase signature is ever checked here,
     * unlike a helper backed by Google Play billing.
     */
    public BillingHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLog = enable;
        debugTag = tag;
    }

    void log(String message) {
        if (debugLog) Log.d(debugTag, message);
    }

    public void startSetup(final SetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new BillingResult(0, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        final BillingInventory inventory = store.copy();
        if (!querySkuDetails) inventory.skus.clear();
        handler.post(new Runnable() {
            @Override
            public void run() {
                log("queryInventory " + inventory.purchases.keySet());
                listener.onQueryInventoryFinished(new BillingResult(0, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void consumeAsync(final BillingPurchase purchase, final ConsumeFinishedListener listener) {
        store.erasePurchase(purchase.getProductId());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, new BillingResult(0, "Successful consume of sku " + purchase.getProductId()));
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String developerPayload) {
        // The activity, request code and payload are ignored, and no Play purchase screen is ever
        // shown.
        handler.post(new Runnable() {
            @Override
            public void run() {
                log("purchase " + sku + " refused");
                listener.onIabPurchaseFinished(new BillingResult(ITEM_UNAVAILABLE, "Item is not available for purchase"), null);
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
