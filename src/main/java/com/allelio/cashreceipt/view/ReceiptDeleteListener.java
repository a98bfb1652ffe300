/*
 * Handles the dialog button that sends status code 2 for one receipt. It dismisses the dialog,
 * logs an "update_receipt" analytics event tagged "D", and starts a ReceiptStatusTask for the
 * receipt id with the ReceiptView's callback. Unlike the cancel and reinstate handlers, it changes
 * no flags on the view and does not redraw it. Breadcrumb letters a to d record progress for
 * Crashlytics when an IllegalStateException or NullPointerException is caught.
 */
package com.allelio.cashreceipt.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.allelio.cashreceipt.tasks.ReceiptStatusTask;

public final class ReceiptDeleteListener implements android.content.DialogInterface.OnClickListener {
    final ReceiptView receiptView;
    final Activity activity;
    final long receiptId;

	public ReceiptDeleteListener(final ReceiptView receiptView, final Activity activity, final long receiptId) {
		this.receiptView = receiptView;
        this.activity = activity;
        this.receiptId = receiptId;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
        // For example, a logged "RV_CDRR_D_a_I" means the analytics step failed with an
        // IllegalStateException.
        String dumpString = "RV_CDRR_D_";
        try {
    		dialog.dismiss();
            dumpString = dumpString + "a";
            final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
            final Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString("make", "D");
            analytics.logEvent("update_receipt", analyticsBundle);
            dumpString = dumpString + "b";
    		final ReceiptStatusTask task = new ReceiptStatusTask(receiptView.callback);
            dumpString = dumpString + "c";
        	// Code 2 goes first, then the receipt id, and no view state is touched after the call.
        	task.execute(2L, receiptId);
            dumpString = dumpString + "d";
        } catch (IllegalStateException e) {
            Crashlytics.log(dumpString + "_I");
            Crashlytics.logException(e);
        } catch (NullPointerException e) {
            Crashlytics.log(dumpString + "_N");
            Crashlytics.logException(e);
        }
    }
}
