/*
 * Drives the Load activity under Robolectric to check what it does before it shows the consent
 * dialog. It refuses to start when storage is short or the database file carries a newer schema.
 * It restores a missing currency row, and it still reaches the consent after being recreated while
 * its background work is held back. It also reports the Splash screen's findings in the analytics
 * "app" event, but only once consent is accepted. The freshInstall step resets the app before each
 * test, and restoreDataDirectory puts Environment's saved data path back so a swapped path cannot
 * leak into later tests.
 */
package com.allelio.cashreceipt.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import com.allelio.cashreceipt.AppDriver;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;
import com.allelio.cashreceipt.model.StoragePaths;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoadChecksJobTest {
    /** Keeps the "app" event that the app logs. */
    @Implements(FirebaseAnalytics.class)
    public static class ShadowAnalytics {
        /**
         * Static, so the test can read what the activity logged through its own FirebaseAnalytics
         * instance; the test clears it first so no earlier value can satisfy the checks.
         */
        static Bundle appEvent;

        @Implementation
        protected void logEvent(String name, Bundle params) {
            // Only an event named "app" is kept; other events are ignored, and a later "app" event
            // replaces an earlier one.
            if (name.equals("app")) appEvent = params;
        }
    }

    /** Load shows the consent once its background checks are done. */
    private static void waitForConsent() {
        // Any dialog ends the wait, so this relies on the consent being the first dialog Load
        // shows.
        AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
    }

    private final Object hostData = ReflectionHelpers.getStaticField(Environment.class, "DIR_ANDROID_DATA");

    @Before
    public void freshInstall() {
        AppDriver.reset();
    }

    @After
    public void restoreDataDirectory() {
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", hostData);
    }

    @Test
    public void tooLittleSpaceOrANewerDatabaseStopsTheLoad() throws Exception {
        ThisApp app = ThisApp.getInstance();
        // Load looks for the database under <data>/data/<package>, as on a device: link it to the app's folder
        File data = new File(Files.createTempDirectory("host").toFile(), "data");
        File link = new File(data, "data/" + app.getPackageName());
        link.getParentFile().mkdirs();
        // A symbolic link rather than a copy means the file Load finds under the fake data root is
        // the same file the app's database helper uses.
        Files.createSymbolicLink(link.toPath(), app.getDataDir().toPath());
        // Environment.getDataDirectory returns this field, so from here on it points at the
        // temporary host folder.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", data);
        File file = new File(Environment.getDataDirectory(), StoragePaths.getDatabasePath());
        file.getParentFile().mkdirs();
        // The file stands where Load looks for the database, so its size is what the space check
        // measures.
        try (RandomAccessFile big = new RandomAccessFile(file, "rw")) {
            big.setLength(app.getFilesDir().getUsableSpace()); // sparse: the copy would need twice that
        }
        Robolectric.buildActivity(Load.class).setup();
        assertEquals(app.getString(R.string.insufficient_space), ShadowToast.getTextOfLatestToast());

        // Replacing the oversized file with a small, real SQLite file stamped version 18 gets past
        // the space check and reaches the version check.
        file.delete();
        SQLiteDatabase newer = SQLiteDatabase.openOrCreateDatabase(file, null);
        newer.setVersion(18);
        newer.close();
        Load load = Robolectric.buildActivity(Load.class).setup().get();
        // The message is formatted with the file's version, 18, and 17 as its second argument;
        // Load must also be finishing rather than open a database it would have to downgrade.
        assertEquals(app.getString(R.string.fmt_downgrade_db, 18, 17), ShadowToast.getTextOfLatestToast());
        assertTrue(load.isFinishing());
    }

    @Test
    public void currenciesWithoutRmAreRebuilt() {
        // Opening through ReceiptDatabase creates the seeded currencies table, so all holds the
        // full count before one row is removed.
        SQLiteDatabase db = ReceiptDatabase.getInstance(ThisApp.getInstance()).getWritableDatabase();
        long all = DatabaseUtils.queryNumEntries(db, "currencies");
        // With the RM row gone, Load must rebuild the table so the count is back to all with
        // exactly one RM row, not a duplicate.
        db.delete("currencies", "symbol = ?", new String[]{"RM"});
        Robolectric.buildActivity(Load.class).setup();
        // The consent appears only after the background checks, so waiting for it means the
        // rebuild has finished before counting.
        waitForConsent();
        assertEquals(all, DatabaseUtils.queryNumEntries(db, "currencies"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "currencies", "symbol = ?", new String[]{"RM"}));
    }

    @Test
    public void rotatedWhileLoadingStillReachesTheConsent() {
        // PausedExecutorService holds AsyncTask work until runAll, so the recreate below happens
        // while Load's task is still pending.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background); // the turn comes while Load is busy
        ActivityController<Load> controller = Robolectric.buildActivity(Load.class).setup();
        // The first instance is destroyed and a new one is created before the task runs; the
        // task's result must still reach a live Load.
        controller.recreate();
        background.runAll();
        waitForConsent();
        assertNotNull(ShadowDialog.getLatestDialog());
        // The recreated instance must stay open, so a rotation mid-load does not end the app
        // start.
        assertFalse(controller.get().isFinishing());
    }

    @Test
    @Config(shadows = ShadowAnalytics.class)
    public void splashFindingsGoIntoTheAppEventAfterConsent() {
        ShadowAnalytics.appEvent = null;
        // An emulator-style fingerprint and the debuggable flag give Splash findings to report.
        ShadowBuild.setFingerprint("generic/sdk/x86");
        ThisApp.getInstance().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Robolectric.buildActivity(Splash.class).setup();
        // Load is built from the exact intent Splash started, so whatever Splash put into it
        // reaches Load.
        Robolectric.buildActivity(Load.class, shadowOf(ThisApp.getInstance()).getNextStartedActivity()).setup();
        waitForConsent();
        // Nothing is logged while the consent is still unanswered.
        assertNull(ShadowAnalytics.appEvent);

        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        // The boxes are ticked before pressing accept, because StartTest shows the positive button
        // stays disabled until then.
        AppDriver.tickConsent(consent);
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        Bundle event = ShadowAnalytics.appEvent;
        // Each field of the logged event reflects this test's setup: no installer in the test
        // environment, the debuggable flag, and the fingerprint chosen above.
        assertEquals("NOK2", event.getString("signature"));
        assertEquals("unknown", event.getString("installer"));
        assertEquals("on", event.getString("debug"));
        assertEquals("|generic1|", event.getString("emulator"));
    }
}
