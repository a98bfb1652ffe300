/*
 * Handles the Cancel button of the delete dialog that ReceiptFragment builds for a ReceiptView2
 * receipt. It closes the dialog, logs an "update_receipt" analytics event with make "C", and
 * starts a ReceiptStatusTask on the fragment's receiptPage with 1 and the receipt id. It then
 * flags the view as cancelled and redraws it. IllegalStateException and NullPointerException are
 * caught and sent to Crashlytics with a trace of the steps reached.
 */
package com.allelio.cashreceipt.settings;

import android.content.DialogInterface;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.allelio.cashreceipt.tasks.ReceiptStatusTask;

final class CancelReceiptListener implements DialogInterface.OnClickListener {

    final ReceiptFragment fragment;

    final long receiptId;

    CancelReceiptListener(ReceiptFragment r, final long id) {
        this.fragment = r;
        this.receiptId = id;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Each finished step appends one letter, so the log shows where it stopped; for example, a
        // null activity at the analytics step logs "RF_CDRR_C_a_N".
        String info = "RF_CDRR_C_";
        try {
            dialogInterface.dismiss();
            info += "a";
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this.fragment.getActivity().getApplicationContext());
            Bundle bundle = new Bundle();
            bundle.putString("make", "C");
            firebaseAnalytics.logEvent("update_receipt", bundle);
            info += "b";
            ReceiptStatusTask rsTask = new ReceiptStatusTask(fragment.receiptPage);
            info += "c";
            rsTask.execute(1L, receiptId);
            info += "d";
            if (fragment.receiptView instanceof com.allelio.cashreceipt.view.ReceiptView2) {
                ((com.allelio.cashreceipt.view.ReceiptView2) fragment.receiptView).setIsCancelled(true);
            }
            info += "e";
            fragment.receiptView.invalidate();
            info += "f";
        } catch (IllegalStateException e) {
            Crashlytics.log(info + "_I");
            Crashlytics.logException(e);
        } catch (NullPointerException e) {
            Crashlytics.log(info + "_N");
            Crashlytics.logException(e);
        }
    }

}
