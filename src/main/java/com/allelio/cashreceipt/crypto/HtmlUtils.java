package com.allelio.cashreceipt.crypto;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

/**
 * Turns an HTML string into styled text, in the legacy mode on every API level.
 */
public final class HtmlUtils {

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }
}
