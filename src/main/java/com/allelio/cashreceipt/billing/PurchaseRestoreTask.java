/*
 * Runnable that gathers the purchases the billing client already reports: in-app items, plus
 * subscriptions where supported. It feeds them to the manager's purchase listener, so restored
 * purchases reach the callbacks the same way new ones do.
 */
package com.allelio.cashreceipt.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

public final class PurchaseRestoreTask implements Runnable {
    final BillingManager manager;

    public PurchaseRestoreTask(BillingManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {

        long start = System.currentTimeMillis();

        Purchase.PurchasesResult purchasesResult = manager.billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (manager.billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Purchase.PurchasesResult subscriptionPurchaseResult = manager.billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            if (subscriptionPurchaseResult.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Appends subscriptions into the in-app result's own list, so that single list
                // carries both kinds onward.
                purchasesResult.getPurchasesList().addAll(subscriptionPurchaseResult.getPurchasesList());
            }
        }

        // Forwarding depends only on the in-app query succeeding; a failed subscription query just
        // leaves subscriptions out.
        if (manager.billingClient != null
                && purchasesResult.getBillingResult().getResponseCode() == BillingClient.BillingResponseCode.OK
                && manager.purchaseListener != null) {
            manager.purchaseListener.onPurchasesUpdated(purchasesResult.getBillingResult(), purchasesResult.getPurchasesList());
        }

    }
}
