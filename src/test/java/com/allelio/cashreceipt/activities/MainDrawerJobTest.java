/*
 * Walks Main's navigation drawer and back button. Back closes an open drawer. Each drawer screen
 * appears as a tagged fragment that hides the book pager until back removes it, and back from the
 * receipts view finishes the activity. A second test recreates Main while the export screen is
 * showing and checks that returning to receipts brings back the second book's page.
 */
package com.allelio.cashreceipt.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.allelio.cashreceipt.AppDriver;
import com.allelio.cashreceipt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainDrawerJobTest {

    @Test
    public void opensEachScreenAndBackStepsOut() {
        Main main = AppDriver.startMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        View pager = main.findViewById(R.id.viewpager);
        // Opened without animation, so the drawer is open without needing frames to run.
        drawer.openDrawer(GravityCompat.START, false);
        AppDriver.idle();
        // With the drawer open, back must close it rather than leave Main.
        main.onBackPressed();
        AppDriver.idle();
        drawer.computeScroll(); // the next frame: the drawer settles closed
        AppDriver.idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        int[] items = {R.id.nav_backup, R.id.nav_export, R.id.nav_settings};
        String[] tags = {"backup", "export", "settings"};
        // For each screen, its fragment is found by tag and visible while the pager is GONE; back
        // then removes the fragment, shows the pager again and leaves Main running.
        for (int i = 0; i < items.length; i++) {
            AppDriver.choose(main, items[i]);
            assertTrue(main.getSupportFragmentManager().findFragmentByTag(tags[i]).isVisible());
            assertEquals(View.GONE, pager.getVisibility());
            main.onBackPressed();
            AppDriver.idle();
            assertNull(main.getSupportFragmentManager().findFragmentByTag(tags[i]));
            assertEquals(View.VISIBLE, pager.getVisibility());
            assertFalse(main.isFinishing());
        }
        AppDriver.choose(main, R.id.nav_export);
        // Choosing receipts from another screen removes that screen's fragment directly and sets
        // the title to the upper-cased Receipts string.
        AppDriver.choose(main, R.id.nav_receipts);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("export"));
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(main.getString(R.string.Receipts).toUpperCase(), main.getTitle().toString());

        // With no screen open and the drawer closed, back finishes Main.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void turnedOnExportTheSecondBookTabComesBack() {
        ActivityController<Main> controller = AppDriver.startMainController();
        ((ViewPager) controller.get().findViewById(R.id.viewpager)).setCurrentItem(1);
        AppDriver.idle();
        AppDriver.choose(controller.get(), R.id.nav_export);
        // recreate builds a new activity, so the selected page must survive through saved state to
        // come back as item 1.
        Main main = controller.recreate().get();
        AppDriver.idle();
        AppDriver.choose(main, R.id.nav_receipts);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
    }
}
