package com.allelio.cashreceipt.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.allelio.cashreceipt.AppDriver;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.ads.AdRecord;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;
import com.allelio.cashreceipt.model.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoadAdsJobTest {
    @Test
    public void savedReceiptMakesLoadAskForAnAdThenNoFillOpensMain() {
        Main main = AppDriver.startMain();
        ReceiptDatabase db = ReceiptDatabase.getInstance(main);
        int pending = db.getAdTimes().pendingCount;
        main.findViewById(R.id.fab).performClick();
        AppDriver.idle();
        ((EditText) main.findViewById(R.id.c_receipt_amount)).setText("12.50");
        AppDriver.tapToolbar(main, R.id.m_save);
        AppDriver.idleUntil(() -> main.findViewById(R.id.busy).getVisibility() != View.VISIBLE);
        assertEquals(pending + 1, db.getAdTimes().pendingCount);
        assertEquals(1, db.getAdCounts(1).requestCount);

        // the next start, consent given: the version tap turns on the ad-debug mode
        Settings.consent = true;
        db.saveSettings(db.findNextBook(0));
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background); // the tap comes while Load is busy
        Load load = Robolectric.buildActivity(Load.class).setup().get();
        load.findViewById(R.id.version).performClick();
        assertEquals(View.GONE, load.findViewById(R.id.icon).getVisibility());
        background.runAll();
        AppDriver.idleUntil(load::isFinishing);
        Intent next = shadowOf(load).getNextStartedActivity();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("onAdFailedToLoad (No fill)"));
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("debugAds", false));
        assertEquals(1, db.getAdCounts(2).requestCount);
        assertEquals(1, db.getAdTimes().slot);
    }

    @Test
    public void turnedDuringTheDelayLoadOpensMainOnce() {
        AppDriver.reset();
        ReceiptDatabase db = ReceiptDatabase.getInstance(ThisApp.getInstance());
        db.loadSettings(1);
        Settings.consent = true; // consent given, no ad pending: Main after five seconds
        db.saveSettings(1);
        AdRecord times = db.getAdTimes();
        times.pendingCount = 0;
        db.saveAdTimes(times);
        ActivityController<Load> controller = Robolectric.buildActivity(Load.class).setup();
        AppDriver.idle();
        controller.recreate();
        AppDriver.idleUntil(controller.get()::isFinishing);
        AppDriver.idle();
        int mains = 0;
        while (shadowOf(ThisApp.getInstance()).getNextStartedActivity() != null) {
            mains++;
        }
        assertEquals(1, mains);
    }

    @Test
    public void appealComesBackAloneAfterThePauseAndResume() {
        ActivityController<Main> controller = AppDriver.startMainController();
        Main main = controller.get();
        ReceiptDatabase db = ReceiptDatabase.getInstance(main);
        AdRecord times = db.getAdTimes();
        times.pendingCount = 1;
        db.saveAdTimes(times);
        ShadowSystemClock.advanceBy(Duration.ofDays(22));
        AppDriver.choose(main, R.id.nav_receipts);
        controller.pause().resume(); // the screen turned off and on
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    }

    @Test
    public void appealOnlyWhenPendingAndTheLastAdIsOver21DaysOld() {
        Main main = AppDriver.startMain();
        ReceiptDatabase db = ReceiptDatabase.getInstance(main);
        Dialog none = ShadowDialog.getLatestDialog();
        AdRecord times = db.getAdTimes();
        times.lastShownTime = SystemClock.elapsedRealtime(); // as a shown ad stamps it
        times.pendingCount = 1;
        db.saveAdTimes(times);
        AppDriver.choose(main, R.id.nav_receipts);
        assertSame(none, ShadowDialog.getLatestDialog());

        ShadowSystemClock.advanceBy(Duration.ofDays(22));
        times.pendingCount = 0;
        db.saveAdTimes(times);
        AppDriver.choose(main, R.id.nav_receipts);
        assertSame(none, ShadowDialog.getLatestDialog());

        times.pendingCount = 1;
        db.saveAdTimes(times);
        AppDriver.choose(main, R.id.nav_receipts);
        Dialog appeal = ShadowDialog.getLatestDialog();
        assertNotSame(none, appeal);
        assertEquals(main.getString(R.string.ad_appeal_title),
                ((TextView) appeal.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }
}
