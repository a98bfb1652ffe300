/*
 * Builds the app's external folder and database paths, both keyed on the app_name resource being
 * exactly Cash Receipt.
 */
package com.allelio.cashreceipt.model;

import android.os.Environment;

import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;

import java.io.File;

public final class StoragePaths {

    /**
     * Any other app name gives null.
     */
    private static String getFolderName() {
        if (ThisApp.getInstance().getResources().getString(R.string.app_name).equals("Cash Receipt")) {
            return "/CashReceipt";
        }
        return null;
    }

    public static String getExternalFolder() {
        // Appends the folder name to the absolute external storage path, e.g. a root of /sdcard
        // gives /sdcard/CashReceipt.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + getFolderName();
    }

    public static String getDatabasePath() {
        if (ThisApp.getInstance().getResources().getString(R.string.app_name).equals("Cash Receipt")) {
            // With the usual data directory this yields
            // /data/com.allelio.cashreceipt/databases/CashReceipt.dig.
            return File.separator + Environment.getDataDirectory().getName() + File.separator + "com.allelio.cashreceipt/databases/CashReceipt.dig";
        }
        return null;
    }
}
