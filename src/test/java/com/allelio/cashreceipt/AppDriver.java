package com.allelio.cashreceipt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.allelio.cashreceipt.activities.Main;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;

import org.robolectric.Robolectric;

import java.time.Duration;

/** Drives the app in tests as its host would. */
public final class AppDriver {
    /**
     * Robolectric gives each test a new application and files, but the classes' statics stay: the
     * database singleton must not keep the last test's database.
     */
    public static void reset() {
        if (ReceiptDatabase.instance != null) {
            ReceiptDatabase.instance.close();
            ReceiptDatabase.instance = null;
        }
    }

    /** Lets background tasks finish and runs what they post to the main looper, delays included. */
    public static void idle() {
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Starts Main on a fresh install and waits until its example data is in place. */
    public static Main startMain() {
        reset();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        for (int i = 0; i < 50 && main.findViewById(R.id.busy).getVisibility() == View.VISIBLE; i++) {
            idle();
        }
        idle();
        return main;
    }
}
