/*
 * Tests the signing pad opened from settings. Asking for a preset signature is refused until one
 * has been drawn. A drawn stroke is then kept in BitmapHolder, shown on the signature button and
 * put on the next new receipt. A stroke drawn from the lower right to the upper left also adds one
 * row to the signature table. The helpers touch and sign feed synthetic touch events to the pad
 * and press its Save button.
 */
package com.allelio.cashreceipt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.allelio.cashreceipt.AppDriver;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.activities.Main;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;
import com.allelio.cashreceipt.model.BitmapHolder;
import com.allelio.cashreceipt.view.ReceiptView;
import com.allelio.cashreceipt.view.SignatureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SetupSignatureJobTest {

    private static void touch(SignatureView pad, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and meta state is 0. Each call is one event, so a
        // stroke needs a down, moves and an up, in that order.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Opens the signing pad from settings, draws one stroke through three points and saves it. */
    private static void sign(Main main, float x0, float y0, float x1, float y1, float x2, float y2) {
        main.findViewById(R.id.signature).performClick();
        AppDriver.idle();
        // The pad's fragment view: the pad above its Clear and Save buttons.
        ViewGroup signing = (ViewGroup) ((ViewGroup) main.findViewById(R.id.signing_pad)).getChildAt(0);
        SignatureView pad = (SignatureView) signing.getChildAt(0);
        // Laid out by now; drawn once as the screen would, which sets the pad's bounds.
        pad.draw(new Canvas(Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888)));
        touch(pad, MotionEvent.ACTION_DOWN, x0, y0);
        touch(pad, MotionEvent.ACTION_MOVE, x1, y1);
        touch(pad, MotionEvent.ACTION_UP, x2, y2);
        ((ViewGroup) signing.getChildAt(1)).getChildAt(1).performClick();
        AppDriver.idle();
    }

    @Test
    public void drawnSignatureIsStoredShownAndPutOnNewReceipts() {
        Main main = AppDriver.startMain();
        AppDriver.choose(main, R.id.nav_settings);
        ((CheckBox) main.findViewById(R.id.sign_receipts)).setChecked(true);
        ((CheckBox) main.findViewById(R.id.preset_signature)).setChecked(true);

        // None stored yet: refused with its message, and the box is unchecked.
        AppDriver.tapToolbar(main, R.id.m_save);
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.no_preset_signature),
                ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertFalse(((CheckBox) main.findViewById(R.id.preset_signature)).isChecked());

        ((CheckBox) main.findViewById(R.id.preset_signature)).setChecked(true);
        // The box is checked again after the refusal cleared it. The stroke runs from (40,40)
        // through (120,90) to (200,60).
        sign(main, 40, 40, 120, 90, 200, 60);

        // Signing leaves the drawn bitmap in BitmapHolder.bitmap, and the button must show that
        // very object.
        Bitmap signature = BitmapHolder.bitmap;
        assertNotNull(signature);
        ImageButton button = main.findViewById(R.id.signature);
        assertSame(signature, ((BitmapDrawable) button.getDrawable()).getBitmap());
        // Saves again, now with a drawn signature available to preset.
        AppDriver.tapToolbar(main, R.id.m_save);

        AppDriver.choose(main, R.id.nav_receipts);
        // The floating action button starts a new receipt, and its view should carry the preset
        // signature.
        main.findViewById(R.id.fab).performClick();
        AppDriver.idle();
        ReceiptView receipt = (ReceiptView) main.getCurrentReceiptsFragment().receiptFragment.receiptView;
        assertNotNull(receipt.receipt.signature);
    }

    @Test
    public void aSignatureDrawnRightToLeftIsStored() {
        Main main = AppDriver.startMain();
        SQLiteDatabase db = ReceiptDatabase.getInstance(main).getReadableDatabase();
        // The test counts rows before and after, so rows already in the table don't affect the
        // result.
        long before = DatabaseUtils.queryNumEntries(db, "signature");
        AppDriver.choose(main, R.id.nav_settings);
        ((CheckBox) main.findViewById(R.id.sign_receipts)).setChecked(true);
        // One stroke from the lower right to the upper left.
        sign(main, 200, 90, 120, 60, 40, 40);
        assertEquals(before + 1, DatabaseUtils.queryNumEntries(db, "signature"));
    }
}
