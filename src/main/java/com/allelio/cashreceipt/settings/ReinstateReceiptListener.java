/*
 * Handles the Reinstate button of ReceiptFragment's dialog for a voided ReceiptView2 receipt. It
 * closes the dialog, logs an "update_receipt" analytics event with make "R", and starts a
 * ReceiptStatusTask on the fragment's receiptPage with 3 and the receipt id. It then clears the
 * view's cancelled flag and redraws it. IllegalStateException and NullPointerException are caught
 * and sent to Crashlytics with a trace of the steps reached.
 */
package com.allelio.cashreceipt.settings;

import android.content.DialogInterface;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.allelio.cashreceipt.tasks.ReceiptStatusTask;

final class ReinstateReceiptListener implements DialogInterface.OnClickListener {

    final ReceiptFragment fragment;

    final long receiptId;

    ReinstateReceiptListener(ReceiptFragment r, final long id) {
        fragment = r;
        receiptId = id;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Each finished step appends one letter; for example, a null receiptView passes the type
        // check and then fails at invalidate, logging "RF_CDRR_R_abcde_N".
        String info = "RF_CDRR_R_";
        try {
            dialogInterface.dismiss();
            info += "a";
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this.fragment.getActivity().getApplicationContext());
            Bundle bundle = new Bundle();
            bundle.putString("make", "R");
            firebaseAnalytics.logEvent("update_receipt", bundle);
            info += "b";
            ReceiptStatusTask rsTask = new ReceiptStatusTask(fragment.receiptPage);
            info += "c";
            rsTask.execute(3L, receiptId);
            info += "d";
            if (fragment.receiptView instanceof com.allelio.cashreceipt.view.ReceiptView2) {
                ((com.allelio.cashreceipt.view.ReceiptView2) fragment.receiptView).setIsCancelled(false);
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
