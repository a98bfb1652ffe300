package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's ConsumeResponseListener: told when the stand-in client has consumed a
 * purchase.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
