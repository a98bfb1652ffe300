/*
 * Checks that the Share and Send toolbar items start the expected intents for an open receipt. A
 * mail activity that accepts sends and choosers is registered with the package manager, and then
 * the first receipt is opened and both items are tapped in order. Each started intent is taken off
 * the application's queue in turn, so the second read sees only what Send started.
 */
package com.allelio.cashreceipt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.allelio.cashreceipt.AppDriver;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.activities.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiptsShareJobTest {

    @Test
    public void sharesAJpegFileAndSmsText() throws Exception {
        Main main = AppDriver.startMain();
        shadowOf(ThisApp.getInstance()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // an app that takes shared files and text, as a phone has
        ShadowPackageManager apps = shadowOf(main.getPackageManager());
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
        apps.addActivityIfNotPresent(mail);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "*/*");
        send.addCategory(Intent.CATEGORY_DEFAULT);
        apps.addIntentFilterForActivity(mail, send);
        // The chooser action is matched too, because the Send tap goes through a chooser.
        IntentFilter chooser = new IntentFilter(Intent.ACTION_CHOOSER);
        chooser.addCategory(Intent.CATEGORY_DEFAULT);
        apps.addIntentFilterForActivity(mail, chooser);
        // Share and Send act on the shown receipt, so row 0 of the current book is opened first.
        ReceiptsStatusJobTest.open(main, 0);

        AppDriver.tapToolbar(main, R.id.m_share);
        AppDriver.idle();
        // Reading this intent removes it from the queue, so the Send check below gets its own
        // intent and not this one.
        Intent sent = shadowOf(ThisApp.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/jpeg", sent.getType());
        Uri file = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture goes out as a content URI under the app's provider authority, not as a plain
        // file path, and it keeps its .jpg name.
        assertEquals("com.allelio.cashreceipt.provider", file.getAuthority());
        assertTrue(file.getPath().endsWith(".jpg"));
        // (a PDF can't be written here: Robolectric has no PdfDocument)

        AppDriver.tapToolbar(main, R.id.m_send);
        // Send starts a chooser, and the SMS intent it offers rides in the chooser's EXTRA_INTENT,
        // so type and text are read from that inner intent.
        Intent sms = shadowOf(ThisApp.getInstance()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", sms.getType());
        String text = sms.getStringExtra(Intent.EXTRA_TEXT);
        // The text must be non-empty and at most 140 characters long.
        assertTrue(text.length() > 0 && text.length() <= 140);
    }
}
