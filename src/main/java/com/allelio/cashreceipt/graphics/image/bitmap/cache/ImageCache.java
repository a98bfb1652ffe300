/*
 * Process-wide static slot pairing a cached logo bitmap with its logoId.
 */
package com.allelio.cashreceipt.graphics.image.bitmap.cache;

import android.graphics.Bitmap;

public final class ImageCache {
    public static int logoId;
    public static Bitmap cachedBitmap;
}
