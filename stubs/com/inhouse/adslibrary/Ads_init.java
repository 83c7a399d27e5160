/*
 * Stand-in for the in-house ads library, which no registry serves and which is an ad service:
 * it loads nothing and shows no app.
 */
package com.inhouse.adslibrary;

import android.content.Context;

public class Ads_init {
    public Ads_init(Context context, String packageName, String devName) {
    }

    public static boolean isLoaded() {
        return false;
    }

    public static boolean isMoreAppsLoaded() {
        return false;
    }
}
