/*
 * Robolectric tests of the receipt list and the receipt editor in book 1. They cover list rows
 * matching the database, amount checks and saving with a rising receipt number and carried owing,
 * the signing pad, display of saved receipts in styles M, S and O, and per-style entry with the
 * SMS preview, tax totals and discount. useOptions writes the static Settings and saves them for
 * book 1, so it has to run before a receipt is opened. Several helpers reach views by child
 * position, so they depend on the layout's order.
 */
package com.allelio.cashreceipt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.allelio.cashreceipt.AppDriver;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.activities.Main;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;
import com.allelio.cashreceipt.model.Receipt;
import com.allelio.cashreceipt.model.Settings;
import com.allelio.cashreceipt.model.TaxLine;
import com.allelio.cashreceipt.view.ReceiptView;
import com.allelio.cashreceipt.view.SignatureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ReceiptJobsTest {

    /** Book 1's options as the options screen stores them: style, tax type at 15 %, and every part on. */
    private static void useOptions(String style, String taxType, boolean time) {
        ReceiptDatabase db = ReceiptDatabase.getInstance(ThisApp.getAppContext());
        // Book 1's stored settings are loaded first, so fields not set here keep their values when
        // saveSettings writes everything back.
        db.loadSettings(1);
        Settings.receiptStyle = style;
        Settings.taxMode = taxType;
        Settings.setTaxRate(15f);
        Settings.taxDescription = "VAT";
        Settings.useItemDiscount = true;
        Settings.useReceiptTime = time;
        Settings.useHeader = true;
        Settings.headerText = "Corner Shop";
        Settings.useFooter = true;
        Settings.footerText = "Thank you";
        Settings.useBalance = true;
        Settings.carryBalance = true;
        Settings.usePayMethod = true;
        db.saveSettings(1);
    }

    private static View newReceipt(Main main, boolean fromMenu) {
        ReceiptListFragment list = main.getCurrentReceiptsFragment();
        // fromMenu uses the toolbar's add item, and otherwise the list's floating button. Either
        // way, the new receipt's view is read from the list's receiptFragment.
        if (fromMenu) {
            AppDriver.tapToolbar(main, R.id.m_add);
        } else {
            list.getView().findViewById(R.id.fab).performClick();
            AppDriver.idle();
        }
        return list.receiptFragment.receiptView;
    }

    private static void type(View receipt, int id, String text) {
        ((EditText) receipt.findViewById(id)).setText(text);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The SMS preview below the receipt. */
    private static String sms(Main main) {
        // This walks the fragment's root to its first child, then that child's last child, and
        // takes that child's first child as the SMS TextView.
        ViewGroup page = (ViewGroup) ((ViewGroup) main.getCurrentReceiptsFragment().receiptFragment.getView()).getChildAt(0);
        return ((TextView) ((ViewGroup) page.getChildAt(page.getChildCount() - 1)).getChildAt(0)).getText().toString();
    }

    private static void save(Main main) throws InterruptedException {
        AppDriver.tapToolbar(main, R.id.m_save);
        // The extra 100 ms beyond the timer is a margin before the looper is drained.
        Thread.sleep(1100); // the fragment reports a save after a one-second timer
        AppDriver.idle();
    }

    private static Cursor lastReceipt(String columns) {
        // The newest row is the one with the highest _id. If the table is empty, moveToFirst finds
        // no row and the getters throw.
        Cursor c = ReceiptDatabase.getInstance(ThisApp.getAppContext()).getReadableDatabase()
                .rawQuery("SELECT " + columns + " FROM receipt WHERE _id = (SELECT MAX(_id) FROM receipt)", null);
        c.moveToFirst();
        return c;
    }

    /** Taps the list row at the position, leaving any receipt shown first. */
    private static View open(Main main, int position) {
        ReceiptListFragment list = main.getCurrentReceiptsFragment();
        // A receipt shown in place of the list is closed first; otherwise the list rows could not
        // be clicked.
        if (list.hasReceiptDetail()) {
            main.onBackPressed();
            AppDriver.idle();
        }
        // Scrolling first makes the holder for that position exist, because
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        list.recyclerView.scrollToPosition(position);
        AppDriver.idle();
        list.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppDriver.idle();
        return list.receiptFragment.receiptView;
    }

    /** The amount of a row of the items table. */
    private static String amountIn(ViewGroup items, int row) {
        return ((TextView) ((ViewGroup) items.getChildAt(row)).getChildAt(1)).getText().toString();
    }

    private static boolean shows(View view, String text) {
        // This is a depth-first search for a TextView whose text matches exactly. The instanceof
        // test in the loop condition skips views that are not groups.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void listShowsTheBooksRowsOpensOneAndAnEmptyBookShowsItsEmptyView() {
        Main main = AppDriver.startMain();
        ReceiptListFragment list = main.getCurrentReceiptsFragment();
        // These are book 1's rows with no filter. The adapter's count and the first laid-out row
        // must match this cursor.
        Cursor rows = ReceiptDatabase.getInstance(main).queryReceipts(1, null, null);
        assertEquals(rows.getCount(), list.adapter.getItemCount());
        rows.moveToFirst();
        View row = list.recyclerView.getChildAt(0);
        assertEquals(rows.getString(rows.getColumnIndex("recvd_on")), text(row, R.id.receipt_date));
        assertEquals("A00005 R 396.50 items", text(row, R.id.receipt_no) + " " + text(row, R.id.receipt_currency)
                + " " + text(row, R.id.receipt_value) + " " + text(row, R.id.receipt_for));
        row.performClick();
        AppDriver.idle();
        assertEquals("A00005", text(list.receiptFragment.receiptView, R.id.c_receipt_ref));

        // Adding a book makes its page current, so the list fetched next is the new, empty one.
        AppDriver.choose(main, R.id.nav_add_book);
        ReceiptListFragment empty = main.getCurrentReceiptsFragment();
        assertEquals(0, empty.adapter.getItemCount());
        assertEquals(View.VISIBLE, empty.getView().findViewById(R.id.no_receipts).getVisibility());
    }

    @Test
    public void saveRefusesAnAmountOutOfRangeThenStoresTheReceiptAndAdvancesItsNumber() throws Exception {
        Main main = AppDriver.startMain();
        useOptions("O", "N", false);
        ReceiptDatabase db = ReceiptDatabase.getInstance(main);
        long before = db.countReceipts();
        View o = newReceipt(main, false);
        // 10000000 is above the 9999999.99 maximum, so saving shows the refusal dialog and no row
        // is added.
        type(o, R.id.receipt_amount, "10000000");
        AppDriver.tapToolbar(main, R.id.m_save);
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Enter an amount from 0.01 to 9999999.99.", shadowOf(refusal).getMessage().toString());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(before, db.countReceipts());

        type(o, R.id.received_from_edit, "Ann Lee");
        type(o, R.id.received_for_edit, "rent");
        type(o, R.id.receipt_amount, "12.50");
        type(o, R.id.receipt_owing_edit, "40");
        ((Spinner) o.findViewById(R.id.receipt_method)).setSelection(1);
        save(main);
        assertEquals(before + 1, db.countReceipts());
        Cursor saved = lastReceipt("receipt_ref, recvd_value, outstanding, method");
        // Amounts are stored in cents: 12.50 is stored as 1250 and 40 as 4000.
        assertEquals("A00006 1250 4000 2", saved.getString(0) + " " + saved.getLong(1) + " " + saved.getLong(2) + " " + saved.getInt(3));
        View row = main.getCurrentReceiptsFragment().recyclerView.getChildAt(0);
        assertEquals("A00006 Ann Lee rent 12.50 ", text(row, R.id.receipt_no) + " " + text(row, R.id.receipt_from) + " "
                + text(row, R.id.receipt_for) + " " + text(row, R.id.receipt_value) + " " + text(row, R.id.receipt_time));

        // After a restart the number goes on, and the payer's owing is carried over.
        main = AppDriver.startMain();
        View next = newReceipt(main, false);
        assertEquals("A00007", text(next, R.id.receipt_ref));
        type(next, R.id.received_from_edit, "Ann Lee");
        type(next, R.id.receipt_amount, "10");
        assertEquals("30.00", text(next, R.id.receipt_owing_edit));
    }

    private static void touch(SignatureView pad, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0, so each call delivers one
        // single-pointer event.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void signingPadStoresTheSignedReceiptAndCancellingStoresNothing() throws Exception {
        Main main = AppDriver.startMain();
        useOptions("S", "N", false);
        Settings.signatureEnabled = true; // sign receipts, with no preset signature
        ReceiptDatabase db = ReceiptDatabase.getInstance(main);
        // Saved again, because useOptions saved before signatureEnabled was set.
        db.saveSettings(1);
        long before = db.countReceipts();
        type(newReceipt(main, false), R.id.c_receipt_amount, "5");
        // With signing on, Save opens the pad instead of storing the receipt.
        AppDriver.tapToolbar(main, R.id.m_save);
        ViewGroup pad = main.getCurrentReceiptsFragment().getView().findViewById(R.id.signing_pad);
        assertEquals(View.VISIBLE, pad.getVisibility());
        main.onBackPressed();
        assertEquals(main.getString(R.string.signing_cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals(before, db.countReceipts());

        AppDriver.tapToolbar(main, R.id.m_save);
        // The pad's first child holds the SignatureView at index 0 and a row of buttons at index
        // 1; the second button in that row accepts the signature.
        ViewGroup signing = (ViewGroup) pad.getChildAt(0);
        SignatureView view = (SignatureView) signing.getChildAt(0);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        // Down, move and up make one stroke, so the signature is not blank.
        touch(view, MotionEvent.ACTION_DOWN, 40, 40);
        touch(view, MotionEvent.ACTION_MOVE, 120, 90);
        touch(view, MotionEvent.ACTION_UP, 200, 60);
        ((ViewGroup) signing.getChildAt(1)).getChildAt(1).performClick();
        // This is the same one-second save timer as in save, plus margin.
        Thread.sleep(1100);
        AppDriver.idle();
        assertEquals(before + 1, db.countReceipts());
        assertNotNull(lastReceipt("signature").getBlob(0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savedReceiptShowsInEachStyleWithItsAmountInWordsAndTheCancelledStamp() {
        Main main = AppDriver.startMain();
        ReceiptDatabase db = ReceiptDatabase.getInstance(main);
        // A00002 is marked cancelled, so one of the seeded receipts carries the stamp.
        db.getWritableDatabase().execSQL("UPDATE receipt SET cancelled = 'T' WHERE receipt_ref = ?", new Object[]{"A00002"});
        Receipt receipt = new Receipt(false, "M", "$", "A", 9, "", "", "items", "01-Jan-2024", "cent", "cents", "dollar", "dollars", 23.0);
        // Tax is exclusive at book 1's 15 %: a subtotal of 20.00 plus 3.00 VAT gives the 23.0
        // amount, which should show as $23.00.
        receipt.taxMode = "E";
        receipt.taxName = "VAT";
        receipt.subtotal = 20.0;
        ArrayList<TaxLine> items = new ArrayList<>();
        items.add(new TaxLine(1, "Tea", 20.0, 0.0));
        db.insertReceipt(1, receipt, items);
        // The list is reloaded so the inserted receipt appears, and it is expected at position 0.
        main.getCurrentReceiptsFragment().reloadReceipts();
        AppDriver.idle();

        View m = open(main, 0);
        assertTrue(shows(m, "Tea") && shows(m, "VAT @ 15.00%") && shows(m, "$23.00"));
        View s = open(main, 5);
        assertEquals("$187.45 one hundred eighty-seven dollars and forty-five cents", text(s, R.id.c_receipt_value));
        View o = open(main, 4);
        assertEquals("£1,749.37 one thousand seven hundred forty-nine pounds and thirty-seven pence", text(o, R.id.receipt_value));
        Bitmap shot = Bitmap.createBitmap(o.getWidth(), o.getHeight(), Bitmap.Config.ARGB_8888);
        o.draw(new Canvas(shot));
        int red = 0;
        for (int x = 0; x < shot.getWidth(); x++) {
            for (int y = 0; y < shot.getHeight(); y++) {
                // Only pixels that are exactly opaque pure red count; any such pixel passes as the
                // stamp.
                red += shot.getPixel(x, y) == Color.RED ? 1 : 0;
            }
        }
        assertTrue(red > 0);
    }

    @Test
    public void newReceiptTakesItsPartsInEachStyle() {
        Main main = AppDriver.startMain();
        useOptions("S", "N", true);
        View s = newReceipt(main, false);
        assertEquals("Corner Shop", text(s, R.id.c_receipt_header_edit));
        assertEquals("Thank you", text(s, R.id.c_receipt_footer_edit));
        type(s, R.id.c_received_from_edit, "Ann Lee");
        type(s, R.id.c_receipt_amount, "12.50");
        type(s, R.id.c_received_for_edit, "rent");
        type(s, R.id.c_received_by_edit, "Bob");
        s.findViewById(R.id.c_btn_time).performClick();
        AppDriver.idle();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 9:05 in 12-hour form is expected on the button as "09:05 AM".
        timePicker.updateTime(9, 5);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("09:05 AM", text(s, R.id.c_btn_time));
        String sms = sms(main);
        assertTrue(sms, sms.contains("$12.50 twelve dollars and fifty cents") && sms.contains("from Ann Lee for rent. Received by Bob."));
        // The progress bar's value must equal the SMS preview's length in characters.
        assertEquals(sms.length(), ((ProgressBar) main.getCurrentReceiptsFragment().receiptFragment.getView()
                .findViewById(R.id.c_sms_length_id)).getProgress());
        // useBalance is on, so the owing row shows.
        assertEquals(View.VISIBLE, s.findViewById(R.id.c_owing_row).getVisibility());

        // Style O with the time shown: the picked date reaches the receipt.
        main.onBackPressed();
        AppDriver.idle();
        useOptions("O", "N", true);
        View o = newReceipt(main, true);
        o.findViewById(R.id.btn_date2).performClick();
        AppDriver.idle();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so month 0 with day 15 is expected as 15-Jan-2024.
        datePicker.updateDate(2024, 0, 15);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals("15-Jan-2024", ((ReceiptView) o).receipt.date);
        assertTrue(sms(main).contains("received on 15-Jan-2024"));

        // Style M: item lines, the discount dialog and the totals of each tax type.
        String[][] totals = {{"N", "$30.00", null}, {"E", "$34.50", "30.00"}, {"I", "$30.00", "26.09"}};
        for (String[] tax : totals) {
            main.onBackPressed();
            AppDriver.idle();
            useOptions("M", tax[0], true);
            View m = newReceipt(main, false);
            // The entry row is the cost field's parent, and its fourth child adds the typed item
            // to the table.
            ViewGroup entry = (ViewGroup) m.findViewById(R.id.c_item_cost).getParent();
            for (String[] item : new String[][]{{"Tea", "20"}, {"Cake", "10"}, {"Jam", "4"}}) {
                type(m, R.id.c_received_for_edit, item[0]);
                type(m, R.id.c_item_cost, item[1]);
                entry.getChildAt(3).performClick();
            }
            // The receipt view's fourth child is the items table, with one row per item followed
            // by the total rows.
            ViewGroup items = (ViewGroup) ((ViewGroup) m).getChildAt(3);
            ((ViewGroup) items.getChildAt(2)).getChildAt(3).performClick(); // removes Jam
            int last = items.getChildCount() - 1;
            boolean inclusive = tax[0].equals("I");
            // Inclusive tax swaps where the amounts appear: the total is in row 2 and the net
            // amount in the last row.
            assertEquals(tax[1], amountIn(items, inclusive ? 2 : last));
            assertTrue(sms(main), sms(main).contains(tax[1]));
            if (tax[2] != null) {
                assertEquals(tax[2], amountIn(items, inclusive ? last : 2));
            }
        }

        // The discount dialog keeps amount and percent in step.
        ViewGroup items = (ViewGroup) ((ViewGroup) main.getCurrentReceiptsFragment().receiptFragment.receiptView).getChildAt(3);
        ((ViewGroup) items.getChildAt(0)).getChildAt(2).performClick();
        AlertDialog discount = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText amount = discount.findViewById(R.id.discount_amount);
        EditText percent = discount.findViewById(R.id.discount_percentage);
        // The dialog updates whichever field does not have focus, so focus decides the direction
        // of the sync.
        amount.requestFocus();
        amount.setText("5");
        // 5 off 20 is 25 %.
        assertEquals("25", percent.getText().toString());
        percent.requestFocus();
        percent.setText("50");
        // 50 % of 20 is 10.00.
        assertEquals("10.00", amount.getText().toString());
        discount.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // After 10.00 off Tea, the 30.00 of items comes to $20.00, which is expected in row 3.
        assertEquals("$20.00", amountIn(items, 3));
    }

    @Test
    public void aSaveTheDatabaseRefusesLeavesTheScreenUncovered() throws Exception {
        Main main = AppDriver.startMain();
        useOptions("S", "N", false);
        ReceiptDatabase db = ReceiptDatabase.getInstance(main);
        long before = db.countReceipts();
        // the storage refuses the row, as a full disk does
        db.getWritableDatabase().execSQL("CREATE TRIGGER refuse BEFORE INSERT ON receipt BEGIN SELECT RAISE(ABORT, 'full'); END");
        type(newReceipt(main, false), R.id.c_receipt_amount, "5");
        save(main);
        assertEquals(before, db.countReceipts());
        // After the failed save the busy overlay must not stay visible.
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.busy).getVisibility());
    }
}
