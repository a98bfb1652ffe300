/*
 * Process-wide static slot for one logo bitmap shared across the app.
 */
package com.allelio.cashreceipt.model;

import android.graphics.Bitmap;

public final class LogoHolder {
    public static Bitmap logo;
}
