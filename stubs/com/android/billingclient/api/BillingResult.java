package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's BillingResult: the response code of a stand-in client call.
 */
public class BillingResult {
    /**
     * There is no debug message here, unlike the real BillingResult.
     */
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
