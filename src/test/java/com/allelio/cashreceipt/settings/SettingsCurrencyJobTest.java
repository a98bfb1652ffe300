/*
 * Checks that picking a currency fills the currency fields of the settings form, and that a unit
 * edited afterwards is what gets saved. Tapping the currency button shows a pane holding a list of
 * currencies. Picking a row closes that pane and drops its fragment. The save helper and the
 * stored helper come from the settings open test.
 */
package com.allelio.cashreceipt.settings;

import static com.allelio.cashreceipt.settings.SettingsOpenJobTest.openSettings;
import static com.allelio.cashreceipt.settings.SettingsOpenJobTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.allelio.cashreceipt.AppDriver;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.activities.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsCurrencyJobTest {

    private static String text(View form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    @Test
    public void pickedCurrencyFillsTheFormAndEditedUnitsAreStored() {
        Main main = AppDriver.startMain();
        SettingsFragment settings = openSettings(main);
        View form = settings.getView();
        form.findViewById(R.id.btn_currency).performClick();
        AppDriver.idle();
        ViewGroup pane = form.findViewById(R.id.currencies);
        assertEquals(View.VISIBLE, pane.getVisibility());
        // The currency list is the pane's first child, and it must be laid out before a view
        // holder can be found by position.
        RecyclerView list = (RecyclerView) pane.getChildAt(0);
        // The third currency is the pound.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        AppDriver.idle();
        // A pick both removes the currency fragment and hides its pane.
        assertNull(settings.currencyFragment);
        assertEquals(View.GONE, pane.getVisibility());
        assertEquals("\u00a3", text(form, R.id.currency_symbol));
        assertEquals("pound", text(form, R.id.unit));
        assertEquals("pounds", text(form, R.id.units));
        assertEquals("pence", text(form, R.id.subunit));
        assertEquals("pence", text(form, R.id.subunits));

        ((TextView) form.findViewById(R.id.units)).setText("quid");
        // Saving reads the form as it stands, so the typed "quid" is stored in place of the picked
        // plural.
        SettingsOpenJobTest.save(main);
        assertEquals("\u00a3", stored("currency_symbol"));
        assertEquals("pound", stored("currency_unit"));
        // Only the edited field changes; the other picked values are stored as filled in.
        assertEquals("quid", stored("currency_units"));
        assertEquals("pence", stored("currency_subunits"));
    }
}
