/*
 * Carries one purchase token, copied from the Builder by build, and the client matches purchases
 * on that token when consuming.
 */
package com.android.billingclient.api;

/**
 * Stand-in for Play Billing's ConsumeParams: the purchase token to consume, set through its Builder.
 */
public class ConsumeParams {
    private String purchaseToken;

    private ConsumeParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class Builder {
        private String purchaseToken;

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            ConsumeParams params = new ConsumeParams();
            params.purchaseToken = purchaseToken;
            return params;
        }
    }
}
