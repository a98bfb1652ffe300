/*
 * Robolectric tests of the export screen. It is refused when there are no receipts; otherwise it
 * writes a dated CSV into the cache dir with one header line and one line per receipt, then offers
 * to share it. A second export asks before overwriting, and the header follows the settings of the
 * book shown. press clicks a button of the newest dialog and drains the looper, while columns
 * counts the fields of a CSV line.
 */
package com.allelio.cashreceipt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.allelio.cashreceipt.AppDriver;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.activities.Main;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExportJobTest {
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int columns(String line) {
        // The split happens only at commas followed by an even number of quotes up to the end of
        // the line, which are the commas outside quoted fields. The limit of -1 keeps trailing
        // empty fields. For example, a,"b,c", gives 3 fields: a, "b,c" and the empty one at the
        // end.
        return line.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1).length;
    }

    @Test
    public void exportIsRefusedWithoutReceipts() {
        Main main = AppDriver.startMain();
        // With every row deleted, opening Export shows the export_no_receipts toast and no
        // fragment tagged "export" is added.
        ReceiptDatabase.getInstance(main).getWritableDatabase().delete("receipt", null, null);
        AppDriver.choose(main, R.id.nav_export);
        assertEquals(main.getString(R.string.export_no_receipts), ShadowToast.getTextOfLatestToast());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("export"));
    }

    @Test
    public void exportWritesEveryReceiptAsksBeforeOverwritingAndOffersToShare() throws Exception {
        shadowOf(ThisApp.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Main main = AppDriver.startMain();
        ContentValues cheque = new ContentValues();
        // Every receipt gets method 2, which the assertion below expects to be written as
        // "Cheque".
        cheque.put("method", 2);
        ReceiptDatabase.getInstance(main).getWritableDatabase().update("receipt", cheque, null, null);
        AppDriver.choose(main, R.id.nav_export);
        main.findViewById(R.id.btn_export).performClick();
        // The progress bar is checked right after the tap, before any idling, so it must already
        // be visible when the export starts.
        assertEquals(View.VISIBLE, main.findViewById(R.id.progress_bar).getVisibility());
        ExportFragment export = (ExportFragment) main.getSupportFragmentManager().findFragmentByTag("export");
        AppDriver.idleUntil(() -> !export.running);

        File csv = new File(main.getCacheDir(), "CashReceipts_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".csv");
        List<String> lines = Files.readAllLines(csv.toPath());
        // There must be one header line plus one line per receipt in the database.
        assertEquals(ReceiptDatabase.getInstance(main).countReceipts() + 1, lines.size());
        for (String line : lines) {
            // Every line must have as many fields as the header, quoted commas included.
            assertEquals(columns(lines.get(0)), columns(line));
        }
        assertTrue(lines.get(1).endsWith(",350.61,45.89,396.50,,\"Cheque\","));

        AppDriver.installShareTarget();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_SEND, shadowOf(ThisApp.getInstance()).getNextStartedActivity().getAction());

        // The file is emptied so that a rewrite can be detected. The next tap must ask before
        // overwriting, and the positive button confirms.
        Files.write(csv.toPath(), new byte[0]);
        main.findViewById(R.id.btn_export).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        AppDriver.idleUntil(() -> !export.running);
        // The confirmed export must rebuild exactly the lines of the first export.
        assertEquals(lines, Files.readAllLines(csv.toPath()));
    }

    @Test
    public void exportTakesTheColumnsOfTheBookShown() throws Exception {
        shadowOf(ThisApp.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Main main = AppDriver.startMain();
        ContentValues time = new ContentValues();
        time.put("use_receipt_time", "Y");
        // Only book 1's settings row turns on use_receipt_time.
        ReceiptDatabase.getInstance(main).getWritableDatabase().update("settings", time, "book = ?", new String[]{"1"});
        // Page 0 must be the one shown, so the export draws its columns from the book whose
        // setting was just changed.
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        AppDriver.choose(main, R.id.nav_export);
        main.findViewById(R.id.btn_export).performClick();
        ExportFragment export = (ExportFragment) main.getSupportFragmentManager().findFragmentByTag("export");
        AppDriver.idleUntil(() -> !export.running);
        File csv = new File(main.getCacheDir(), "CashReceipts_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".csv");
        // With receipt time on, the header must contain export_col_03 in double quotes.
        assertTrue(Files.readAllLines(csv.toPath()).get(0).contains("\"" + main.getString(R.string.export_col_03) + "\""));
    }
}
