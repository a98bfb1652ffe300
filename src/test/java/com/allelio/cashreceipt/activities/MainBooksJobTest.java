/*
 * Exercises adding and removing books from Main's drawer and checks that the tab bar, the
 * database's book count and each book's settings stay in step. The test begins from the two
 * example books that AppDriver.startMain provides. It fills up to a limit of five, then removes
 * down to a floor of one. At each limit the refusal is reported by a toast and the database is
 * left unchanged.
 */
package com.allelio.cashreceipt.activities;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.allelio.cashreceipt.AppDriver;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;
import com.allelio.cashreceipt.model.Settings;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainBooksJobTest {

    @Test
    public void addsUpToFiveBooksAndRemovesAllButOne() {
        Main main = AppDriver.startMain(); // two example books
        ReceiptDatabase db = ReceiptDatabase.getInstance(main);
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Three additions on top of the two example books reach five; each new book becomes the
        // selected tab, so the last one sits at position 4 with the default name "Book 5".
        for (int i = 0; i < 3; i++) {
            AppDriver.choose(main, R.id.nav_add_book);
        }
        assertEquals(5, tabs.getTabCount());
        assertEquals(4, tabs.getSelectedTabPosition());
        assertEquals("Book 5", tabs.getTabAt(4).getText().toString());
        db.loadSettings(5); // default settings: receipts E1 onwards
        assertEquals("E", Settings.receiptPrefix);
        assertEquals(1L, Settings.nextReceiptNo);
        // A sixth addition is refused with the book_max toast, and the count stays at five.
        AppDriver.choose(main, R.id.nav_add_book);
        assertEquals(main.getString(R.string.book_max), ShadowToast.getTextOfLatestToast());
        assertEquals(5, db.countBooks());

        // The second example book, with its receipt: asked first, naming it.
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        AppDriver.idle();
        // Counted before removal, so a drop of exactly one shows the book's receipt was deleted
        // along with it.
        long receipts = db.countReceipts();
        AppDriver.choose(main, R.id.nav_remove_book);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.fmt_book_question, "Counter Sales"),
                ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        // Showing the question changes nothing; only the positive button removes the book.
        assertEquals(5, db.countBooks());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(4, tabs.getTabCount());
        assertEquals(receipts - 1, db.countReceipts());

        // Three more confirmed removals take the count from four down to one.
        for (int i = 0; i < 3; i++) {
            AppDriver.choose(main, R.id.nav_remove_book);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppDriver.idle();
        }
        assertEquals(1, db.countBooks());
        // Removing the last remaining book is refused with the book_min toast.
        AppDriver.choose(main, R.id.nav_remove_book);
        assertEquals(main.getString(R.string.book_min), ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.countBooks());
    }
}
