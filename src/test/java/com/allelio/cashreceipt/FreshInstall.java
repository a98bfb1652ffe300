package com.allelio.cashreceipt;

import com.allelio.cashreceipt.crypto.ReceiptDatabase;

/**
 * Robolectric gives each test a new application and files, but the classes' statics stay: the
 * database singleton must not keep the last test's database.
 */
public final class FreshInstall {
    public static void reset() {
        if (ReceiptDatabase.instance != null) {
            ReceiptDatabase.instance.close();
            ReceiptDatabase.instance = null;
        }
    }
}
