package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics: the kit that Load hands to Fabric.with, and log/logException, which
 * write to android.util.Log instead of a crash report.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logged exception", throwable);
    }
}
