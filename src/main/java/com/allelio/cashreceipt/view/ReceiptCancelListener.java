/*
 * Handles the dialog button that voids one receipt. It dismisses the dialog, logs an
 * "update_receipt" analytics event tagged "C", and starts a ReceiptStatusTask with status code 1
 * for the receipt id, giving the task the owning ReceiptView's callback. It then marks both the
 * view and its receipt as voided and redraws the view. A breadcrumb string gains one letter per
 * finished step, so a logged crash shows how far the handler got.
 */
package com.allelio.cashreceipt.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.allelio.cashreceipt.tasks.ReceiptStatusTask;

public final class ReceiptCancelListener implements DialogInterface.OnClickListener {
    final ReceiptView receiptView;
    final Activity activity;
    final long receiptId;

    public ReceiptCancelListener(final ReceiptView receiptView, 
                                 final Activity activity, final long receiptId) {
        this.receiptView = receiptView;
        this.activity = activity;
        this.receiptId = receiptId;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Each finished step appends a letter, and a caught exception adds "_I" or "_N" before
        // Crashlytics logs it; for example "RV_CDRR_C_ab_N" means the failure came after the
        // analytics event but before the task was built.
        String dumpString = "RV_CDRR_C_";
        try {
    		dialog.dismiss();
            dumpString = dumpString + "a";
            final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
            final Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString("make", "C");
            analytics.logEvent("update_receipt", analyticsBundle);
            dumpString = dumpString + "b";
    		final ReceiptStatusTask task = new ReceiptStatusTask(receiptView.callback);
            dumpString = dumpString + "c";
        	// Status code 1 goes first, then the receipt id.
        	task.execute(1L, receiptId);
            dumpString = dumpString + "d";
    		// The view flag and the receipt's voided flag are set as soon as execute returns,
    		// without waiting for the task, and invalidate then redraws the view with the new
    		// state.
    		receiptView.cancelled = true;
            dumpString = dumpString + "e";
            receiptView.receipt.voided = true;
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
