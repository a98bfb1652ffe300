/*
 * Checks the first start of Main on an empty database. The busy overlay shows while the
 * example-data task runs, and no receipt list exists until the task finishes. Afterwards the
 * database holds two books and six receipts, with matching tabs and a filled list. The AsyncTask
 * executor is replaced by a list, so the test decides when the background work runs.
 */
package com.allelio.cashreceipt.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.allelio.cashreceipt.AppDriver;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;
import com.allelio.cashreceipt.model.Settings;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetupSampleDataJobTest {

    @Test
    public void firstStartCreatesTheExampleBooksAndReceiptsBehindTheBusyOverlay() {
        AppDriver.reset();
        ReceiptDatabase db = ReceiptDatabase.getInstance(ThisApp.getAppContext());
        assertEquals(0, db.countReceipts());
        // The background work waits here, so the overlay can be seen while it runs.
        List<Runnable> background = new ArrayList<>();
        // Each submitted task is added to the list instead of running, so the overlay can be
        // checked before any work is done.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        View busy = main.findViewById(R.id.busy);
        assertEquals(View.VISIBLE, busy.getVisibility());
        // no book page is there to load its settings while the task changes them
        AppDriver.idle();
        // No list view is built while the task is still pending.
        assertNull(main.findViewById(R.id.list));
        // Runs tasks in the order they were queued; the loop rereads the list, so a task that
        // queues another is run too.
        while (!background.isEmpty()) {
            background.remove(0).run();
        }
        AppDriver.idle();
        assertEquals(View.GONE, busy.getVisibility());
        assertEquals(6, db.countReceipts());
        assertEquals(2, db.countBooks());
        assertEquals(2, ((TabLayout) main.findViewById(R.id.tabs)).getTabCount());
        assertTrue(((RecyclerView) main.findViewById(R.id.list)).getAdapter().getItemCount() > 0);
        // Each entry is book name, receipt prefix and next receipt number joined by bars, in the
        // same form the assertion below builds from Settings.
        String[] books = {"Mixed Receipts|A|6", "Counter Sales|B|2"};
        for (int book = 1; book <= 2; book++) {
            db.loadSettings(book);
            assertEquals(books[book - 1], Settings.bookName + "|" + Settings.receiptPrefix + "|" + Settings.nextReceiptNo);
        }
    }
}
