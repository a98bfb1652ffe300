package com.allelio.cashreceipt.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The period of use: 365 days from the first day the app was used. The first day is recorded in
 * the app's own preferences on the first call; a clock set before it also ends the period.
 */
public final class ExpiryDate {
    static final String FIRST_DAY = "first_day";
    private static final long PERIOD_DAYS = 365L;
    private static final long DAY_MS = 86400000L;

    private static long firstDay = -1L;
    private static long today = -1L;

    /**
     * With refresh, reads today and the recorded first day afresh; without it, checks with the
     * dates last read. True while today lies from the first day to 365 days after it.
     */
    public static boolean refreshDates(boolean refresh) {
        if (refresh || firstDay < 0L) {
            readDates();
        }
        return today >= firstDay && today - firstDay <= PERIOD_DAYS;
    }

    /**
     * Names the first and the last day of use.
     */
    public static CharSequence describeDates() {
        if (firstDay < 0L) {
            readDates();
        }
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return ThisApp.getAppContext().getString(R.string.expiry_dates,
                format.format(firstDay * DAY_MS), format.format((firstDay + PERIOD_DAYS) * DAY_MS));
    }

    /**
     * An HTML format string with one %s for the version name.
     */
    public static String buildExpiryHtml() {
        return ThisApp.getAppContext().getString(R.string.html_expiry);
    }

    private static void readDates() {
        Context context = ThisApp.getAppContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Calendar now = Calendar.getInstance();
        // Local calendar day counted from 1 January 1970.
        today = (now.getTimeInMillis() + now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET)) / DAY_MS;
        firstDay = preferences.getLong(FIRST_DAY, -1L);
        if (firstDay < 0L) {
            firstDay = today;
            preferences.edit().putLong(FIRST_DAY, firstDay).apply();
        }
    }
}
