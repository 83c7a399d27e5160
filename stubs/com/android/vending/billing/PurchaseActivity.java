/*
 * Stand-in for Google Play's in-app billing service, which these machines do not have. There is
 * no store: nothing is owned and every purchase comes back not bought. Only a test's own call
 * to markOwnedForTest makes an item owned; nothing in the app calls it, and it holds no key.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.os.Bundle;

/** The purchase screen: it answers at once, bought only for an item a test marked owned. */
public class PurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean bought = InAppBillingService.isOwned(getIntent().getStringExtra(InAppBillingService.EXTRA_SKU));
        setResult(bought ? RESULT_OK : RESULT_CANCELED, getIntent());
        finish();
    }
}
