package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's BillingClientStateListener: told when the stand-in client has
 * connected; it never disconnects on its own.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
