package com.allelio.cashreceipt.crypto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.allelio.cashreceipt.ThisApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpiryDateTest {

    @Test
    public void allowsFromTheFirstDayForTheYearOnly() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ThisApp.getAppContext());
        // The first call records today as the first day.
        assertTrue(ExpiryDate.refreshDates(true));
        // A day count, so subtracting 365 below moves the first day one year back.
        long firstDay = preferences.getLong(ExpiryDate.FIRST_DAY, -1L);
        assertTrue(firstDay > 0L);
        // The result holds with either argument while inside the period.
        assertTrue(ExpiryDate.refreshDates(false));

        // The last day of the period.
        preferences.edit().putLong(ExpiryDate.FIRST_DAY, firstDay - 365L).commit();
        assertTrue(ExpiryDate.refreshDates(true));

        // One day past the period.
        preferences.edit().putLong(ExpiryDate.FIRST_DAY, firstDay - 366L).commit();
        assertFalse(ExpiryDate.refreshDates(true));
        assertFalse(ExpiryDate.refreshDates(false));

        // A clock set before the first day.
        preferences.edit().putLong(ExpiryDate.FIRST_DAY, firstDay + 1L).commit();
        assertFalse(ExpiryDate.refreshDates(true));
    }
}
