package com.allelio.cashreceipt.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.allelio.cashreceipt.AppDriver;
import com.allelio.cashreceipt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppShareJobTest {
    @Test
    public void shareSendsTheStoreLink() {
        Main main = AppDriver.startMain();
        AppDriver.installShareTarget();
        AppDriver.choose(main, R.id.nav_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(main.getString(R.string.fmt_play_store_link, main.getString(R.string.store_url),
                main.getString(R.string.app_name)), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
