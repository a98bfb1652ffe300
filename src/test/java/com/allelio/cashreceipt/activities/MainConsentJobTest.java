/*
 * Checks the consent flow from Load and from Main's drawer. Declining shows a notice, and the
 * activity finishes only once that notice is dismissed. The stored consent flag follows acceptance
 * and withdrawal. storedConsent reads the flag by loading a book's settings into the shared static
 * Settings, so each call overwrites whatever settings were loaded before. One test also checks
 * that consent given on the second book leaves the first book's name and prefix as they were.
 */
package com.allelio.cashreceipt.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.allelio.cashreceipt.AppDriver;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;
import com.allelio.cashreceipt.model.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainConsentJobTest {

    private static boolean storedConsent(ReceiptDatabase db) {
        // Loads into the shared static Settings, so the flag read is that of the book findNextBook
        // returns for 0.
        db.loadSettings(db.findNextBook(0));
        return Settings.consent;
    }

    /**
     * Presses a button on whichever dialog is latest, then idles so the click's effects, including
     * any new dialog, are in place before the next check.
     */
    private static void pressAndClose(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppDriver.idle();
    }

    @Test
    public void rejectOnFirstStartClosesTheApp() {
        AppDriver.reset();
        Load load = Robolectric.buildActivity(Load.class).setup().get();
        // Gives the consent dialog at most 20 idle rounds to appear; if none appears, the press
        // below fails on a null dialog.
        for (int i = 0; i < 20 && ShadowDialog.getLatestDialog() == null; i++) {
            AppDriver.idle();
        }
        pressAndClose(DialogInterface.BUTTON_NEGATIVE);
        // The negative press only opens the notice; Load is not finishing yet.
        assertFalse(load.isFinishing());
        pressAndClose(DialogInterface.BUTTON_NEUTRAL); // the notice
        assertTrue(load.isFinishing());
    }

    @Test
    public void partialConsentOnTheSecondBookLeavesTheFirstBooksSettings() {
        Main main = AppDriver.startMain();
        ReceiptDatabase db = ReceiptDatabase.getInstance(main);
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        AppDriver.idle();
        AppDriver.choose(main, R.id.nav_consent);
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        AppDriver.tickConsent(consent);
        // tickConsent has already ticked the usage box, so this click unticks it and leaves the
        // consent partial.
        consent.findViewById(R.id.usage).performClick(); // one box left unticked
        pressAndClose(DialogInterface.BUTTON_POSITIVE);
        // Book 1's settings are loaded after the save to show that its name and prefix still read
        // as the example book's.
        db.loadSettings(1);
        assertEquals("Mixed Receipts|A", Settings.bookName + "|" + Settings.receiptPrefix);
    }

    @Test
    public void drawerConsentStoresAcceptanceAndWithdrawal() {
        Main main = AppDriver.startMain();
        ReceiptDatabase db = ReceiptDatabase.getInstance(main);
        assertFalse(storedConsent(db));
        AppDriver.choose(main, R.id.nav_consent);
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        AppDriver.tickConsent(consent);
        pressAndClose(DialogInterface.BUTTON_POSITIVE);
        assertTrue(storedConsent(db));
        // Accepting leaves Main running.
        assertFalse(main.isFinishing());

        AppDriver.choose(main, R.id.nav_consent);
        // Withdrawing clears the stored flag at once, before the notice is even dismissed.
        pressAndClose(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(storedConsent(db));
        pressAndClose(DialogInterface.BUTTON_NEUTRAL); // the notice
        assertTrue(main.isFinishing());
    }
}
