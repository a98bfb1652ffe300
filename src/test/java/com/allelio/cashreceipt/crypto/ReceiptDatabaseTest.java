/*
 * Checks that ReceiptDatabase data survives a save and read-back. A receipt with items saved under
 * book 1 comes back field by field, and a receipt discount leaves the stored subtotal unchanged. A
 * style O receipt keeps its colour and owing amount, and a book's settings survive a save and load
 * through the static Settings. A version 12 database is upgraded without losing each receipt's
 * book. Each test starts from AppDriver.reset() and the instance returned by getInstance.
 */
package com.allelio.cashreceipt.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.allelio.cashreceipt.AppDriver;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.model.Receipt;
import com.allelio.cashreceipt.model.Settings;
import com.allelio.cashreceipt.model.TaxLine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ReceiptDatabaseTest {
    /**
     * Set before each test, and set again in the upgrade test after the old file has been written.
     */
    private ReceiptDatabase db;

    @Before
    public void openFreshDatabase() {
        AppDriver.reset();
        db = ReceiptDatabase.getInstance(ThisApp.getInstance());
    }

    @Test
    public void receiptWithItemsComesBackAsSaved() {
        Receipt receipt = new Receipt(false, "M", "R", "A", 42L, "Cashier", "K Jones", "meals",
                "01-Jan-2024", "cent", "cents", "rand", "rands", 63.88);
        receipt.header = "EAT & DRINK";
        receipt.footer = "Thank you";
        receipt.time = "4:30 PM";
        receipt.taxMode = "E";
        receipt.taxName = "G.S.T.";
        receipt.subtotal = 56.49;
        ArrayList<TaxLine> items = new ArrayList<>();
        items.add(new TaxLine(5, "Beers", 17.50, 0.0));
        items.add(new TaxLine(2, "Burgers", 38.99, 1.25));

        // insertReceipt returns the new row id used for the read-back; getReceipt fills the passed
        // list with the stored items.
        long id = db.insertReceipt(1, receipt, items);
        ArrayList<TaxLine> readItems = new ArrayList<>();
        Receipt read = db.getReceipt(id, readItems);

        assertFalse(read.voided);
        assertEquals("A", read.prefix);
        assertEquals(42L, read.sequence);
        // The receipt number is the prefix followed by the sequence padded with zeros to five
        // digits: A and 42 give A00042, and AB and 7 give AB00007 below.
        assertEquals("A00042", read.getReceiptNo());
        assertEquals("M", read.receiptStyle);
        assertEquals("R", read.currency);
        assertEquals("Cashier", read.receivedBy);
        assertEquals("K Jones", read.receivedFrom);
        assertEquals("meals", read.receivedFor);
        assertEquals("01-Jan-2024", read.date);
        assertEquals("cent", read.subunit);
        assertEquals("cents", read.subunits);
        assertEquals("rand", read.unit);
        assertEquals("rands", read.units);
        assertEquals(63.88, read.total, 0.001);
        assertEquals("EAT & DRINK", read.header);
        assertEquals("Thank you", read.footer);
        assertEquals("4:30 PM", read.time);
        assertEquals("E", read.taxMode);
        assertEquals("G.S.T.", read.taxName);
        assertEquals(56.49, read.subtotal, 0.001);
        assertEquals(2, readItems.size());
        // Item order, and each item's quantity, price and discount, survive the round trip.
        assertEquals("Burgers", readItems.get(1).name);
        assertEquals(2, readItems.get(1).quantity);
        assertEquals(38.99, readItems.get(1).price, 0.001);
        assertEquals(1.25, readItems.get(1).getDiscount(), 0.001);
        // An id with no row returns null rather than a receipt.
        assertNull(db.getReceipt(id + 1, new ArrayList<TaxLine>()));
    }

    @Test
    public void receiptDiscountLeavesTheTaxAmount() {
        Receipt receipt = new Receipt(false, "M", "$", "A", 1L, "Cashier", "K Jones", "meals",
                "01-Jan-2024", "cent", "cents", "dollar", "dollars", 20.0);
        receipt.taxMode = "E";
        receipt.subtotal = 17.39;
        // With tax mode E and a receipt discount of 2.5, the saved subtotal of 17.39 must come
        // back as it was, not reduced by the discount.
        receipt.receiptDiscount = 2.5;

        Receipt read = db.getReceipt(db.insertReceipt(1, receipt, new ArrayList<TaxLine>()), new ArrayList<TaxLine>());

        assertEquals(17.39, read.subtotal, 0.001);
    }

    @Test
    public void upgradeFromVersion12KeepsEachReceiptsBook() {
        AppDriver.reset();
        ThisApp app = ThisApp.getInstance();
        // The file is deleted and rebuilt by hand with the old receipt table layout, then stamped
        // version 12, so getInstance has to upgrade it.
        app.deleteDatabase("CashReceipt.dig");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("CashReceipt.dig"), null);
        old.execSQL("CREATE TABLE receipt (_id INTEGER PRIMARY KEY, book, cancelled, receipt_style, receipt_ref, recvd_on, recvd_value, currency, unit, units, subunit, subunits, recvd_from, recvd_for, recvd_by, logo, outstanding, recvd_at, header, footer, signature, tax_type, tax_descr, exclusive, discount)");
        // The single row belongs to book 2; the upgrade must keep that value rather than give the
        // row a default book.
        old.execSQL("INSERT INTO receipt VALUES (1, 2, 'F', 'S', 'B00001', '01-Jan-2020', 100, '$', 'dollar', 'dollars', 'cent', 'cents', 'K Jones', 'meals', 'Cashier', 0, null, null, null, null, null, null, null, null, null)");
        old.setVersion(12);
        old.close();

        db = ReceiptDatabase.getInstance(app);

        // Querying through the upgraded helper confirms the row survived with book = 2.
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "receipt", "book = 2", null));
    }

    @Test
    public void styleOReceiptKeepsColourAndOutstanding() {
        Receipt receipt = new Receipt(true, "O", "$", "AB", 7L, "J Doe", "H o'Reilly", "fitness training",
                "02-Feb-2024", "cent", "cents", "dollar", "dollars", 187.45);
        receipt.colour = 3;
        // setOwing records the amount, and the read-back shows it also sets hasOutstanding.
        receipt.setOwing(12.5);

        // Null items are accepted for a receipt without lines.
        Receipt read = db.getReceipt(db.insertReceipt(1, receipt, null), new ArrayList<TaxLine>());

        assertTrue(read.voided);
        assertEquals("AB00007", read.getReceiptNo());
        assertEquals(3, read.colour);
        assertTrue(read.hasOutstanding);
        assertEquals(12.5, read.owing, 0.001);
    }

    @Test
    public void settingsOfABookAreSavedAndLoaded() {
        // Starts from reset settings for book 2, then changes fields in the shared static Settings
        // before saving them.
        ReceiptDatabase.resetSettings(2);
        Settings.bookName = "Second book";
        Settings.receiptStyle = "M";
        Settings.taxMode = "E";
        Settings.taxDescription = "V.A.T.";
        Settings.setTaxRate(13.09f);
        Settings.receiptPrefix = "C";
        Settings.nextReceiptNo = 17L;
        Settings.currency = "R";
        assertTrue(db.saveSettings(2));

        // Resetting to book 1 before loading means every assertion below depends on what
        // loadSettings read back, not on values left over in Settings.
        ReceiptDatabase.resetSettings(1);
        assertTrue(db.loadSettings(2));

        assertEquals(2, Settings.book);
        assertEquals("Second book", Settings.bookName);
        assertEquals("M", Settings.receiptStyle);
        assertEquals("E", Settings.getTaxMode());
        assertEquals("V.A.T.", Settings.taxDescription);
        assertEquals(13.09f, Settings.taxRate, 0.001f);
        assertEquals("C", Settings.receiptPrefix);
        assertEquals(17L, Settings.nextReceiptNo);
        assertEquals("R", Settings.currency);
        assertEquals("Second book", db.getBookName(2));
        // After book 2 is saved, the next free book number is 3.
        assertEquals(3, db.nextBookNumber());
    }
}
