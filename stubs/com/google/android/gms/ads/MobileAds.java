package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' MobileAds: initialize sets nothing up, as the stand-in ads never
 * fill.
 */
public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
