/*
 * Stand-in for Google Mobile Ads, which no registry here serves and which is an ad service: it
 * lets the app run and never shows an ad.
 */
package com.google.android.gms.ads.reward;

/**
 * No type or amount, unlike the real RewardItem.
 */
public class RewardItem {
}
