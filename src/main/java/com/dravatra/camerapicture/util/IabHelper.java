package com.dravatra.camerapicture.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;

/**
 * The billing client: asks the store what is owned and runs the purchase screen. The screen is
 * started for a result; its answer comes back through handleActivityResult, and a purchase
 * counts only when the store then owns the item.
 */
public class IabHelper {
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(boolean purchased, String sku);
    }

    private Context context;
    private int requestCode;
    private String pendingSku;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context) {
        // The application context, so the helper holds on to no activity.
        this.context = context.getApplicationContext();
    }

    public boolean isOwned(String sku) {
        return InAppBillingService.isOwned(sku);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
            throws IabAsyncInProgressException {
        // One purchase at a time; a non-null pendingSku marks it.
        if (pendingSku != null)
            throw new IabAsyncInProgressException("A purchase of " + pendingSku + " is in progress.");
        this.requestCode = requestCode;
        pendingSku = sku;
        purchaseListener = listener;
        activity.startActivityForResult(InAppBillingService.getBuyIntent(context, sku), requestCode);
    }

    /** Returns true when the result was the purchase screen's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Other results, or any result with nothing pending, are left to the caller.
        if (pendingSku == null || requestCode != this.requestCode)
            return false;
        String sku = pendingSku;
        // Cleared before the listener runs, so the listener may start another purchase.
        pendingSku = null;
        // RESULT_OK alone is not enough: the store must also own the item. A cancel gives false.
        purchaseListener.onIabPurchaseFinished(resultCode == Activity.RESULT_OK && isOwned(sku), sku);
        return true;
    }

    public void dispose() throws IabAsyncInProgressException {
        // Refuses while pending, so the listener is not dropped before the answer comes.
        if (pendingSku != null)
            throw new IabAsyncInProgressException("Can't dispose while the purchase of " + pendingSku + " is in progress.");
        context = null;
        purchaseListener = null;
    }
}
