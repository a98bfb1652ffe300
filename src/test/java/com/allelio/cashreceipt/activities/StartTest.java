/*
 * Runs a fresh install from start to finish. Splash starts Load, and Load shows the consent
 * dialog, whose accept button stays disabled until the boxes are ticked. Accepting starts Main,
 * which then shows the example books and receipts. Each next activity is built from the intent the
 * previous one started, and work that runs off the main looper is waited for with real sleeps
 * between looper idles.
 */
package com.allelio.cashreceipt.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.allelio.cashreceipt.AppDriver;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void freshInstall() {
        AppDriver.reset();
    }

    /**
     * Up to 100 rounds, each a 50 ms real sleep plus 100 ms of looper time, which comes to about 5
     * seconds of wall time; returns null if nothing was started, and the caller's class-name check
     * then fails.
     */
    private static Intent idleUntilStarted(Activity activity) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(ThisApp.getInstance()).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void freshInstallAcceptsConsentAndShowsTheExampleReceipts() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent toLoad = shadowOf(ThisApp.getInstance()).getNextStartedActivity();
        assertEquals(Load.class.getName(), toLoad.getComponent().getClassName());
        Load load = Robolectric.buildActivity(Load.class, toLoad).setup().get();
        // Up to 50 rounds of 50 ms, because the dialog appears only after checks that run off the
        // main looper have finished.
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(consent);
        Button accept = consent.getButton(DialogInterface.BUTTON_POSITIVE);
        // Accept starts disabled, and the test confirms that ticking is what enables it.
        assertFalse(accept.isEnabled());

        AppDriver.tickConsent(consent);
        assertTrue(accept.isEnabled());
        accept.performClick();

        Intent toMain = idleUntilStarted(load);
        assertEquals(Main.class.getName(), toMain.getComponent().getClassName());
        Main main = Robolectric.buildActivity(Main.class, toMain).setup().get();
        // Waits for the example-data task before counting tabs and list rows.
        AppDriver.awaitExampleData(main);
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertTrue(tabs.getTabCount() > 0);
        RecyclerView list = main.findViewById(R.id.list);
        assertTrue(list.getAdapter().getItemCount() > 0);
    }
}
