/*
 * Runs a backup and restore screen for the app's SQLite database. Button taps go through
 * runAction, which checks the storage permission, then a free-space check and confirmation
 * dialogs, then a BackupTask that copies on a background thread. A backup writes a 72-byte header
 * and then the database file into a dated .bak file in the external folder. A restore checks a
 * chosen .bak header and then copies the body over the database file. The int field mode records
 * the current step (100 backup running, 200 and 600 space checks, 300 picker, 500 select dialog,
 * 700 confirm, 800 message, 900 restore running, 400 idle) and is saved with nextAction, the file
 * name and path, the message and running, so onActivityCreated can redraw the screen or reopen the
 * dialog after recreation. The task's result handlers reset the views and re-enable the Activity
 * through Callbacks.
 */
package com.allelio.cashreceipt.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.ads.AdRecord;
import com.allelio.cashreceipt.crypto.FilePickerDialog;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;
import com.allelio.cashreceipt.model.Settings;
import com.allelio.cashreceipt.model.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Fragment for backing up and restoring the database.
 */
public final class BackupFragment extends androidx.fragment.app.Fragment implements androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Placeholder callbacks used before attachment and after onDetach, so the task handlers can
     * call setExporting and setFinishable with no null check even when no Activity is attached.
     */
    private static final Callbacks EMPTY_CALLBACKS = new Callbacks() {
        @Override
        public final void setExporting(boolean enable) {
            // no-op
        }

        @Override
        public final void setFinishable(boolean detached) {
            // no-op
            }
    };
    // Current activity attached to the fragment
    Activity activity;
    // Fragment callbacks (the Activity)
    private Callbacks callbacks = EMPTY_CALLBACKS;
    // Async task
    private BackupTask backupTask;
    // UI Components
    private Button backupButton;
    private Button cancelButton;
    private Button restoreButton;
    private ProgressBar progressBar;
    private TextView backupText;
    private TextView restoreText;

    // Action to run after the WRITE_EXTERNAL_STORAGE permission is granted
    private int nextAction;
    // HTML Message (for showRestoreMessage())
    private String htmlMessage;
    // Filename selected (in showRestorePicker())
    private String fileName;
    // Full path of file to restore
    private String filePath;
    // Whether a backup or restore task is running
    public boolean running;
    // Current step of the backup / restore flow
    private int mode;

    /**
     * Simple interface implemented by the Activity.
     */
    public interface Callbacks {
        /**
         * Disable/enable buttons in Activity while backup is running.
         *
         * @param enable  true to enable the buttons, false to disable them
         */
        void setExporting(boolean enable);
        /**
         * Called when the fragment is detached / attached to activity.
         * @param isDetached Whether or not the current fragment has been detached
         */
        void setFinishable(boolean isDetached);
    }

    /**
     * Background task to perform backup or restore.
     */
    final class BackupTask extends AsyncTask<String, Void, Integer> {

        /**
         * Length in bytes of the finished .bak file, 72-byte header included; onPostExecute turns
         * it into the KB or MB text of the share dialog.
         */
        long fileSize;
        /**
         * FileProvider URI of the finished backup; onPostExecute shows the share dialog only when
         * it is not null, which happens only on the success path.
         */
        Uri shareUri;
        /**
         * Filled from the package info in onPreExecute and written as the 4-byte app version code
         * field of a new backup header; it stays 0 if the lookup fails.
         */
        int versionCode;
        /**
         * Trimmed OS release text read from a backup header, or the UNKNOWN string when blank;
         * used only in the result-200 message.
         */
        String backupOsRelease = "";
        /**
         * Trimmed app version name read from a backup header, or UNKNOWN when blank; shown in the
         * result-400 message beside appVersionName.
         */
        String backupAppVersion = "";
        /**
         * The 12 header bytes of a restore file decoded as UTF-8; the backup branch declares a
         * local of the same name and does not use this field.
         */
        String header = "";
        /**
         * Installed app version name from onPreExecute, padded to 16 characters in a backup header
         * and shown as the current version in the result-400 message.
         */
        String appVersionName = "";

        /**
         * Copies the database into a backup file (mode 100) or a backup file over the database
         * (mode 900). The backup file carries a 72-byte header in front of the database content.
         *
         * @return int  0 for success, non-zero error code
         */
        private Integer performTask(String... backupFile) {

            long countToSkip;
            // Result code returned to onPostExecute: 0 success, 100 header text did not match, 200
            // backup made on a newer Android SDK, 400 backup database version above 17, and 999
            // for anything else, including exceptions, a cancelled task or a short header.
            int flag = 999;
            FileInputStream fileInputStream = null;
            FileOutputStream fileOutputStream = null;
            FileChannel fileOutputChannel = null;
            FileChannel fileInputChannel = null;
            String dbPath;
            String backupPath;
            SimpleDateFormat dateFormat;
            Calendar calendar;
            int backupDatabaseVersion = 0;
            int backupAndroidOsVersion = 0;
            long countWritten = 0;
            long countRead1 = 0;

            // The database is opened here before the file copy, so a restore can read the current
            // ad times from it before its file is replaced.
            ReceiptDatabase database = ReceiptDatabase.getInstance(ThisApp.getAppContext());

            AdRecord ad = null;
            // Only a restore keeps the ad timing record in memory, so it can be written into the
            // restored database at the end instead of whatever values the backup file holds.
            if (mode == 900) {
                ad = database.getAdTimes();
            }
            // The database is closed and the static instance cleared before any copy, so the copy
            // reads or replaces a file with no open connection. The getInstance call near the end
            // then opens whatever file is on disk after the copy.
            if (ReceiptDatabase.instance != null) {
                SQLiteDatabase db = database.getWritableDatabase();
                // Flush the WAL into the main database file before closing it
                Cursor cursor = db.rawQuery("PRAGMA journal_mode", null);
                boolean walMode = false;
                if (cursor.moveToFirst()) {
                    String journalMode = cursor.getString(0);
                    if (journalMode.toLowerCase().equals("wal")) {
                        walMode = true;
                    }
                }
                // In WAL mode, committed pages can still sit in the -wal file, while only the main
                // file is copied. wal_checkpoint(TRUNCATE) writes them into the main file and
                // empties the log. The plain wal_checkpoint queries before and after return
                // SQLite's three columns (busy flag, log frames, checkpointed frames), which are
                // read here and not kept.
                if (walMode) {
                    cursor.close();
                    cursor = db.rawQuery("PRAGMA wal_checkpoint", null);
                    if (cursor.moveToFirst()) {
                        int c0 = cursor.getInt(0);
                        int c1 = cursor.getInt(1);
                        int c2 = cursor.getInt(2);
                    }
                    cursor.close();
                    // getCount makes the cursor run the TRUNCATE checkpoint; the row count itself
                    // is not used.
                    cursor = db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null);
                    int count = cursor.getCount();
                    cursor.close();
                    cursor = db.rawQuery("PRAGMA wal_checkpoint", null);
                    if (cursor.moveToFirst()) {
                        int c0 = cursor.getInt(0);
                        int c1 = cursor.getInt(1);
                        int c2 = cursor.getInt(2);
                    }
                }
                // Closes whichever cursor was opened last: the journal_mode cursor, or the final
                // checkpoint cursor in WAL mode.
                cursor.close();
                db.close();
                ReceiptDatabase.instance.close();
                ReceiptDatabase.instance = null;
            }

            // startTask passes exactly one argument through execute (null for a backup), so this
            // returns 999 only if performTask is called some other way.
            if (backupFile.length != 1) {
                return 999;
            }

            // For backup, include date in backup filename.
            if (mode == 100) {
                // Get today's date for backup file name
                calendar = Calendar.getInstance();
                // Eight digits of year, month and day go into the file name, so two backups on the
                // same day get the same name and the second replaces the first.
                dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

                String todaysDate = dateFormat.format(calendar.getTime());
                // Create backup folder if it doesn't exist
                File backupFolder = new File(StoragePaths.getExternalFolder());
                // If mkdirs fails, opening the output stream below throws FileNotFoundException,
                // an IOException; it is caught further down and leaves the result at 999.
                if (!backupFolder.exists()) {
                    backupFolder.mkdirs();
                }
                // Path for target .bak file
                backupPath = String.format(StoragePaths.getExternalFolder() + File.separator
                        + ThisApp.getAppContext().getResources().getString(R.string.fmt_backup_file), todaysDate);
            } else if (mode == 900) {
                // For a restore, the single argument is the absolute path chosen in the file
                // picker and passed by startRestore.
                backupPath = backupFile[0];
            } else {
                backupPath = null;
            }

            // Get path for Receipts database
            File internalDbDir = Environment.getDataDirectory();
            // The database file is resolved under Environment.getDataDirectory(). The same File is
            // the copy source for a backup and the target that a restore replaces.
            dbPath = StoragePaths.getDatabasePath();
            File internalDbFile = new File(internalDbDir, dbPath);
            File externalBackupFile = new File(backupPath);

            try {
                if (mode == 100) {
                    // Backup the database.

                    // Delete existing backup file if it exists
                    if (externalBackupFile.exists()) {
                        // The old file is deleted because the output stream below opens in append
                        // mode; an old file's bytes would otherwise stay in front of the new
                        // header.
                        externalBackupFile.delete();
                        externalBackupFile = new File(backupPath);
                    }
                    fileInputStream = new FileInputStream(internalDbFile);
                    // Append mode on a new empty file makes the header writes start at byte 0. The
                    // later transferFrom calls write at explicit positions starting at 72.
                    fileOutputStream = new FileOutputStream(externalBackupFile, true);
                    fileInputChannel = fileInputStream.getChannel();
                    fileOutputChannel = fileOutputStream.getChannel();

                    // Write backup-specific fields at beginning of backup file
                    // 12-byte backup file header
                    String header = "Cash Receipt";
                    // countWritten adds up the bytes of each header field: 12 + 4 + 16 + 4 + 16 +
                    // 4 + 16 = 72. The copy step runs only when it reaches exactly 72.
                    countWritten += fileOutputChannel.write(toBuffer(header));

                    // 4-byte backup android os version
                    int sdkVersion = Build.VERSION.SDK_INT;
                    // Written as a little-endian int; for example SDK 29 becomes the bytes 1D 00
                    // 00 00. The restore branch reads it back the same way.
                    byte[] sdkVersionBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(sdkVersion).array();
                    countWritten += fileOutputChannel.write(ByteBuffer.wrap(sdkVersionBytes));

                    // 16-byte backup android os release
                    String sdkRelease = Build.VERSION.RELEASE;
                    // Pads the release text with spaces to 16 characters; for example the release
                    // "10" gets 14 spaces. With one-byte UTF-8 characters this is 16 bytes, and
                    // the restore side trims the spaces off again.
                    char[] nameBytes = new char[16 - sdkRelease.length()];
                    Arrays.fill(nameBytes, ' ');
                    countWritten += fileOutputChannel.write(toBuffer(sdkRelease + new String(nameBytes)));

                    // 4-byte backup app version code
                    byte[] versionCodeBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(versionCode).array();
                    countWritten += fileOutputChannel.write(ByteBuffer.wrap(versionCodeBytes));

                    // 16-byte backup app version name
                    nameBytes = new char[16 - appVersionName.length()];
                    Arrays.fill(nameBytes, ' ');
                    countWritten += fileOutputChannel.write(toBuffer(appVersionName + new String(nameBytes)));

                    // 4-byte database version number (17)
                    byte[] dbVerBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(17).array();
                    // The fixed database version 17 is stored here; a restore refuses any backup
                    // that carries a higher number (result 400).
                    countWritten += fileOutputChannel.write(ByteBuffer.wrap(dbVerBytes));

                    // 16-byte backup database version name
                    String dbName = ReceiptDatabase.getSqliteVersion();
                    // The SQLite version text, padded to 16 characters, is the last field; it ends
                    // the header at byte 72.
                    nameBytes = new char[16 - dbName.length()];
                    Arrays.fill(nameBytes, ' ');
                    countWritten += fileOutputChannel.write(toBuffer(dbName + new String(nameBytes)));

                } else if (mode == 900) {
                    // Restore / replace the database: the header is checked before the live
                    // database is touched.
                    fileInputStream = new FileInputStream(externalBackupFile);
                    // The header is read through the channel, so each read moves its position, and
                    // the later transferFrom reads from where the header ends.
                    fileInputChannel = fileInputStream.getChannel();

                    // Read backup-specific fields at beginning of backup file
                    byte [] buffer = new byte[12];
                    // If the first 12 bytes do not decode to the header text, flag 100 is set and
                    // no further fields are read. countRead1 then stays at or below 12, so the
                    // copy step is skipped.
                    countRead1 += fileInputChannel.read(ByteBuffer.wrap(buffer));
                    header = readString(buffer);
                    if (!header.equals("Cash Receipt")) {
                        flag = 100;
                    } else {
                        buffer = new byte[4];
                        countRead1 += fileInputChannel.read(ByteBuffer.wrap(buffer));
                        // The Android SDK number of the device that made the backup, compared with
                        // the running SDK before anything is copied.
                        backupAndroidOsVersion = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt();

                        buffer = new byte[16];
                        countRead1 += fileInputChannel.read(ByteBuffer.wrap(buffer));
                        // trim removes the space padding written by the backup. A blank field
                        // falls back to the UNKNOWN string so the version message still has text.
                        backupOsRelease = readString(buffer);
                        backupOsRelease = backupOsRelease.trim();
                        if (TextUtils.isEmpty(backupOsRelease)) {
                            backupOsRelease = ThisApp.getAppContext().getResources().getString(R.string.UNKNOWN);
                        }

                        // app version code (not used)
                        buffer = new byte[4];
                        // The app version code field is read only to move the channel position on
                        // by 4 bytes.
                        countRead1 += fileInputChannel.read(ByteBuffer.wrap(buffer));

                        buffer = new byte[16];
                        countRead1 += fileInputChannel.read(ByteBuffer.wrap(buffer));
                        backupAppVersion = readString(buffer);
                        backupAppVersion = backupAppVersion.trim();
                        if (TextUtils.isEmpty(backupAppVersion)) {
                            backupAppVersion = ThisApp.getAppContext().getResources().getString(R.string.UNKNOWN);
                        }

                        buffer = new byte[4];
                        countRead1 += fileInputChannel.read(ByteBuffer.wrap(buffer));
                        // The database version stored in the backup; any value above 17 leads to
                        // result 400.
                        backupDatabaseVersion = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt();

                        // database version name (not used)
                        buffer = new byte[16];
                        // Reading the last 16 bytes leaves the channel at position 72, which is
                        // exactly where the body copy must start.
                        countRead1 += fileInputChannel.read(ByteBuffer.wrap(buffer));
                    }
                }

                //
                // Copy database file to backup file on file system or copy backup
                // file to internal database file on file system.
                //
                if (!isCancelled() && BackupFragment.this.running) {
                    // The copy runs only if the task was not cancelled and the fragment still has
                    // running set; cancelTask clears that flag.
                    if (mode == 100) {
                        // A short header write leaves flag at 999 and nothing is appended; the
                        // partial file is then deleted after the finally block.
                        if (countWritten == 72) {
                            // Append the entire database file after the 72-byte header.
                            countToSkip = fileInputChannel.size() + 72;
                            // transferFrom can move fewer bytes than requested, hence the loop.
                            // Each call writes at output position countWritten and reads from the
                            // input channel's own position, which moves forward. For example, a
                            // 1,048,576-byte database gives an end of 1,048,648, with the first
                            // call writing at 72.
                            while (countWritten < countToSkip) {
                                countWritten += fileOutputChannel.transferFrom(fileInputChannel, countWritten,
                                        countToSkip - countWritten);
                            }
                            // The output channel is closed before the file length is read and the
                            // URI is built. The finally block then skips it because isOpen is
                            // false.
                            if (!isCancelled() && BackupFragment.this.running) {
                                if (fileOutputChannel != null) {
                                    try {
                                        if (fileOutputChannel.isOpen()) {
                                            fileOutputChannel.close();
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                                // The authority string must name the app's declared FileProvider,
                                // and that provider's paths must cover the external backup folder
                                // for this file.
                                shareUri = FileProvider.getUriForFile(activity,
                                        "com.allelio.cashreceipt.provider",
                                        externalBackupFile);
                                // Taken after the channel is closed, so it counts the header plus
                                // the full database.
                                fileSize = externalBackupFile.length();
                                flag = 0;
                            }
                        }
                    } else if (mode == 900 && flag != 100 && countRead1 == 72) {
                        // Backups from a newer Android SDK or a newer database version (above 17)
                        // are refused. The live file is still in place at this point.
                        if (backupAndroidOsVersion > Build.VERSION.SDK_INT) {
                            flag = 200;
                        } else if (backupDatabaseVersion > 17) {
                            flag = 400;
                        } else {
                            // Only an accepted backup replaces the live database, and only once
                            // it is copied whole: the copy goes to a file beside it first.
                            File restoredDbFile = new File(internalDbDir, dbPath + "-restore");
                            // Not append mode: output starts at byte 0 even over a file left by a
                            // failed copy.
                            fileOutputStream = new FileOutputStream(restoredDbFile);
                            // countSkipped is the write position in the new file, starting at 0.
                            // Data is read from the .bak channel at its position 72. For example,
                            // a 1,048,648-byte .bak gives countToSkip 1,048,576, which is the body
                            // size.
                            fileOutputChannel = fileOutputStream.getChannel();
                            // Copy the backup file content that follows the 72-byte header:
                            // 12 bytes header, 4 bytes android version, 16 bytes os version, 4 bytes version code,
                            // 16 bytes version name, 4 bytes database version, 16 bytes database name
                            countToSkip = fileInputChannel.size() - 72;
                            long countSkipped = 0;
                            while (countSkipped < countToSkip) {
                                countSkipped += fileOutputChannel.transferFrom(fileInputChannel, countSkipped,
                                        countToSkip - countSkipped);
                            }
                            // The copy is closed before the rename so that all its bytes are in
                            // the file when it takes the database path.
                            fileOutputChannel.close();
                            if (internalDbFile.exists()) {
                                // The old database file is deleted first, then the copy is renamed
                                // onto its path. If the rename returns false, the IOException
                                // leaves the result at 999.
                                internalDbFile.delete();
                            }
                            if (!restoredDbFile.renameTo(internalDbFile)) {
                                throw new IOException("Cannot replace " + internalDbFile);
                            }
                        }
                        // Success needs the task still live and no refusal code set; a cancelled
                        // or refused restore keeps its other code.
                        if (!isCancelled() && BackupFragment.this.running && flag == 999) {
                            flag = 0;
                        }
                    }
                }
            } catch (IOException ex) {
                // The exception is only printed. flag keeps the value it had, 999 unless 100, 200
                // or 400 was set earlier.
                ex.printStackTrace();
            } finally {
                // Each channel and stream is closed in its own try, so a failure closing one does
                // not stop the others from closing.
                if (fileInputChannel != null) {
                    try {
                        if (fileInputChannel.isOpen()) {
                            fileInputChannel.close();
                        }
                    } catch (Exception ignored) {
                    }
                }
                if (fileOutputChannel != null) {
                    try {
                        if (fileOutputChannel.isOpen()) {
                            fileOutputChannel.close();
                        }
                    } catch (Exception ignored) {
                    }
                }
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (Exception ignored) {
                    }
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (Exception ignored) {
                    }
                }
            }

            // Any backup that did not reach success, a cancelled one too, removes its partial
            // file, so no truncated .bak stays on storage.
            if (mode == 100 && flag != 0 && externalBackupFile.exists()) {
                externalBackupFile.delete();
            }
            if (flag == 0) {
                // Only after a success, the background thread waits one second before the database
                // is reopened; failures skip the wait.
                SystemClock.sleep(1000);
            }
            // instance was cleared at the start, so this opens the database from the file now on
            // disk, which after a restore is the copied file.
            ReceiptDatabase currentDatabase = ReceiptDatabase.getInstance(ThisApp.getAppContext());
            if (BackupFragment.this.mode == 900) {
                // The ad timing values saved before the restore overwrite those loaded from the
                // restored file, so the restore does not bring back the backup's own ad times.
                if (ad != null) {
                    AdRecord adCopy = currentDatabase.getAdTimes();
                    adCopy.slot = ad.slot;
                    adCopy.lastClickTime = ad.lastClickTime;
                    adCopy.lastShownTime = ad.lastShownTime;
                    adCopy.loadStartTime = ad.loadStartTime;
                    currentDatabase.saveAdTimes(adCopy);
                }
                // Force cloud sync if it is turned on.
                if (Settings.consent) {
                    // loadSettings fills the static Settings from the restored database, which can
                    // clear consent. It is set back to true and saved for the book at index 0.
                    int bookNo = currentDatabase.getBookByIndex(0);
                    currentDatabase.loadSettings(bookNo);
                    Settings.consent = true;
                    currentDatabase.saveSettings(bookNo);
                }
                // Read the encoding of the restored database.
                SQLiteDatabase db = currentDatabase.getWritableDatabase();
                Cursor cursor = db.rawQuery("PRAGMA encoding;", null);
                if (cursor.moveToNext()) {
                    int count = cursor.getCount();
                    if (count > 0) {
                        int index = cursor.getColumnIndex("encoding");
                        if (index != -1) {
                            cursor.getString(index);
                        }
                    }
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            // For both modes, the settings, logo and signature of the book at index 0 are loaded
            // into memory again, so later screens show what the database now holds.
            int bookNo = currentDatabase.getBookByIndex(0);
            currentDatabase.loadSettings(bookNo);
            currentDatabase.loadLogo(0, bookNo);
            currentDatabase.loadSignature(bookNo);

            return flag;

        }

        /**
         *  Helper for converting buffer to string for reading backup file
         *
         */
        private static String readString(final byte[] buffer) {
            // StandardCharsets exists from API 19. Older devices pass the charset name, and since
            // Java requires every platform to support UTF-8, the null branch is not reached.
            // Padding spaces are not removed here; callers trim them.
            if (Build.VERSION.SDK_INT >= 19) {
                return new String(buffer, StandardCharsets.UTF_8 );
            } else {
                try {
                    return new String(buffer, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return null;
                }
            }
        }
        /**
         * Helper for converting string to buffer for writing backup
         *
         */
        private static ByteBuffer toBuffer(final String string) {
            // Same API split as readString. The returned buffer holds the UTF-8 bytes of the
            // string, and its length adds to countWritten.
            if (Build.VERSION.SDK_INT >= 19) {
                return ByteBuffer.wrap(string.getBytes(StandardCharsets.UTF_8));
            } else {
                try {
                    return ByteBuffer.wrap(string.getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    return null;
                }
            }
        }

        @Override
        protected final Integer doInBackground(final String... params) {
            // Runs on a background thread. The views are touched only in onPreExecute,
            // onPostExecute and onCancelled, which AsyncTask runs on the main thread.
            return performTask(params);
        }

        @Override
        protected final void onCancelled() {

            // After cancel(), AsyncTask calls this instead of onPostExecute once doInBackground
            // returns, so this method must also clear running and reset the screen.
            BackupFragment.this.running = false;

            // Reset the database if a restore was cancelled
            if (BackupFragment.this.mode == 900) {
                ReceiptDatabase database = ReceiptDatabase.getInstance(ThisApp.getAppContext());
                SQLiteDatabase db = database.getWritableDatabase();
                db.execSQL("DROP TABLE receipt");
                db.execSQL("DROP TABLE currencies");
                db.execSQL("DROP TABLE logo");
                db.execSQL("DROP TABLE pwd");
                db.execSQL("DROP TABLE receipt_item");
                db.execSQL("DROP TABLE receipt_items");
                db.execSQL("DROP TABLE received_for");
                db.execSQL("DROP TABLE received_from");
                db.execSQL("DROP TABLE settings");
                db.execSQL("DROP TABLE signature");
                db.execSQL("DROP TABLE adcounts");
                db.execSQL("DROP TABLE adtimes");
                database.onCreate(db);
                // Select the first book again
                database.loadSettings(1);
                database.loadLogo(0, 1);
                database.loadSignature(1);

            }
            // Returns to idle 400 and shows the starting texts and buttons. setExporting(true)
            // re-enables the Activity's buttons, and setRetainInstance(false) clears the retain
            // flag set in startTask.
            BackupFragment.this.mode = 400;
            BackupFragment.this.backupText.setText(BackupFragment.toSpanned(getActivity().getResources().getString(R.string.html_backup1)));
            BackupFragment.this.restoreText.setText(BackupFragment.toSpanned(getActivity().getResources().getString(R.string.html_restore1)));
            BackupFragment.this.backupText.setVisibility(View.VISIBLE);
            BackupFragment.this.backupButton.setVisibility(View.VISIBLE);
            BackupFragment.this.restoreText.setVisibility(View.VISIBLE);
            BackupFragment.this.restoreButton.setVisibility(View.VISIBLE);
            BackupFragment.this.cancelButton.setVisibility(View.GONE);
            BackupFragment.this.progressBar.setVisibility(View.GONE);
            BackupFragment.this.callbacks.setExporting(true);
            BackupFragment.this.setRetainInstance(false);
        }

        @Override
        protected final void onPostExecute(final Integer result) {

            // Cleared first so a new tap can start another task through startTask.
            BackupFragment.this.running = false;

            Toast toast;
            // mode still holds 100 or 900 from startTask, and it selects which result codes apply.
            switch (BackupFragment.this.mode) {
                case 900:
                    switch (result) {
                        case 0:
                            toast = Toast.makeText(ThisApp.getAppContext(), getString(R.string.RESTORED), Toast.LENGTH_LONG);
                            toast.show();
                            BackupFragment.this.mode = 400;
                            break;
                        case 100:
                            // showRestoreMessage sets mode 800, so every restore result except 0
                            // stays in 800 after the view reset below. The message can then be
                            // shown again after recreation until OK is pressed.
                            BackupFragment.this.showRestoreMessage(String.format(getActivity().getResources().getString(R
                                    .string.fmt_html_restore3), getActivity().getResources().getString(R.string
                                    .app_name)));
                            break;
                        case 200:
                            // The current and the backup OS release are each put through
                            // fmt_version, then both go into fmt_html_restore4.
                            String curOsDisplayVersion = String.format(getActivity().getResources().getString(R.string
                                    .fmt_version), Build.VERSION.RELEASE);
                            String backupOsDisplayVersion = String.format(getActivity().getResources().getString(R.string
                                    .fmt_version), backupOsRelease);
                            BackupFragment.this.showRestoreMessage(String.format(getActivity().getResources().getString(R
                                    .string.fmt_html_restore4), curOsDisplayVersion, backupOsDisplayVersion));
                            break;
                        case 400:
                            String appName = getActivity().getResources().getString(R.string.app_name);
                            // This message puts the backup's app version name beside the installed
                            // version name.
                            String backupVerDisplay = String.format(getActivity().getResources()
                                    .getString(R.string.fmt_version), backupAppVersion);
                            String curVerDisplay = String.format(getActivity().getResources()
                                    .getString(R.string.fmt_version), appVersionName);
                            BackupFragment.this.showRestoreMessage(String.format(getActivity().getResources()
                                    .getString(R.string.fmt_html_restore5), appName, backupVerDisplay, curVerDisplay));
                            break;
                        default: // 999, the restore failed
                            BackupFragment.this.showRestoreMessage(getString(R.string.Cannot_write));
                            break;
                    }
                    break;



                case 100:
                    // Backup finished
                    if (result == 0) {
                        if (this.shareUri != null) {
                            // Shifting right by 10 gives whole KB, truncated. From 1024 KB on, the
                            // value is divided into MB. For example, 3,500,000 bytes gives 3417 KB
                            // and shows "3.3 MB"; 500,000 bytes gives 488 KB and shows "488 KB".
                            double fs = (fileSize >> 10);
                            DecimalFormat df = new DecimalFormat("###.#");
                            String fileSizeString;
                            if (fs >= 1024L) {
                                fs = fs / 1024.0;
                                fileSizeString = df.format(fs) + " MB";
                            } else {
                                fileSizeString = df.format(fs) + " KB";
                            }
                            // The backup file is already saved at this point. Cancel only closes
                            // the dialog, and Continue hands the URI to ShareClickListener to
                            // share the file.
                            androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(activity).create();
                            dialog.setTitle(getActivity().getResources().getString( R.string.WARNING));
                            dialog.setMessage(BackupFragment.toSpanned(String.format(getActivity().getResources()
                                    .getString( R.string.fmt_html_backup), fileSizeString)));
                            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.Cancel),
                                    new CancelClickListener(BackupFragment.this)
                            );
                            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.Continue),
                                    new ShareClickListener(BackupFragment.this, this.shareUri)
                            );
                            dialog.show();
                        }
                    } else { // Backup Failed
                        toast = Toast.makeText(ThisApp.getAppContext(), getString(R.string.Cannot_write), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    // A backup returns to idle whether it succeeded or failed; only a failure
                    // shows the Cannot_write toast.
                    BackupFragment.this.mode = 400;
                    break;
            }

            // Both modes end with the starting texts and buttons and with the Activity re-enabled,
            // including after a result message dialog.
            BackupFragment.this.backupText.setText(BackupFragment.toSpanned(getActivity().getResources()
                    .getString(R.string.html_backup1)));
            BackupFragment.this.restoreText.setText(BackupFragment.toSpanned(getActivity().getResources()
                    .getString(R.string.html_restore1)));
            BackupFragment.this.backupText.setVisibility(View.VISIBLE);
            BackupFragment.this.backupButton.setVisibility(View.VISIBLE);
            BackupFragment.this.restoreText.setVisibility(View.VISIBLE);
            BackupFragment.this.restoreButton.setVisibility(View.VISIBLE);
            BackupFragment.this.cancelButton.setVisibility(View.GONE);
            BackupFragment.this.progressBar.setVisibility(View.GONE);
            BackupFragment.this.callbacks.setExporting(true);
            BackupFragment.this.setRetainInstance(false);
        }

        @Override
        protected final void onPreExecute() {
            // Runs on the main thread before doInBackground, so the values set here are ready when
            // performTask reads them on the background thread.
            this.shareUri = null;
            PackageInfo pInfo;
            // Get Android app version information (for backup and restore)
            try {
                pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                // API 28 and newer report a long version code; the cast to int keeps its low 32
                // bits for the 4-byte header field.
                if (Build.VERSION.SDK_INT < 28) {
                    versionCode = pInfo.versionCode;
                } else {
                    versionCode = (int)pInfo.getLongVersionCode();
                }
                // If the package lookup throws, versionCode stays 0 and appVersionName stays
                // empty, and the header gets zeros and 16 spaces in those fields.
                appVersionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }

            // startBackup or startRestore has already set the other views; this adds the cancel
            // button and progress bar and disables the Activity's buttons.
            BackupFragment.this.restoreButton.setVisibility(View.GONE);
            BackupFragment.this.cancelButton.setVisibility(View.VISIBLE);
            BackupFragment.this.progressBar.setVisibility(View.VISIBLE);
            BackupFragment.this.callbacks.setExporting(false);
        }
    }

    /**
     * Set the requested mode (request backup or restore) and start the background task if we don't already have a
     * task in progress.
     */
    private void startTask(int newMode, String arg) {
        // The running guard keeps a second tap from starting a parallel task on the same files.
        // The flag is set before execute: the task skips the copy when it reads it false.
        if (!BackupFragment.this.running) {
            // performTask and the result handlers read the fragment's mode field, not a copy, so
            // mode must be set before execute.
            BackupFragment.this.mode = newMode;
            BackupFragment.this.backupTask = new BackupTask();
            BackupFragment.this.running = true;
            BackupFragment.this.backupTask.execute(arg);
            // Retained again while the task runs: onPostExecute and onCancelled drop it.
            BackupFragment.this.setRetainInstance(true);
        }
    }

    /**
     * The OK button returns to idle and runs action 301, which reopens the file picker so the user
     * can pick another backup.
     */
    private void showRestoreMessage(String message) {

        // Mode 800 and the saved text let onActivityCreated() show the same dialog again after recreation.
        mode = 800;
        // This message set in onPostExecute()
        htmlMessage = message;
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder
                (activity).create();
        dialog.setMessage(toSpanned(message));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mode = 400;
                        runAction(301);
                    }
                }
        );
        dialog.show();
        return;

    }

    /**
     * Each code stands for one step: 101 startBackup, 201 checkBackupSpace, 301 showRestorePicker,
     * 401 startRestore, 501 showSelectBackupDialog, 601 checkRestoreSpace; any other code does
     * nothing. Without the storage permission the code is stored and the permission is requested
     * with code 200. onRequestPermissionsResult then runs the same switch when the permission is
     * granted.
     */
    private void runAction(int nextAction) {
        // Determine action (request storage permission when required)
        if (androidx.core.app.ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            this.nextAction = nextAction;
            // After a previous denial, a Snackbar with an OK action explains the need and requests
            // the permission only when tapped.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide an additional rationale to the user. This would happen if the user denied the
                // request previously, but didn't check the "Don't ask again" checkbox.
                if (getView() != null) {
                    Snackbar.make(getView(), R.string
                            .backup_storage_permission_rationale, Snackbar.LENGTH_INDEFINITE).setAction(R.string.OK, new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            try {
                                // The Snackbar can be tapped after the fragment has left its
                                // Activity. requestPermissions needs an attached fragment, so it
                                // returns early, and any IllegalStateException or
                                // NullPointerException is logged to Crashlytics with a tag.
                                if (!BackupFragment.this.isAdded()) {
                                    return;
                                }
                                // Request the permission
                                BackupFragment.this.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                            } catch (IllegalStateException ex) {
                                com.crashlytics.android.Crashlytics.log("BRF_gSRWP_I");
                                com.crashlytics.android.Crashlytics.logException(ex);
                            } catch (NullPointerException ex) {
                                com.crashlytics.android.Crashlytics.log("BRF_gSRWP_N");
                                com.crashlytics.android.Crashlytics.logException(ex);
                            }
                        }
                    }
                    ).show();
                } else {
                    // With no view, only a toast is shown and no request is made. nextAction stays
                    // stored, but nothing runs until the user taps again.
                    Toast.makeText(ThisApp.getAppContext(), getString(R.string
                            .backup_storage_permission_rationale), Toast.LENGTH_LONG).show();
                }
            } else {
                // Request the permission. The result will be received in onRequestPermissionResult().
                requestPermissions(new String[] {Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, 200);
            }
        } else {
            // Permission already available, execute next action immediately
            switch (nextAction) {
                // Permission is already held, so the step runs at once with the code given, not
                // the stored field.
                case 101:
                    startBackup();
                    break;
                case 201:
                    this.checkBackupSpace();
                    break;
                case 301:
                    this.showRestorePicker();
                    break;
                case 401:
                    this.startRestore();
                    break;
                case 501:
                    this.showSelectBackupDialog();
                    break;
                case 601:
                    this.checkRestoreSpace();
                    break;
            }
        }
    }

    /**
     * This is also called from onDestroy() with cancelled=false, so no Snackbar appears there.
     * cancel(false) does not interrupt the copy; performTask checks isCancelled and running
     * between steps.
     */
    public final void cancelTask(boolean cancelled) {

        // Only a running task is cancelled. The Snackbar is shown only for a user tap, and only
        // while a view exists.
        if (BackupFragment.this.running) {
            if (cancelled) {
                if (getView()  != null) {
                    Snackbar snackbar = Snackbar.make(getView() , getString(R.string.Cancelling), Snackbar.LENGTH_SHORT);
                    snackbar.show();
                }
            }
            // cancel(false) lets performTask run to its end; AsyncTask then calls onCancelled
            // instead of onPostExecute.
            BackupFragment.this.backupTask.cancel(false);
            BackupFragment.this.backupTask = null;
            BackupFragment.this.running = false;
            // The task keeps its mode until onCancelled returns to idle.
            return;
        }

        // Reached only when no task is running, for example from onDestroy, so any pending dialog
        // step goes back to idle.
        BackupFragment.this.mode = 400;

    }

    /**
     * Restores the saved state and shows the matching screen for the current mode.
     *
     * @param savedInstanceState bundle.
     */
    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Tells the Activity the fragment is attached again. This pairs with setFinishable(true) in
        // onDetach().
        this.callbacks.setFinishable(false);

        // A fresh start goes to idle 400 with no pending action, no chosen file and no saved
        // message.
        if (savedInstanceState == null) {
            // Called for the first time.
            mode = 400;
            // Action to run once the storage permission is granted.
            nextAction = 0;
            filePath = null;
            fileName = null;
            htmlMessage = null;
            running = false;

        } else {
            // Restore the saved state from the bundle.
            nextAction = savedInstanceState.getInt("doNext");
            fileName = savedInstanceState.getString("filename");
            filePath = savedInstanceState.getString("filepath");
            htmlMessage = savedInstanceState.getString("html_msg");
            running = savedInstanceState.getBoolean("isRunning");
            mode = savedInstanceState.getInt("backupMode");

        }

        // onViewCreated runs first, so the view fields are bound before this switch. Modes 100 and
        // 900 show the progress screen again, 200, 300 and 600 run their step again through
        // runAction (which checks the permission again), 500, 700 and 800 reopen their dialogs,
        // and every other mode shows the idle screen.
        switch (this.mode) {
            case 100:
                this.backupText.setText(BackupFragment.toSpanned(getActivity().getResources()
                        .getString(R.string.html_backup2)));
                this.backupButton.setVisibility(View.GONE);
                this.restoreText.setVisibility(View.GONE);
                this.restoreButton.setVisibility(View.GONE);
                this.cancelButton.setVisibility(View.VISIBLE);
                this.progressBar.setVisibility(View.VISIBLE);
                break;
            case 200:
                runAction(201); //backup database
                break;
            case 300:
                runAction(301);
                break;
            case 500:
                this.showSelectBackupDialog();
                break;
            case 600:
                runAction(601);
                break;
            case 700:
                // fileName comes from the bundle or the retained field, so the confirmation shows
                // the same file name as before.
                this.confirmRestore(fileName);
                break;
            case 800:
                this.showRestoreMessage(htmlMessage);
                break;
            case 900:
                // Shows the in-progress restore text with the saved file name and hides the backup
                // controls, as startRestore does.
                this.restoreText.setText(BackupFragment.toSpanned(String.format(getActivity().getResources()
                        .getString(R.string.fmt_html_restore2), fileName)));
                this.backupText.setVisibility(View.GONE);
                this.backupButton.setVisibility(View.GONE);
                this.restoreButton.setVisibility(View.GONE);
                this.cancelButton.setVisibility(View.VISIBLE);
                this.progressBar.setVisibility(View.VISIBLE);
                break;
            default:
                this.backupText.setVisibility(View.VISIBLE);
                this.backupButton.setVisibility(View.VISIBLE);
                this.restoreText.setVisibility(View.VISIBLE);
                this.restoreButton.setVisibility(View.VISIBLE);
                this.cancelButton.setVisibility(View.GONE);
                this.progressBar.setVisibility(View.GONE);
        }

    }

    /**
     * Save the backup / restore state into the bundle.
     *
     * @param outState bundle.
     */
    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onActivityCreated().
        outState.putInt("backupMode", this.mode);
        outState.putInt("doNext", this.nextAction);
        outState.putString("html_msg", this.htmlMessage);
        outState.putString("filename", this.fileName);
        outState.putString("filepath", this.filePath);
        outState.putBoolean("isRunning", this.running);
    }

    @Override
    public final void onDetach() {
        super.onDetach();

        // The Activity is told the fragment is gone. EMPTY_CALLBACKS then stands in, so later task
        // callbacks reach no Activity; methods that use activity must check it for null.
        this.callbacks.setFinishable(true);
        // Clear callbacks (the Activity) to prevent leaking resources
        this.callbacks = EMPTY_CALLBACKS;
        // Clear the current activity as well
        this.activity = null;

    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public final void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public final View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment by bringing it into memory from an XML file
        return inflater.inflate(R.layout.backup, container, false);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        // Both attach overloads go through attachCallbacks, which stores the Activity and its
        // Callbacks.
        this.attachCallbacks(context);
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        // Below API 23 only this overload is called, so the callbacks are attached here too. From
        // API 23 on, onAttach(Context) handles it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Prior to API 23 onAttach(Activity) was called instead of onAttach(Context).
            this.attachCallbacks(activity);
        }
    }

    @SuppressWarnings("deprecation")
    private void attachCallbacks(Context context) {

        // Save a reference to the current activity
        this.activity = null;
        // A context that is not an Activity leaves activity null. The instanceof check below then
        // fails and throws, so the host must be an Activity that implements Callbacks.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }

        // Make sure our callbacks are actually implemented by the activity
        if (this.activity instanceof Callbacks) {
            this.callbacks = (Callbacks) this.activity;
        } else {
            throw new IllegalStateException("Activity must implement the Callbacks interface.");
        }
    }

    /**
     * FROM_HTML_MODE_LEGACY on API 24 and newer gives the same result as the one-argument fromHtml
     * used below it.
     */
    private static Spanned toSpanned(final String html) {
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            @SuppressWarnings("deprecation") final Spanned spanned = Html.fromHtml(html);

            return spanned;
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the options menu enabled, onCreateOptionsMenu gets a call and clears every item, so
        // this screen shows none.
        this.setHasOptionsMenu(true);
        // The fragment is retained from creation. After a task ends, onPostExecute or onCancelled
        // turns retention off, and startTask turns it on again for the next task.
        this.setRetainInstance(true);

    }

    @Override
    public final void onCreateOptionsMenu(
            final Menu menu,
            final MenuInflater inflater)
    {
        // Clear any inherited options
        menu.clear();
    }

    // Bind the views and set up the button handlers
    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These fields are used by the task's result handlers and by onActivityCreated, which runs
        // after this method.
        this.backupText = view.findViewById(R.id.backup_text);
        this.backupButton = view.findViewById(R.id.btn_backup);
        this.cancelButton = view.findViewById(R.id.btn_cancel);
        this.restoreButton = view.findViewById(R.id.btn_restore);
        this.progressBar = view.findViewById(R.id.progress_bar);
        this.restoreText = view.findViewById(R.id.restore_text);


        this.backupText.setText(BackupFragment.toSpanned(getActivity().getResources()
                .getString(R.string.html_backup1)));
        this.restoreText.setText(BackupFragment.toSpanned(getActivity().getResources()
                .getString(R.string.html_restore1)));
        this.backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // The backup flow goes 201 to checkBackupSpace, then 101 to startBackup, then
                // startTask(100).
                runAction(201); //check space before backup
            }
        });
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // Cancels a running task with a Snackbar; with no task running it only sets mode
                // to idle.
                cancelTask(true);
            }
        });
        this.restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // The restore flow goes 501 to the select dialog, 301 to the picker, 601 to
                // checkRestoreSpace, then to confirmRestore, then 401 to startRestore and
                // startTask(900).
                runAction(501); // Show select backup dialog
            }
        });


    }


    private void startBackup() {
        this.backupText.setText(BackupFragment.toSpanned(getActivity().getResources()
                .getString(R.string.html_backup2)));
        this.backupButton.setVisibility(View.GONE);
        this.restoreText.setVisibility(View.GONE);
        this.restoreButton.setVisibility(View.GONE);
        this.cancelButton.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.VISIBLE);
        // Logs a backup_restore analytics event whose b_or_r value B marks a backup; startRestore
        // logs R.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
        Bundle bundle = new Bundle();
        bundle.putString("b_or_r", "B");
        mFirebaseAnalytics.logEvent("backup_restore", bundle);
        // A null argument makes performTask build the dated backup path itself.
        startTask(100, null);

    }

    private void startRestore() {
        this.backupText.setVisibility(View.GONE);
        this.backupButton.setVisibility(View.GONE);
        this.restoreText.setText(BackupFragment.toSpanned(String.format(getActivity().getResources()
                .getString( R.string.fmt_html_restore2), fileName)));
        this.restoreButton.setVisibility(View.GONE);
        this.cancelButton.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.VISIBLE);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
        Bundle bundle = new Bundle();
        bundle.putString("b_or_r", "R");
        mFirebaseAnalytics.logEvent("backup_restore", bundle);
        // filePath is the absolute path stored by the picker or taken from the bundle.
        startTask(900, filePath);

    }

    private void checkBackupSpace() {

        // Mode 200 lets onActivityCreated run this check again after recreation.
        this.mode = 200;

        // lastStep gains one tag per step reached. It is logged with any ArithmeticException or
        // NullPointerException, so the log shows how far the check got.
        String lastStep = "BRF_BD1_";
        try {
            lastStep = lastStep + "a" ;
            if (activity == null) {
                return;
            }
            Context appContext;
            // The application context is taken from the attached Activity, or from getContext() when that
            // differs. If neither is available, the check ends silently.
            if (activity == getContext()) {
                lastStep = lastStep + "b1" ;
                appContext = activity.getApplicationContext();
            } else {
                lastStep = lastStep + "b2" ;
                if (getContext() != null) {
                    lastStep = lastStep + "b3" ;
                    appContext = getContext().getApplicationContext();
                    lastStep = lastStep + "b4" ;
                } else {
                    lastStep = lastStep + "b5" ;
                    appContext = null;
                }
            }
            if (appContext == null) {
                return;
            }
            lastStep = lastStep + "c" ;
            // The backup is written to the external folder, so the free space is measured there.
            File extStorageDir = Environment.getExternalStorageDirectory();
            if (extStorageDir == null) {
                return;
            }
            lastStep = lastStep + "d" ;
            long freeSpace = new File(extStorageDir.getAbsoluteFile().toString()).getUsableSpace();
            lastStep = lastStep + "e" ;
            String databasePath = StoragePaths.getDatabasePath();
            if (TextUtils.isEmpty(databasePath)) {
                return;
            }
            lastStep = lastStep + "f" ;
            long backupSize = new File(Environment.getDataDirectory(), databasePath).length();
            lastStep = lastStep + "g" ;
            // File.length returns 0 for a file that is absent. A zero size shows a toast and stops
            // here, so the division below never divides by zero.
            if (backupSize <= 0) {
                lastStep = lastStep + "j" ;
                Toast.makeText(ThisApp.getAppContext(), getString(R.string.zero_size_database),
                            Toast.LENGTH_LONG).show();
                return;
            }
            // The integer ratio must be at least 2. For example, 150 MB free for a 100 MB database
            // gives 1 and shows the warning, while 250 MB free gives 2 and proceeds.
            long spaceRatio = freeSpace / backupSize;
            lastStep = lastStep + "h" ;
            if (spaceRatio < 2) {
                lastStep = lastStep + "i" ;
                String backupSizeString = Formatter.formatShortFileSize(appContext, backupSize);
                String freeSpaceString = Formatter.formatShortFileSize(appContext, freeSpace);
                // The warning offers only Cancel, which returns to idle; the backup does not run.
                androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(activity).create();
                dialog.setTitle(getActivity().getResources().getString(R.string.WARNING));
                dialog.setMessage(BackupFragment.toSpanned(String.format(getActivity().getResources()
                        .getString(R.string.fmt_html_backup_space_warning),
                        backupSizeString, freeSpaceString)));
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.Cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mode = 400;
                            }
                        }
                );
                dialog.show();

                return;
            } else {
                // Goes through runAction so the permission is checked again before startBackup.
                runAction(101); //do backup
            }

        } catch (ArithmeticException ex) {
            lastStep = lastStep + "_A" ;
            com.crashlytics.android.Crashlytics.log(lastStep);
            com.crashlytics.android.Crashlytics.logException(ex);
        } catch (NullPointerException ex) {
            lastStep = lastStep + "_N" ;
            com.crashlytics.android.Crashlytics.log(lastStep);
            com.crashlytics.android.Crashlytics.logException(ex);
        }
    }

    private void checkRestoreSpace() {

        // Mode 600 lets onActivityCreated run this check again after recreation.
        this.mode = 600;

        String lastStep = "BRF_RD2_";
        try {
            lastStep = lastStep + "a" ;
            if (activity == null) {
                return;
            }
            Context appContext;
            if (activity == getContext()) {
                lastStep = lastStep + "b1" ;
                appContext = activity.getApplicationContext();
            } else {
                lastStep = lastStep + "b2" ;
                if (getContext() != null) {
                    lastStep = lastStep + "b3" ;
                    appContext = getContext().getApplicationContext();
                    lastStep = lastStep + "b4" ;
                } else {
                    lastStep = lastStep + "b5" ;
                    appContext = null;
                }
            }
            if (appContext == null) {
                return;
            }
            lastStep = lastStep + "c" ;
            // Free space is measured on the filesystem that holds the app's files directory.
            File intFilesDir = appContext.getFilesDir();
            if (intFilesDir == null) {
                return;
            }
            lastStep = lastStep + "d" ;
            long freeSpace = new File(intFilesDir.getAbsoluteFile().toString()).getUsableSpace();
            lastStep = lastStep + "e" ;
            // File.length gives 0 for a file that is absent. The division below then throws
            // ArithmeticException, which is logged, and no dialog or confirmation appears.
            long backupSize = new File(filePath).length();
            lastStep = lastStep + "f" ;
            // The same rule as the backup check: for example, 300 MB free for a 200 MB backup
            // gives 1 and shows the warning.
            long spaceRatio = freeSpace / backupSize;
            lastStep = lastStep + "g" ;
            if (spaceRatio < 2) {
                lastStep = lastStep + "h" ;

                String backupSizeString = Formatter.formatShortFileSize(appContext, backupSize);
                String freeSpaceString = Formatter.formatShortFileSize(appContext, freeSpace);
                androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(activity).create();
                dialog.setTitle(getActivity().getResources().getString(R.string.WARNING));
                dialog.setMessage(BackupFragment.toSpanned(String.format(getActivity().getResources().getString(R
                        .string.fmt_html_restore_space_warning), backupSizeString, freeSpaceString)));
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.Cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mode = 400;
                            }
                        }
                );
                dialog.show();

            } else {
                // Enough space leads to the confirmation dialog, which shows the chosen file name.
                confirmRestore(fileName);
            }

        } catch (ArithmeticException ex) {
            lastStep = lastStep + "_A" ;
            com.crashlytics.android.Crashlytics.log(lastStep);
            com.crashlytics.android.Crashlytics.logException(ex);
        }
    }

    /**
     * Mode 700 lets onActivityCreated() reshow this confirmation with the saved fileName after recreation.
     */
    private void confirmRestore(String filePathName) {
        this.mode = 700;
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(activity).create();
        dialog.setTitle(getActivity().getResources().getString(R.string.WARNING));
        dialog.setMessage(BackupFragment.toSpanned(String.format(getActivity().getResources().getString(R.string
                .fmt_html_restore1), filePathName)));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mode = 400;
                    }
                }
        );
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.Restore),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Goes through runAction so the permission is checked again before
                        // startRestore copies the file.
                        runAction(401); // do restore
                    }
                }
        );
        dialog.show();

    }

    private void showSelectBackupDialog() {
        // Mode 500 lets onActivityCreated reopen this dialog after recreation; Cancel returns to
        // idle.
        this.mode = 500;
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(activity).create();
        dialog.setMessage(BackupFragment.toSpanned(getActivity().getResources()
                .getString(R.string.html_restore2)));

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mode = 400;
                    }
                }
        );
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.Select_Backup),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        runAction(301); // show restore picker
                    }
                }
        );
        dialog.show();


    }


    private void showRestorePicker() {
        // Mode 300 makes onActivityCreated open the picker again after recreation. The backup text
        // and button are shown again here as well.
        this.mode = 300;
        this.backupText.setText(BackupFragment.toSpanned(getActivity().getResources()
                .getString(R.string.html_backup1)));
        this.restoreText.setText(BackupFragment.toSpanned(getActivity().getResources()
                .getString(R.string.html_restore1)));
        this.backupText.setVisibility(View.VISIBLE);
        this.backupButton.setVisibility(View.VISIBLE);
        FilePickerDialog filePickerDialog = new FilePickerDialog(activity);
        filePickerDialog.setExtensionFilter(".bak");
        filePickerDialog.listener = new FilePickerDialog.OnFileSelectedListener() {

            @Override
            public final void onFileSelected(File file) {
                // The name and path are stored in fields so they reach confirmRestore and
                // startRestore and are saved in the bundle.
                fileName = file.getAbsoluteFile().getName();
                filePath = file.getAbsolutePath();
                // Besides the .bak extension filter, the name must start with CashReceipt. For
                // example, notes.bak is refused with a toast, and mode stays 300.
                if (fileName.startsWith("CashReceipt") && fileName.endsWith(".bak")) {
                    runAction(601);
                } else {
                    Toast.makeText(ThisApp.getAppContext(),
                            getActivity().getResources().getString( R.string.restore_file_name_error),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
        filePickerDialog.dialog.show();

    }

    @Override
    public final void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissionList,
            final int[] permissionResultList)
    {
        // 200 is the request code that runAction and its Snackbar use.
        if (requestCode == 200) {

            // A single permission is requested, so exactly one granted result is required; an
            // empty result array counts as a denial.
            if (permissionResultList.length == 1 && permissionResultList[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted.
                switch (this.nextAction) {
                    case 101:
                        startBackup();
                        break;
                    case 201:
                        this.checkBackupSpace();
                        break;
                    case 301:
                        this.showRestorePicker();
                        break;
                    case 401:
                        this.startRestore();
                        break;
                    case 501:
                        this.showSelectBackupDialog();
                        break;
                    case 601:
                        this.checkRestoreSpace();
                        break;
                }
            } else {
                // A denial at step 401 puts the restore text and button back and hides the
                // progress views; every denial shows a toast.
                if (this.nextAction == 401) {
                    this.restoreText.setText(BackupFragment.toSpanned(getActivity().getResources()
                            .getString(R.string.html_restore1)));
                    this.restoreText.setVisibility(View.VISIBLE);
                    this.restoreButton.setVisibility(View.VISIBLE);
                    this.cancelButton.setVisibility(View.GONE);
                    this.progressBar.setVisibility(View.GONE);
                }
                Toast.makeText(ThisApp.getAppContext(), getString(R.string
                        .backup_storage_no_permission), Toast.LENGTH_LONG).show();
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissionList, permissionResultList);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reports this screen to analytics as backup_restore each time it resumes.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
        mFirebaseAnalytics.setCurrentScreen(this.activity, "backup_restore", null);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Cancels a running task without a Snackbar; with no task running, it sets mode to idle.
        this.cancelTask(false);
    }
}
