/*
 * Stand-in for Google Mobile Ads, which no registry here serves and which is an ad service: it
 * lets the app run and never shows an ad.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // New each call, not shared.
        return new RewardedVideoAd();
    }
}
