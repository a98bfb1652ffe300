/*
 * Checks that the settings option checkboxes and their text fields are stored as Y or N flags and
 * as text, and that a new receipt picks up the header, footer, recipient and time. Each box is set
 * by the check helper. The test must dismiss the info dialog that ticking carry balance opens
 * before it goes on.
 */
package com.allelio.cashreceipt.settings;

import static com.allelio.cashreceipt.settings.SettingsOpenJobTest.newReceipt;
import static com.allelio.cashreceipt.settings.SettingsOpenJobTest.openSettings;
import static com.allelio.cashreceipt.settings.SettingsOpenJobTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.allelio.cashreceipt.AppDriver;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.activities.Main;
import com.allelio.cashreceipt.model.Receipt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsOptionsJobTest {

    /**
     * setChecked fires the box's change listener just as a tap would, so side effects such as
     * dialogs still happen.
     */
    private static void check(View form, int id, boolean checked) {
        ((CheckBox) form.findViewById(id)).setChecked(checked);
    }

    @Test
    public void optionsAreStoredAndFollowedByNewReceipts() {
        Main main = AppDriver.startMain();
        View form = openSettings(main).getView();
        check(form, R.id.use_balance, true);
        check(form, R.id.carry_balance, true);
        // Carrying the balance is explained in its info dialog.
        Dialog info = ShadowDialog.getLatestDialog();
        // The info dialog appears as soon as the box is ticked.
        assertTrue(info.isShowing());
        info.dismiss();
        check(form, R.id.use_receipt_time, true);
        check(form, R.id.use_payment_method, true);
        check(form, R.id.use_header, true);
        ((EditText) form.findViewById(R.id.receipt_header)).setText("Corner Shop, Main Street");
        // The lock box left unticked is stored as "N" in header_unlocked.
        check(form, R.id.header_lock, false);
        check(form, R.id.use_footer, true);
        ((EditText) form.findViewById(R.id.receipt_footer)).setText("Thank you");
        check(form, R.id.preset_recipient, true);
        ((EditText) form.findViewById(R.id.received_by)).setText("Ann");
        check(form, R.id.sign_receipts, true);
        SettingsOpenJobTest.save(main);

        // Ticked boxes are stored as "Y". use_payment_method is stored in the use_pay_method
        // column.
        assertEquals("Y", stored("use_balance"));
        assertEquals("Y", stored("carry_balance"));
        assertEquals("Y", stored("use_receipt_time"));
        assertEquals("Y", stored("use_pay_method"));
        assertEquals("Corner Shop, Main Street", stored("header"));
        assertEquals("N", stored("header_unlocked"));
        assertEquals("Thank you", stored("footer"));
        assertEquals("Ann", stored("received_by"));
        assertEquals("Y", stored("sign_receipts"));

        Receipt receipt = newReceipt(main);
        assertEquals("Corner Shop, Main Street", receipt.header);
        assertEquals("Thank you", receipt.footer);
        assertEquals("Ann", receipt.receivedBy);
        // A time is set because use_receipt_time was ticked.
        assertNotNull(receipt.time);
    }
}
