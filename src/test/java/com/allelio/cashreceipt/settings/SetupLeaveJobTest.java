/*
 * Walks Main from settings back to receipts twice. Leaving with nothing changed closes settings at
 * once. Leaving after a change asks first: the negative button keeps the settings fragment, and
 * the positive one drops it and shows receipts.
 */
package com.allelio.cashreceipt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.allelio.cashreceipt.AppDriver;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.activities.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupLeaveJobTest {

    @Test
    public void leavingWithUnsavedChangesAsksToIgnoreOrStay() {
        Main main = AppDriver.startMain();
        // Nothing changed: settings are left at once.
        AppDriver.choose(main, R.id.nav_settings);
        AppDriver.choose(main, R.id.nav_receipts);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("settings"));

        AppDriver.choose(main, R.id.nav_settings);
        CheckBox header = main.findViewById(R.id.use_header);
        // Flipping the box, whatever its starting state, gives the screen an unsaved change.
        header.setChecked(!header.isChecked());
        AppDriver.choose(main, R.id.nav_receipts);
        // The change was made after the earlier leave, so the newest dialog is the leave prompt.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.stay_in_settings), ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("settings"));

        // The change was never saved, so leaving again asks once more, and this time the positive
        // button discards it.
        AppDriver.choose(main, R.id.nav_receipts);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("settings"));
        assertNotNull(main.getCurrentReceiptsFragment());
    }
}
