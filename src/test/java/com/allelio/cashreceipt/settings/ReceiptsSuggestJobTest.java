/*
 * Checks the search suggestions that a receipt field offers from earlier entries. The text typed
 * in a field seeds the search, and further typing narrows it. A tap copies a suggestion into the
 * field, and a confirmed long press removes it from the list and from its table. The add and
 * suggest helpers must run in that order: a new receipt comes first, then focus on a field, then
 * the search item is expanded. For a book of style M the same field shows item descriptions with
 * costs.
 */
package com.allelio.cashreceipt.settings;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.allelio.cashreceipt.AppDriver;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.activities.Main;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReceiptsSuggestJobTest {

    /** Opens a new receipt with the floating button and returns one of its fields. */
    private static EditText add(ReceiptListFragment list, int field) {
        list.getView().findViewById(R.id.fab).performClick();
        AppDriver.idle();
        // The field is looked up inside the new receipt's view, because each new receipt gets a
        // fresh view.
        return list.receiptFragment.receiptView.findViewById(field);
    }

    /** Puts the cursor in a field and taps Search: the suggestions for that field. */
    private static ListView suggest(Main main, ReceiptListFragment list, int field) {
        // Suggestions follow the focused field, so focus is set before the search item opens.
        list.receiptFragment.receiptView.findViewById(field).requestFocus();
        AppDriver.idle();
        ((Toolbar) main.findViewById(R.id.toolbar_top)).getMenu().findItem(R.id.action_search).expandActionView();
        AppDriver.idle();
        return list.getView().findViewById(R.id.search_list);
    }

    private static View row(ListView suggestions, int position) {
        // Passing null as convertView makes the adapter build a fresh row view for the position.
        // performItemClick and the long-click listener both need a row view.
        return suggestions.getAdapter().getView(position, null, suggestions);
    }

    @Test
    public void earlierEntriesFollowTheTypingATapFillsALongPressRemoves() {
        Main main = AppDriver.startMain();
        ReceiptDatabase db = ReceiptDatabase.getInstance(main);
        ReceiptListFragment list = main.getCurrentReceiptsFragment();
        EditText receivedFor = add(list, R.id.c_received_for_edit); // the book's style O
        receivedFor.setText("str");
        // The typed "str" becomes the starting query, which gives three matches.
        ListView suggestions = suggest(main, list, R.id.c_received_for_edit);
        assertEquals(3, suggestions.getCount()); // string, strawberries, strimmer
        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar_top)).getMenu().findItem(R.id.action_search);
        ((SearchView) search.getActionView()).setQuery("straw", false);
        assertEquals(1, suggestions.getCount());
        suggestions.performItemClick(row(suggestions, 0), 0, 0);
        assertEquals("strawberries", receivedFor.getText().toString());

        suggestions = suggest(main, list, R.id.c_received_from_edit);
        assertEquals(3, suggestions.getCount());
        // The listener is called directly, and it asks for confirmation before removing anything.
        suggestions.getOnItemLongClickListener().onItemLongClick(suggestions, row(suggestions, 0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(2, suggestions.getCount());
        // The removal reaches both the shown list and the received_from table: three entries minus
        // one leaves 2.
        assertEquals(2, db.countRows("received_from"));

        // item descriptions, in a book whose settings say style M
        main.onBackPressed();
        AppDriver.idle();
        ContentValues style = new ContentValues();
        style.put("receipt_style", "M");
        // The style is written straight into book 1's settings row, so the next new receipt is
        // built as style M.
        db.getWritableDatabase().update("settings", style, "book = 1", null);
        EditText description = add(list, R.id.c_received_for_edit);
        suggestions = suggest(main, list, R.id.c_received_for_edit);
        View item = row(suggestions, 0);
        // A style M row shows the item text on the left and its cost on the right, and a tap
        // copies both into the receipt.
        String cost = ((TextView) item.findViewById(R.id.right)).getText().toString();
        String text = ((TextView) item.findViewById(R.id.left)).getText().toString();
        suggestions.performItemClick(item, 0, 0);
        assertEquals(text, description.getText().toString());
        assertEquals(cost, ((TextView) list.receiptFragment.receiptView.findViewById(R.id.c_item_cost)).getText().toString());
    }
}
