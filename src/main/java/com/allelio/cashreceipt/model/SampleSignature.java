package com.allelio.cashreceipt.model;

import android.graphics.Bitmap;

/**
 * Static slot for the signature drawn on the signing pad for the receipt being saved.
 */
public final class SampleSignature {
    public static Bitmap bitmap;
}
