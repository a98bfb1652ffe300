/*
 * Process-wide static slot holding one bitmap shared across the app.
 */
package com.allelio.cashreceipt.model;

import android.graphics.Bitmap;

public final class BitmapHolder {
    public static Bitmap bitmap;
}
