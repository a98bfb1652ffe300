/*
 * Checks that once the usage period has passed, Main refuses to open settings, save a receipt or
 * add one. Each refusal shows the expiry dialog and leaves the data and the open fragments as they
 * were. The test opens a new receipt on the second book and then moves the stored first day back.
 * closeExpiryDialog asserts that the dialog's title and message match ExpiryDate's text, then
 * dismisses it with the negative button.
 */
package com.allelio.cashreceipt.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.allelio.cashreceipt.AppDriver;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.crypto.ExpiryDate;
import com.allelio.cashreceipt.crypto.HtmlUtils;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;
import com.allelio.cashreceipt.settings.ReceiptFragment;
import com.allelio.cashreceipt.settings.ReceiptListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainExpiryJobTest {

    /** The expiry dialog is showing; closes it. */
    private static void closeExpiryDialog() {
        // Takes the latest dialog, so it must be called right after the action that should have
        // shown it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(ExpiryDate.describeDates().toString(),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The expected message is ExpiryDate's HTML template formatted with "1.0" and rendered to
        // text, so both sides are compared as plain strings.
        assertEquals(HtmlUtils.fromHtml(String.format(ExpiryDate.buildExpiryHtml(), "1.0")).toString(),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
    }

    @Test
    public void pastThePeriodAddSaveAndSettingsOnlyExplain() {
        Main main = AppDriver.startMain();
        ReceiptDatabase db = ReceiptDatabase.getInstance(main);
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1); // simple receipts
        AppDriver.idle();
        ReceiptListFragment list = main.getCurrentReceiptsFragment();
        // The floating button opens a receipt editor, which the list keeps in its receiptFragment
        // field.
        list.getView().findViewById(R.id.fab).performClick();
        AppDriver.idle();
        ReceiptFragment receipt = list.receiptFragment;
        ((EditText) receipt.getView().findViewById(R.id.c_receipt_amount)).setText("12.50");
        // Counted before the period is moved, so a refused save leaves the same count.
        long receipts = db.countReceipts();

        // The app's record of its first day, moved 400 days back.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(main);
        // commit, unlike apply, writes before returning, so the next check reads the shifted
        // value; 400 is well past the 365 days that ExpiryDateTest shows as the last allowed day.
        preferences.edit().putLong("first_day", preferences.getLong("first_day", 0L) - 400L).commit();
        AppDriver.choose(main, R.id.nav_settings);
        closeExpiryDialog();
        // The settings screen is not opened, and the open receipt editor is the same instance as
        // before.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("settings"));
        assertSame(receipt, list.receiptFragment);
        AppDriver.tapToolbar(main, R.id.m_save);
        closeExpiryDialog();
        // The save was refused, so no receipt was added.
        assertEquals(receipts, db.countReceipts());

        main.onBackPressed(); // closes the receipt
        AppDriver.idle();
        // Both the toolbar add and the floating button are refused, and no new editor is opened.
        AppDriver.tapToolbar(main, R.id.m_add);
        closeExpiryDialog();
        list.getView().findViewById(R.id.fab).performClick();
        AppDriver.idle();
        closeExpiryDialog();
        assertNull(list.receiptFragment);
    }
}
