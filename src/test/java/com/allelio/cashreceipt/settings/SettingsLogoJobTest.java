/*
 * Checks the settings logo across three cases. A logo can be picked, fitted, stored and put on new
 * receipts. A decode that finishes after its screen is gone changes nothing. A book without a logo
 * shows the default picture and stores no logo on its receipts. Picking a logo first asks for the
 * storage permission, then starts a content picker for an image. The picked file is decoded,
 * fitted to the button and stored for the book before Save.
 */
package com.allelio.cashreceipt.settings;

import static com.allelio.cashreceipt.settings.SettingsOpenJobTest.newReceipt;
import static com.allelio.cashreceipt.settings.SettingsOpenJobTest.openSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import androidx.viewpager.widget.ViewPager;

import com.allelio.cashreceipt.AppDriver;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.activities.Main;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;
import com.allelio.cashreceipt.graphics.image.bitmap.cache.ImageCache;
import com.allelio.cashreceipt.model.Receipt;
import com.allelio.cashreceipt.model.Settings;
import com.allelio.cashreceipt.view.ReceiptView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Native graphics mode makes Robolectric decode real pixels, so the fitted bitmap has real sizes
 * to check.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsLogoJobTest {

    @Test
    public void pickedLogoIsFittedStoredAndShownOnNewReceipts() throws Exception {
        Main main = AppDriver.startMain();
        View form = openSettings(main).getView();
        ((CheckBox) form.findViewById(R.id.use_logo)).setChecked(true);
        ImageButton logo = form.findViewById(R.id.btn_logo);
        // Without the permission the tap requests it instead of opening the picker.
        logo.performClick();
        ShadowActivity activity = shadowOf(main);
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(ThisApp.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED, which lets the handler go on
        // to start the picker.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        // peek leaves the intent queued, and its request code is what receiveResult needs to
        // return the picked file.
        Intent chooser = activity.peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        assertEquals("image/*", chooser.getType());

        // A wide image: fitted into 800x200 it becomes 800x160.
        File image = new File(main.getFilesDir(), "logo.png");
        // The image is written with the JVM's ImageIO because it only needs to be a real PNG file
        // on disk.
        ImageIO.write(new BufferedImage(2000, 400, BufferedImage.TYPE_INT_RGB), "png", image);
        activity.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        AppDriver.idle();
        Bitmap shown = ((BitmapDrawable) logo.getDrawable()).getBitmap();
        // The scale is the smaller of 800/2000 = 0.4 and 200/400 = 0.5, so 2000x400 becomes
        // 800x160.
        assertEquals(800, shown.getWidth());
        assertEquals(160, shown.getHeight());
        // The logo is stored in the database as soon as it is picked, before Save is pressed.
        assertTrue(ReceiptDatabase.getInstance(main).loadLogo(0, Settings.book));
        SettingsOpenJobTest.save(main);

        Receipt receipt = newReceipt(main);
        assertEquals(800, receipt.logo.getWidth());
    }

    @Test
    public void aLogoDecodedAfterItsScreenWasCollectedUpdatesNothing() throws Exception {
        Main main = AppDriver.startMain();
        File image = new File(main.getFilesDir(), "logo.png");
        ImageIO.write(new BufferedImage(1000, 100, BufferedImage.TYPE_INT_RGB), "png", image);
        // the task's weak references once the activity, button and box have been collected
        new OptionsFragment.LogoDecodeTask(null, null, null).execute(new String[] {image.getPath()});
        AppDriver.idle();
        // The static cache stays empty when every reference the task was given is null.
        assertNull(ImageCache.cachedBitmap);
    }

    /**
     * Switching the receipts pager tab selects the book whose settings then open, and the logo
     * button's bitmap is returned.
     */
    private static Bitmap logoOfBook(Main main, int tab) {
        AppDriver.choose(main, R.id.nav_receipts);
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(tab);
        AppDriver.idle();
        return ((BitmapDrawable) ((ImageButton) openSettings(main).getView().findViewById(R.id.btn_logo)).getDrawable()).getBitmap();
    }

    @Test
    public void aBookWithoutALogoShowsNoneAndItsReceiptsStoreNone() {
        Main main = AppDriver.startMain();
        Bitmap example = logoOfBook(main, 0);
        // The first tab's book has a logo and the second tab's has none, so their buttons show
        // different bitmaps.
        assertFalse(logoOfBook(main, 1).sameAs(example));
        ((CheckBox) main.findViewById(R.id.use_logo)).setChecked(true);
        // The logo box is ticked and saved in the second book's settings while that book still has
        // no logo.
        SettingsOpenJobTest.save(main);
        AppDriver.choose(main, R.id.nav_receipts);
        ReceiptListFragment book2 = main.getCurrentReceiptsFragment();
        book2.getView().findViewById(R.id.fab).performClick();
        AppDriver.idle();
        Receipt receipt = ((ReceiptView) book2.receiptFragment.receiptView).receipt;
        // A logo id of 0 and a null bitmap mean the receipt carries no logo, even with the box
        // ticked.
        assertEquals(0, receipt.logoId);
        assertNull(receipt.logo);
        // Saving the second book left the first book's logo as it was.
        assertTrue(logoOfBook(main, 0).sameAs(example));
    }
}
