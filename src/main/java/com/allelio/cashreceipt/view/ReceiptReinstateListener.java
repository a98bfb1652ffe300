/*
 * Handles the dialog button that reinstates a voided receipt. It dismisses the dialog, logs an
 * "update_receipt" analytics event tagged "R", and starts a ReceiptStatusTask with status code 3
 * for the receipt id, giving the task the ReceiptView's callback. It then clears the cancelled
 * flag on the view and the voided flag on its receipt, and redraws the view. Breadcrumb letters
 * record each finished step for Crashlytics when an IllegalStateException or NullPointerException
 * is caught.
 */
package com.allelio.cashreceipt.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.allelio.cashreceipt.tasks.ReceiptStatusTask;

public final class ReceiptReinstateListener implements android.content.DialogInterface.OnClickListener {
    final ReceiptView receiptView;
    final Activity activity;
    final long receiptId;

	public ReceiptReinstateListener(final ReceiptView receiptView, final Activity activity, final long receiptId) {
		this.receiptView = receiptView;
        this.activity = activity;
        this.receiptId = receiptId;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
        // For example, "RV_CDRR_R_abcd_N" means the task was started but a null reference was hit
        // while clearing the flags.
        String dumpString = "RV_CDRR_R_";
        try {
    		dialog.dismiss();
            dumpString = dumpString + "a";
            final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
            final Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString("make", "R");
            analytics.logEvent("update_receipt", analyticsBundle);
            dumpString = dumpString + "b";
    		final ReceiptStatusTask task = new ReceiptStatusTask(receiptView.callback);
            dumpString = dumpString + "c";
            // Status code 3 goes first, then the receipt id.
            task.execute(3L, receiptId);
            dumpString = dumpString + "d";
    		// Both flags are cleared together so the view and its receipt agree, and they are
    		// cleared right after execute returns rather than after the task finishes.
    		receiptView.cancelled = false;
            dumpString = dumpString + "e";
            receiptView.receipt.voided = false;
            dumpString = dumpString + "f";
            receiptView.invalidate();
            dumpString = dumpString + "g";
        } catch (IllegalStateException e) {
            Crashlytics.log(dumpString + "_I");
            Crashlytics.logException(e);
        } catch (NullPointerException e) {
            Crashlytics.log(dumpString + "_N");
            Crashlytics.logException(e);
        }
	}
}
