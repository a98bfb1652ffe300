package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric: with(context, kits) starts nothing; the Crashlytics stand-in needs no set-up.
 */
public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
