/*
 * Stand-in for the Play Store's billing service: it answers unpaid. getPurchases lists only what a
 * test's own call to markOwned put there (nothing otherwise), and getBuyIntent never gives a
 * BUY_INTENT, so no purchase can be made through it.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class LocalBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private final ArrayList<String> owned = new ArrayList<>();

    /** For tests only: the store now reports the item as owned. */
    public void markOwned(String sku) {
        owned.add(sku);
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned));
        return result;
    }
}
