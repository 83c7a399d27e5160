/*
 * Stand-in for Google Play's in-app billing service, which these machines do not have. There is
 * no store: nothing is owned and every purchase comes back not bought. Only a test's own call
 * to markOwnedForTest makes an item owned; nothing in the app calls it, and it holds no key.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class InAppBillingService {
    public static final String EXTRA_SKU = "sku";
    private static final Set<String> owned = new HashSet<>();

    public static synchronized boolean isOwned(String sku) {
        return owned.contains(sku);
    }

    /** The purchase screen for the item, to be started for a result. */
    public static Intent getBuyIntent(Context context, String sku) {
        return new Intent(context, PurchaseActivity.class).putExtra(EXTRA_SKU, sku);
    }

    public static synchronized void markOwnedForTest(String sku) {
        owned.add(sku);
    }

    public static synchronized void clearForTest() {
        owned.clear();
    }
}
