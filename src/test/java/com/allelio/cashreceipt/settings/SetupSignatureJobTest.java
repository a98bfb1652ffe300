package com.allelio.cashreceipt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.DialogInterface;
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
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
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
        main.findViewById(R.id.signature).performClick();
        AppDriver.idle();
        // The pad's fragment view: the pad above its Clear and Save buttons.
        ViewGroup signing = (ViewGroup) ((ViewGroup) main.findViewById(R.id.signing_pad)).getChildAt(0);
        SignatureView pad = (SignatureView) signing.getChildAt(0);
        // Laid out by now; drawn once as the screen would, which sets the pad's bounds.
        pad.draw(new Canvas(Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888)));
        touch(pad, MotionEvent.ACTION_DOWN, 40, 40);
        touch(pad, MotionEvent.ACTION_MOVE, 120, 90);
        touch(pad, MotionEvent.ACTION_UP, 200, 60);
        ((ViewGroup) signing.getChildAt(1)).getChildAt(1).performClick();
        AppDriver.idle();

        Bitmap signature = BitmapHolder.bitmap;
        assertNotNull(signature);
        ImageButton button = main.findViewById(R.id.signature);
        assertSame(signature, ((BitmapDrawable) button.getDrawable()).getBitmap());
        AppDriver.tapToolbar(main, R.id.m_save);

        AppDriver.choose(main, R.id.nav_receipts);
        main.findViewById(R.id.fab).performClick();
        AppDriver.idle();
        ReceiptView receipt = (ReceiptView) main.getCurrentReceiptsFragment().receiptFragment.receiptView;
        assertNotNull(receipt.receipt.signature);
    }
}
