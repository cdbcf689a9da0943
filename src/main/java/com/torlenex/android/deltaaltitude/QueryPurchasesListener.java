/*
 * Decides from the store's list whether the upgrade is owned, saves the result as appIsPurchased
 * in purchase_pref, which MainActivity reads at start, and passes the same value on to
 * PurchaseApp.
 */
package com.torlenex.android.deltaaltitude;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

/**
 * The store's answer with the owned purchases: whether the upgrade is owned is stored and handed
 * to schedulePostPurchase.
 */
class QueryPurchasesListener implements PurchasesResponseListener {

    final PurchaseApp activity;

    QueryPurchasesListener(PurchaseApp activity) {
        this.activity = activity;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // On any answer other than OK nothing is stored, so the earlier flag stays as it was.
            return;
        }
        boolean owned = false;
        for (Purchase purchase : purchases) {
            // Only purchases in the PURCHASED state count; a pending purchase of the same product
            // leaves owned false.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && purchase.getProducts().contains("purchase_ads3")) {
                owned = true;
            }
        }
        // commit writes at once, and a false result overwrites an earlier true, so a purchase the
        // store no longer lists is no longer treated as owned.
        activity.getSharedPreferences("purchase_pref", Context.MODE_PRIVATE).edit()
                .putBoolean("appIsPurchased", owned).commit();
        activity.schedulePostPurchase(owned);
    }
}
