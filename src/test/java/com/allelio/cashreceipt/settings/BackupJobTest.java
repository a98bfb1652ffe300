/*
 * Robolectric tests that drive the Backup screen of Main through its buttons and dialogs. They
 * cover a backup made after a storage permission prompt, refusals for an empty database or too
 * little space, a restore that brings the rows back while rejecting other files, and Cancel both
 * during a backup and across activity recreation. The helpers build on one another: openBackup
 * lands on the backup page, press clicks a button of the newest dialog and drains the main looper,
 * and finish polls the fragment's running flag. restore runs startRestore then finish, and returns
 * the text of the dialog that follows. The @Before hook must link the data folder before Main
 * starts, and the @After hook puts the Environment field back.
 */
package com.allelio.cashreceipt.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.allelio.cashreceipt.AppDriver;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.activities.Main;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;
import com.allelio.cashreceipt.model.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BackupJobTest {
    /** The app looks for its database under /data/data/<package>; Robolectric keeps it in a temp folder. */
    @Before
    public void linkDataDirectory() throws Exception {
        // The link sits at <parent>/data/data/com.allelio.cashreceipt and points at the real data
        // dir, so any path built as DIR_ANDROID_DATA + "/data/<package>" reaches the same files.
        File data = new File(ThisApp.getInstance().getDataDir().getParentFile(), "data");
        File link = new File(data, "data/com.allelio.cashreceipt");
        link.getParentFile().mkdirs();
        Files.createSymbolicLink(link.toPath(), ThisApp.getInstance().getDataDir().toPath());
        // From here on Environment reports the sibling "data" folder as the Android data root,
        // which makes such paths resolve through the link.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", data);
    }

    @After
    public void unlinkDataDirectory() {
        // Resets the static field to /data so the redirect made in the @Before hook does not carry
        // into a later test class.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", new File("/data"));
    }

    /**
     * With granted false the storage permission stays ungranted, so the first Backup tap has to
     * request it; with true it is granted before Main starts.
     */
    private static Main openBackup(boolean granted) {
        if (granted) {
            shadowOf(ThisApp.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        Main main = AppDriver.startMain();
        AppDriver.choose(main, R.id.nav_backup);
        return main;
    }

    /** Opens Backup with storage granted, makes a backup and declines to share it. */
    private static Main backedUp() {
        Main main = openBackup(true);
        main.findViewById(R.id.btn_backup).performClick();
        // The share offer only appears once the task has ended, so the wait must come before
        // declining it with the negative button.
        finish(main);
        press(DialogInterface.BUTTON_NEGATIVE);
        return main;
    }

    /** Idles until the backup or restore task has ended. */
    private static void finish(Main main) {
        // The fragment is found by its "backup" tag, and the lambda keeps that instance; if no
        // such fragment exists, the lambda fails with a NullPointerException.
        BackupFragment backup = (BackupFragment) main.getSupportFragmentManager().findFragmentByTag("backup");
        AppDriver.idleUntil(() -> !backup.running);
    }

    private static File folder() {
        return new File(StoragePaths.getExternalFolder());
    }

    private static AlertDialog dialog() {
        // The cast assumes the newest dialog is an appcompat AlertDialog, and it fails if a
        // framework dialog was shown last.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        // Draining the looper runs the click's posted work, so the next dialog is already showing
        // when dialog() is called again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Restore, Select Backup, the file in the picker, Restore. */
    private static void startRestore(Main main, String name) {
        main.findViewById(R.id.btn_restore).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        ListView picker = dialog().getListView();
        // Every picker entry equal to the name is clicked. If none matches, nothing is selected
        // and the last press still clicks the picker's positive button.
        for (int i = 0; i < picker.getCount(); i++) {
            if (name.equals(picker.getItemAtPosition(i))) {
                shadowOf(picker).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private static String restore(Main main, String name) {
        startRestore(main, name);
        finish(main);
        // By this point the latest dialog is the result shown after the task, and its
        // android.R.id.message view holds the outcome text.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void backupAsksForStorageThenWritesHeaderAndDatabaseAndOffersToShare() throws Exception {
        // Storage is not granted here, so the tap must produce a permission request rather than a
        // backup.
        Main main = openBackup(false);
        main.findViewById(R.id.btn_backup).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(ThisApp.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered to the activity by hand with the request's own code, and this is
        // what lets the backup go ahead.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        finish(main);

        // The expected name is built from today's date in yyyyMMdd, for example
        // CashReceipt20240115.bak.
        String name = "CashReceipt" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".bak";
        byte[] backup = Files.readAllBytes(new File(folder(), name).toPath());
        byte[] database = Files.readAllBytes(main.getDatabasePath("CashReceipt.dig").toPath());
        // The file must begin with the 12 UTF-8 bytes "Cash Receipt", and from byte 72 to the end
        // it must equal the database file byte for byte.
        assertEquals("Cash Receipt", new String(backup, 0, 12, "UTF-8"));
        assertArrayEquals(database, Arrays.copyOfRange(backup, 72, backup.length));

        AppDriver.installShareTarget();
        // Earlier started activities are cleared, so the next one read is the one launched by the
        // share button.
        shadowOf(ThisApp.getInstance()).clearNextStartedActivities();
        press(DialogInterface.BUTTON_POSITIVE);
        Intent share = shadowOf(ThisApp.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
    }

    @Test
    public void backupRefusesAnEmptyDatabaseAndShortSpace() throws Exception {
        Main main = openBackup(true);
        AppDriver.reset();
        // The database file is opened read-write and cut to zero length, which makes the first tap
        // give the zero_size_database toast.
        try (RandomAccessFile database = new RandomAccessFile(main.getDatabasePath("CashReceipt.dig"), "rw")) {
            database.setLength(0);
            main.findViewById(R.id.btn_backup).performClick();
            assertEquals(main.getString(R.string.zero_size_database), ShadowToast.getTextOfLatestToast());

            // The file is then grown to the full usable space of the files dir, so a copy cannot
            // fit. The expected dialog offers only a negative button.
            database.setLength(main.getFilesDir().getUsableSpace());
            main.findViewById(R.id.btn_backup).performClick();
            assertTrue(dialog().getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
            assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        }
        // Neither refused attempt may create the external backup folder.
        assertFalse(folder().exists());
    }

    @Test
    public void restorePutsTheBackupBackAndRefusesOtherFiles() throws Exception {
        Main main = backedUp();
        // backedUp left exactly one backup, so the first listed name is that backup.
        String name = folder().list()[0];
        byte[] backup = Files.readAllBytes(new File(folder(), name).toPath());
        // A file of 100 zero bytes with a backup-style name, which restore must reject.
        Files.write(new File(folder(), "CashReceiptjunk.bak").toPath(), new byte[100]);
        // A copy of the real backup with one byte changed, which restore must report as coming
        // from a newer version.
        backup[52] = 18;
        Files.write(new File(folder(), "CashReceiptnewer.bak").toPath(), backup);
        long receipts = ReceiptDatabase.getInstance(main).countReceipts();
        // Emptying the receipt table lets the count show whether the restore brought the rows
        // back.
        ReceiptDatabase.getInstance(main).getWritableDatabase().delete("receipt", null, null);

        restore(main, name);
        assertEquals(main.getString(R.string.RESTORED), ShadowToast.getTextOfLatestToast());
        assertEquals(receipts, ReceiptDatabase.getInstance(main).countReceipts());
        assertEquals("This file is not a Cash Receipt backup.", restore(main, "CashReceiptjunk.bak"));
        assertTrue(restore(main, "CashReceiptnewer.bak").startsWith("This backup was made with a newer"));
        // The count is unchanged after the two refused restores, so a rejected file leaves the
        // database as it was.
        assertEquals(receipts, ReceiptDatabase.getInstance(main).countReceipts());
    }

    @Test
    public void aCancelledBackupLeavesNoPartialFile() throws Exception {
        Main main = backedUp();
        File file = new File(folder(), folder().list()[0]);
        // The bytes are saved before the second backup, to compare against whatever is left after
        // Cancel.
        byte[] earlier = Files.readAllBytes(file.toPath());
        SQLiteDatabase database = ReceiptDatabase.getInstance(main).getWritableDatabase();
        database.beginTransaction(); // holds the task at its first query until Cancel
        main.findViewById(R.id.btn_backup).performClick();
        main.findViewById(R.id.btn_cancel).performClick();
        // Ending the transaction lets the held task reach the cancel point.
        database.endTransaction();
        // The Cancel button is hidden once the task has wound down, and the extra idle then runs
        // any work it posted.
        AppDriver.idleUntil(() -> main.findViewById(R.id.btn_cancel).getVisibility() == View.GONE);
        AppDriver.idle();
        // The old backup must be either removed or byte-identical; a truncated or half-written
        // file fails the test.
        assertTrue(!file.exists() || Arrays.equals(earlier, Files.readAllBytes(file.toPath())));
    }

    @Test
    public void cancelStopsARestoreRunningAcrossRecreation() {
        Main main = backedUp();
        BackupFragment backup = (BackupFragment) main.getSupportFragmentManager().findFragmentByTag("backup");
        SQLiteDatabase database = ReceiptDatabase.getInstance(main).getWritableDatabase();
        database.beginTransaction(); // holds the task at its first query until Cancel
        startRestore(main, folder().list()[0]);
        // The activity is recreated while the restore is held, to check that the task and its
        // fragment survive it.
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The same fragment instance is now attached to a new activity, so Cancel is clicked
        // through the fragment's own view.
        assertNotSame(main, backup.getActivity());
        backup.getView().findViewById(R.id.btn_cancel).performClick();
        database.endTransaction();
        AppDriver.idleUntil(() -> backup.getView().findViewById(R.id.btn_cancel).getVisibility() == View.GONE);
        assertFalse(backup.running);
        assertEquals(View.VISIBLE, backup.getView().findViewById(R.id.btn_restore).getVisibility());
        assertEquals(View.GONE, backup.getView().findViewById(R.id.btn_cancel).getVisibility());
        // The cancelled restore is expected to leave the receipt table empty, not to bring back
        // the backed-up rows.
        assertEquals(0, ReceiptDatabase.getInstance(main).countReceipts());
    }
}
