/*
 * Checks the settings form end to end: it is filled in and saved, each column of the book's
 * settings row is read back, a new receipt is started, and the form is reopened. This shows that
 * what is typed is stored, used by new receipts and shown again. Spinner positions and the PDF
 * radio button are stored as codes, and the tax percentage is stored scaled.
 */
package com.allelio.cashreceipt.settings;

import static com.allelio.cashreceipt.settings.SettingsOpenJobTest.newReceipt;
import static com.allelio.cashreceipt.settings.SettingsOpenJobTest.openSettings;
import static com.allelio.cashreceipt.settings.SettingsOpenJobTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.allelio.cashreceipt.AppDriver;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.activities.Main;
import com.allelio.cashreceipt.model.Receipt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsGeneralJobTest {

    private static EditText field(View form, int id) {
        return form.findViewById(id);
    }

    @Test
    public void generalFormIsStoredUsedAndShownAgain() {
        Main main = AppDriver.startMain();
        View form = openSettings(main).getView();
        // The example data has two books, so the book name is asked for.
        assertEquals(View.VISIBLE, field(form, R.id.book_name).getVisibility());
        // The book name field is shown only when there is more than one book.
        field(form, R.id.book_name).setText("Corner Shop");
        ((Spinner) form.findViewById(R.id.receipt_style)).setSelection(0);
        ((Spinner) form.findViewById(R.id.tax_type)).setSelection(0);
        ((Spinner) form.findViewById(R.id.money_format)).setSelection(2);
        // Spinner selections reach their listeners through the main looper, so it is drained
        // before the next steps.
        AppDriver.idle();
        ((RadioButton) form.findViewById(R.id.pdf)).setChecked(true);
        field(form, R.id.tax_description).setText("VAT");
        field(form, R.id.tax_percentage).setText("7.5");
        // The prefix takes at most two letters A-Z.
        field(form, R.id.receipt_prefix).setText("XYZ");
        // The prefix filter drops letters past the second one, so "XYZ" becomes "XY".
        assertEquals("XY", field(form, R.id.receipt_prefix).getText().toString());
        field(form, R.id.next_receipt_no).setText("42");
        // The footer is typed too: it and the tax description must each come back where typed.
        ((CheckBox) form.findViewById(R.id.use_footer)).setChecked(true);
        field(form, R.id.receipt_footer).setText("Thank you");
        SettingsOpenJobTest.save(main);

        assertEquals("Corner Shop", stored("book_name"));
        // Spinner position 0 of the style list is stored as "M", the PDF button as "P" and tax
        // type position 0 as "E".
        assertEquals("M", stored("receipt_style"));
        assertEquals("P", stored("receipt_format"));
        assertEquals("E", stored("tax_type"));
        assertEquals("VAT", stored("tax_desc"));
        // The percentage is stored times 100: 7.5 becomes 750.
        assertEquals("750", stored("tax_rate"));
        // Money format position 2 is stored as this pattern, with spaces grouping the digits and a
        // comma before the decimals.
        assertEquals("# ### ##0,00", stored("money_format"));
        assertEquals("XY", stored("receipt_prefix"));
        assertEquals("42", stored("next_receipt_no"));
        assertEquals("Thank you", stored("footer"));

        Receipt receipt = newReceipt(main);
        assertEquals("M", receipt.receiptStyle);
        assertEquals("XY", receipt.prefix);
        assertEquals(42L, receipt.sequence);
        assertEquals("E", receipt.taxMode);
        assertEquals("Thank you", receipt.footer);

        form = openSettings(main).getView();
        assertEquals("Corner Shop", field(form, R.id.book_name).getText().toString());
        // Reopening maps the stored "M" back to spinner position 0.
        assertEquals(0, ((Spinner) form.findViewById(R.id.receipt_style)).getSelectedItemPosition());
        assertTrue(((RadioButton) form.findViewById(R.id.pdf)).isChecked());
        assertEquals("VAT", field(form, R.id.tax_description).getText().toString());
        // The stored 750 is shown again as 7.5.
        assertEquals("7.5", field(form, R.id.tax_percentage).getText().toString());
        assertEquals("XY", field(form, R.id.receipt_prefix).getText().toString());
        assertEquals("Thank you", field(form, R.id.receipt_footer).getText().toString());
    }
}
