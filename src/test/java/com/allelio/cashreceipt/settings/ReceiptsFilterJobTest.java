package com.allelio.cashreceipt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.allelio.cashreceipt.AppDriver;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.activities.Main;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;
import com.allelio.cashreceipt.model.Receipt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ReceiptsFilterJobTest {

    /** Taps the Filter item, clears what the filter holds and returns its pane. */
    private static View open(Main main, ReceiptListFragment list) {
        AppDriver.tapToolbar(main, R.id.m_filter_show);
        View filter = list.getChildFragmentManager().findFragmentByTag("filter").getView();
        // Clearing on every open makes each check below test one criterion alone; without it the
        // earlier text would still narrow the list.
        filter.findViewById(R.id.btn_clear).performClick();
        return filter;
    }

    /** Taps the Filter item again, which closes the pane: the rows the list then shows. */
    private static int close(Main main, ReceiptListFragment list) {
        AppDriver.tapToolbar(main, R.id.m_filter_hide);
        // The count is read after closing, so it reflects the filter as applied when the pane
        // shut.
        return list.adapter.getItemCount();
    }

    @Test
    public void filtersTheBooksOwnReceiptsByForFromAndDate() {
        Main main = AppDriver.startMain();
        ReceiptListFragment list = main.getCurrentReceiptsFragment();
        // a sixth receipt in book 1 (the Filter item shows from six on), for what book 2's is for
        ReceiptDatabase.getInstance(main).insertReceipt(1, new Receipt(false, "S", "$", "F", 1L, "Jill",
                "Jill", "water", "15-Jan-2020", "cent", "cents", "dollar", "dollars", 10.00), new ArrayList<>());
        list.reloadReceipts(); // as after a save
        // Rebuilds the menu so the Filter item's visibility is decided again with six receipts.
        main.invalidateOptionsMenu();
        AppDriver.idle();

        ((EditText) open(main, list).findViewById(R.id.received_for)).setText("water");
        // The filter covers only the current book, so book 2's receipt for "water" is not counted.
        assertEquals(1, close(main, list)); // not book 2's
        ((EditText) open(main, list).findViewById(R.id.received_from)).setText("jones");
        assertEquals(1, close(main, list));
        open(main, list).findViewById(R.id.btn_date).performClick();
        AppDriver.idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so this is 15 January 2020, the inserted receipt's date.
        picker.updateDate(2020, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(1, close(main, list));
        // Opening clears every criterion, so closing now shows all six of book 1's receipts.
        open(main, list);
        assertEquals(6, close(main, list));
        assertNull(list.getChildFragmentManager().findFragmentByTag("filter"));
        // the closed pane's date button is no longer held
        assertNull(ReflectionHelpers.getStaticField(FilterFragment.class, "dateButton"));
    }
}
