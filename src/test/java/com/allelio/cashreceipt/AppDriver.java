package com.allelio.cashreceipt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.allelio.cashreceipt.activities.Main;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;
import com.allelio.cashreceipt.settings.SampleDataFragment;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Drives the app in tests as its host would. */
public final class AppDriver {
    /**
     * Robolectric gives each test a new application and files, but the classes' statics stay: the
     * database singleton must not keep the last test's database, nor FileProvider the last folders.
     */
    public static void reset() {
        if (ReceiptDatabase.instance != null) {
            ReceiptDatabase.instance.close();
            ReceiptDatabase.instance = null;
        }
        forgetFileProviderRoots();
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
        return startMainController().get();
    }

    /** As startMain, giving the controller, for tests that pause or recreate Main. */
    public static ActivityController<Main> startMainController() {
        reset();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        awaitExampleData(controller.get());
        return controller;
    }

    /** Idles until the example-data task that Main starts on an empty database has finished. */
    public static void awaitExampleData(Main main) {
        idleUntil(() -> {
            Fragment startup = main.getSupportFragmentManager().findFragmentByTag("startup");
            return !(startup instanceof SampleDataFragment) || !((SampleDataFragment) startup).running;
        });
        idle();
    }

    /** Chooses a drawer item, as a tap in the drawer does. */
    public static void choose(Main main, int itemId) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(itemId));
        idle();
    }

    /** Taps a toolbar item, so that a click listener set on the item itself runs too. */
    public static void tapToolbar(Main main, int itemId) {
        ((Toolbar) main.findViewById(R.id.toolbar_top)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** FileProvider caches each authority's folders in a static, but every test gets new folders. */
    public static void forgetFileProviderRoots() {
        org.robolectric.util.ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(
                androidx.core.content.FileProvider.class, "sCache").clear();
    }

    /** Installs an app that takes ACTION_SEND of any type, so that share intents start. */
    public static void installShareTarget() {
        android.content.ComponentName sharer = new android.content.ComponentName("share.app", "share.app.Send");
        shadowOf(ThisApp.getInstance().getPackageManager()).addActivityIfNotPresent(sharer);
        android.content.IntentFilter filter = android.content.IntentFilter.create(android.content.Intent.ACTION_SEND, "*/*");
        filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        shadowOf(ThisApp.getInstance().getPackageManager()).addIntentFilterForActivity(sharer, filter);
    }

    /** Idles until done holds (background tasks and timers run in real time), at most 40 rounds. */
    public static void idleUntil(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
            idle();
        }
    }

    /** Scrolls the consent text to its end and ticks its three boxes. */
    public static void tickConsent(androidx.appcompat.app.AlertDialog consent) {
        androidx.core.widget.NestedScrollView scroll = consent.findViewById(R.id.scrollview);
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        idle();
        consent.findViewById(R.id.admob).performClick();
        consent.findViewById(R.id.crashes).performClick();
        consent.findViewById(R.id.usage).performClick();
    }
}
