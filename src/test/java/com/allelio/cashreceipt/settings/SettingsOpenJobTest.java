/*
 * Provides the helpers that the other settings tests share: open settings from the navigation
 * drawer, save through the toolbar, read one column of the current book's settings row, and start
 * a new receipt. Its test checks the gates in front of settings, in order: the usage period, then
 * a settings password, then none. The test changes the first-day preference and
 * Settings.passwordData directly between steps.
 */
package com.allelio.cashreceipt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.allelio.cashreceipt.AppDriver;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.activities.Main;
import com.allelio.cashreceipt.crypto.ExpiryDate;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;
import com.allelio.cashreceipt.model.Receipt;
import com.allelio.cashreceipt.model.Settings;
import com.allelio.cashreceipt.view.ReceiptView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsOpenJobTest {

    /**
     * Settings open only when nothing stops them. The method returns null when a dialog is shown
     * instead of the fragment.
     */
    static SettingsFragment openSettings(Main main) {
        MenuItem item = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_settings);
        main.onNavigationItemSelected(item);
        AppDriver.idle();
        return (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag("settings");
    }

    static void save(Main main) {
        ((Toolbar) main.findViewById(R.id.toolbar_top)).getMenu().performIdentifierAction(R.id.m_save, 0);
        AppDriver.idle();
        // A save is confirmed by the saved toast, so a save that fails stops the calling test
        // here.
        assertEquals(main.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast());
    }

    /** What the book's settings row holds in a column. */
    static String stored(String column) {
        // The newest row for Settings.book comes first. The book needs at least one row, because
        // moveToFirst is not checked before getString.
        Cursor row = ReceiptDatabase.getInstance(ThisApp.getAppContext()).getReadableDatabase().query("settings",
                new String[] {column}, "book = ?", new String[] {String.valueOf(Settings.book)}, null, null, "_id DESC");
        row.moveToFirst();
        String value = row.getString(0);
        row.close();
        return value;
    }

    /** Leaves settings for the receipts and starts a new receipt. */
    static Receipt newReceipt(Main main) {
        // Going back to the receipts makes the new-receipt button reachable. The receipt is read
        // from the view of the fragment that opens.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_receipts));
        AppDriver.idle();
        main.findViewById(R.id.fab).performClick();
        AppDriver.idle();
        return ((ReceiptView) main.getCurrentReceiptsFragment().receiptFragment.receiptView).receipt;
    }

    @Test
    public void opensOnlyInThePeriodAndBehindTheSettingsPassword() {
        Main main = AppDriver.startMain();
        // The app's own record of its first day, set 400 days back: the period is over.
        ExpiryDate.refreshDates(true);
        // The refresh records the first day, and it is read back so it can be shifted and later
        // restored.
        long firstDay = PreferenceManager.getDefaultSharedPreferences(ThisApp.getAppContext()).getLong("first_day", -1L);
        // Moving the first day 400 back puts today past the end of the period.
        PreferenceManager.getDefaultSharedPreferences(ThisApp.getAppContext()).edit().putLong("first_day", firstDay - 400L).commit();
        // The expiry dialog is shown in place of the fragment.
        assertNull(openSettings(main));
        Dialog expiry = ShadowDialog.getLatestDialog();
        assertTrue(expiry.isShowing());
        ((AlertDialog) expiry).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Back in the period, with a settings password set: the authorise dialog asks for it.
        PreferenceManager.getDefaultSharedPreferences(ThisApp.getAppContext()).edit().putLong("first_day", firstDay).commit();
        // Any non-null password data makes settings ask for the password.
        byte[] passwordData = new byte[260];
        passwordData[255] = 1;
        Settings.passwordData = passwordData;
        // The authorise dialog comes up first, so no fragment is returned yet.
        assertNull(openSettings(main));
        android.app.AlertDialog authorise = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) authorise.findViewById(R.id.password)).setText("wrong");
        authorise.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // A wrong password leaves settings unopened.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("settings"));

        // Without a password settings open at once.
        Settings.passwordData = null;
        SettingsFragment settings = openSettings(main);
        assertTrue(settings.isVisible());
        // An open settings screen sets the activity title to the upper-cased menu label.
        assertEquals(main.getString(R.string.nav_settings).toUpperCase(), main.getTitle().toString());
    }
}
