/*
 * Wraps IabHelper for one activity. onCreate has to run before purchaseRemoveAds, and the activity
 * passes its onActivityResult here so the helper can finish the purchase and call
 * onIabPurchaseFinished.
 */
package com.dravatra.camerapicture;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.dravatra.camerapicture.util.IabHelper;

/**
 * The remove-watermark purchase. Owning it sets isAdsDisabled in the default preferences, which
 * every screen reads; a purchase made here also tells ShareImageActivity through the
 * "Remove_Watermark" broadcast.
 */
public class MyBilling implements IabHelper.OnIabPurchaseFinishedListener {
    static final String SKU_REMOVE_ADS = "remove_watermark";
    private static final int RC_REQUEST = 10001;

    private final Activity activity;
    private IabHelper mHelper;

    public MyBilling(Activity activity) {
        this.activity = activity;
    }

    public void onCreate() {
        mHelper = new IabHelper(activity);
        // Finding the item already owned at start sets the flag again but sends no broadcast.
        if (mHelper.isOwned(SKU_REMOVE_ADS))
            disableAds();
    }

    public void purchaseRemoveAds() {
        try {
            mHelper.launchPurchaseFlow(activity, SKU_REMOVE_ADS, RC_REQUEST, this);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onIabPurchaseFinished(boolean purchased, String sku) {
        if (purchased) {
            disableAds();
            activity.sendBroadcast(new Intent("Remove_Watermark"));
        }
    }

    /**
     * dispose throws while a purchase is pending, and onDestroy passes that to its caller.
     */
    public void onDestroy() throws IabHelper.IabAsyncInProgressException {
        mHelper.dispose();
    }

    private void disableAds() {
        // commit writes synchronously, so the flag is stored before the broadcast that follows
        // goes out.
        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit()
                .putBoolean("isAdsDisabled", true).commit();
    }
}
