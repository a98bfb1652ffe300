/*
 * Tests the password dialog that opens when "protect settings" is checked. A four-letter entry and
 * two differing entries are each refused with their own message and leave the box unchecked. Two
 * equal entries check the box, and a toolbar save puts the protection in the database. A second
 * test rotates the activity after the dialog has closed and expects no new dialog and the
 * protection still saved. The helper enter drives one round of the dialog and reports the refusal
 * message, if there is one.
 */
package com.allelio.cashreceipt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.allelio.cashreceipt.AppDriver;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.activities.Main;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;
import com.allelio.cashreceipt.model.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupPasswordJobTest {

    /** Checks "protect settings" and types both entries into its password dialog; returns the message shown, if any. */
    private static String enter(Main main, String first, String second) {
        ((CheckBox) main.findViewById(R.id.protect_settings)).setChecked(true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password1)).setText(first);
        ((EditText) dialog.findViewById(R.id.password2)).setText(second);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // If the newest dialog is still the password dialog, no message dialog followed the click,
        // and null means the entries were accepted.
        if (ShadowDialog.getLatestDialog() == dialog) {
            return null;
        }
        // Otherwise the newest dialog is the refusal. Its text is read, and the dialog is
        // dismissed so the next call finds the password dialog again.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        ShadowDialog.getLatestDialog().dismiss();
        return message.getText().toString();
    }

    @Test
    public void passwordDialogRefusesShortOrUnequalEntriesAndSaveSetsProtection() {
        Main main = AppDriver.startMain();
        AppDriver.choose(main, R.id.nav_settings);
        CheckBox protect = main.findViewById(R.id.protect_settings);

        // "abcd" is refused as invalid, while "secret1" passes further down once both entries
        // match.
        assertEquals(main.getString(R.string.password_invalid), enter(main, "abcd", "abcd"));
        assertFalse(protect.isChecked());
        assertEquals(main.getString(R.string.password_mismatch), enter(main, "secret1", "secret2"));
        assertFalse(protect.isChecked());

        assertEquals(null, enter(main, "secret1", "secret1"));
        assertTrue(protect.isChecked());
        AppDriver.tapToolbar(main, R.id.m_save);
        // Reloads Settings.book from the database, so the check below reads what the save wrote.
        ReceiptDatabase.getInstance(main).loadSettings(Settings.book);
        assertTrue(Settings.isSettingsProtected());
    }

    @Test
    public void aRotationAfterSettingTheProtectionAsksForNoPasswordAgain() {
        ActivityController<Main> controller = AppDriver.startMainController();
        AppDriver.choose(controller.get(), R.id.nav_settings);
        assertEquals(null, enter(controller.get(), "secret1", "secret1"));
        Dialog passwordDialog = ShadowDialog.getLatestDialog();
        Main main = controller.recreate().get();
        AppDriver.idle();
        // The latest dialog is still the one from before the rotation, so the recreated activity
        // opened no new password dialog.
        assertSame(passwordDialog, ShadowDialog.getLatestDialog());
        assertTrue(((CheckBox) main.findViewById(R.id.protect_settings)).isChecked());
        AppDriver.tapToolbar(main, R.id.m_save);
        ReceiptDatabase.getInstance(main).loadSettings(Settings.book);
        assertTrue(Settings.isSettingsProtected());
    }
}
