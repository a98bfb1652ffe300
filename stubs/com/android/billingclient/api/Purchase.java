/*
 * Holds five purchase fields given straight to a public constructor, unlike the library's
 * Purchase, which parses them from a purchase JSON string and its signature.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing's Purchase: the fields that Main reads. Only tests create one, for
 * BillingClient.addPurchase.
 */
public class Purchase {
    private final String packageName;
    private final String orderId;
    private final String sku;
    private final String purchaseToken;
    private final long purchaseTime;

    public Purchase(String packageName, String orderId, String sku, String purchaseToken, long purchaseTime) {
        this.packageName = packageName;
        this.orderId = orderId;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
