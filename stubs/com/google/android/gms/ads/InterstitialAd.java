/*
 * Stand-in for Google Mobile Ads, which no registry here serves and which is an ad service: it
 * lets the app run and never shows an ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Empty: no ad is requested.
     */
    public void loadAd(AdRequest request) {
    }

    /** Nothing loads without the ad network. */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
