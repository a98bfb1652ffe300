/*
 * Checks that the Delete dialog's actions on an open receipt reach three places: the receipt
 * table, the open receipt view and the list rows. It also checks that an open receipt survives
 * recreation of the activity. The first test cancels, reinstates and then deletes the same receipt
 * in that order. Each step reads the database directly by the row id it found at the start. The
 * open helper is static so that the share test can open a receipt the same way.
 */
package com.allelio.cashreceipt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.allelio.cashreceipt.AppDriver;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.activities.Main;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;
import com.allelio.cashreceipt.view.ReceiptView2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReceiptsStatusJobTest {

    /** Taps a row of the current book's list and waits for its receipt to show. */
    static ReceiptListFragment open(Main main, int row) {
        ReceiptListFragment list = main.getCurrentReceiptsFragment();
        // getChildAt counts the laid-out child views, not adapter positions, so row 0 is the first
        // row on screen.
        list.recyclerView.getChildAt(row).performClick();
        AppDriver.idle();
        return list;
    }

    /** Opens the shown receipt's Delete dialog and presses one of its buttons. */
    private static void choose(Main main, int button) {
        AppDriver.tapToolbar(main, R.id.m_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppDriver.idle();
    }

    @Test
    public void cancelReinstateAndDeleteReachTheDatabaseListAndShownReceipt() {
        Main main = AppDriver.startMain();
        SQLiteDatabase db = ReceiptDatabase.getInstance(ThisApp.getAppContext()).getReadableDatabase();
        // This is the newest receipt of book 1. The test relies on it being the one shown at row
        // 0.
        long id = DatabaseUtils.longForQuery(db, "SELECT max(_id) FROM receipt WHERE book = 1", null);
        String cancelled = "SELECT cancelled FROM receipt WHERE _id = " + id;
        ReceiptListFragment list = open(main, 0);
        ReceiptView2 shown = (ReceiptView2) list.receiptFragment.receiptView;

        choose(main, DialogInterface.BUTTON_NEUTRAL); // Cancel
        assertEquals("T", DatabaseUtils.stringForQuery(db, cancelled, null));
        // Cancelling restamps the receipt in place: the same view object stays shown, and it is
        // not rebuilt.
        assertSame(shown, list.receiptFragment.receiptView); // still shown, now stamped
        assertTrue(shown.receipt.voided);
        main.onBackPressed();
        AppDriver.idle();
        // Back returns to the list, where the first row now shows its cancelled mark.
        assertEquals(View.VISIBLE, list.recyclerView.getChildAt(0).findViewById(R.id.cancelled).getVisibility());

        open(main, 0);
        choose(main, DialogInterface.BUTTON_NEUTRAL); // now Reinstate
        assertEquals("F", DatabaseUtils.stringForQuery(db, cancelled, null));
        choose(main, DialogInterface.BUTTON_POSITIVE); // Delete
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "receipt", "_id = " + id));
        // After a delete the list holds no open receipt fragment.
        assertNull(list.receiptFragment);
        // Book 1 holds five example receipts, so one deleted leaves 4 rows.
        assertEquals(4, list.adapter.getItemCount());
    }

    @Test
    public void anOpenReceiptComesBackWhenTheActivityIsRecreated() {
        ActivityController<Main> controller = AppDriver.startMainController();
        open(controller.get(), 0);
        // recreate destroys and rebuilds the activity with the receipt still open, which restores
        // fragments from saved state.
        controller.recreate();
        AppDriver.idle();
        // Main.onStart caught and logged "Fragment already added" here
        for (ShadowLog.LogItem logged : ShadowLog.getLogsForTag("Crashlytics")) {
            // Any throwable logged under the Crashlytics tag fails the test, and the logged
            // message becomes the failure text.
            assertNull(logged.msg, logged.throwable);
        }
        ReceiptListFragment list = controller.get().getCurrentReceiptsFragment();
        assertTrue(list.receiptFragment.isAdded());
        assertEquals(View.VISIBLE, list.detailView.getVisibility());
    }
}
