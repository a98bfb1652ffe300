package com.allelio.cashreceipt;

import android.app.Application;
import android.content.Context;

/**
 * The application object, kept in a static field when the process starts so that code without a
 * context of its own, background threads among it, can reach the app's resources.
 */
public class ThisApp extends Application {
    private static ThisApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static ThisApp getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }
}
