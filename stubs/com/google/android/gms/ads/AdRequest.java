package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdRequest: built by its Builder, carries nothing, as the stand-in
 * InterstitialAd never fills.
 */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
