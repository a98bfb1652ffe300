/*
 * Handles the Delete button of ReceiptFragment's dialog for a ReceiptView2 receipt. It dismisses
 * the dialog, logs an "update_receipt" analytics event with make "D", and starts a
 * ReceiptStatusTask on the fragment's receiptPage with 2 and the receipt id. Unlike the cancel and
 * reinstate listeners, it leaves the receipt view untouched.
 */
package com.allelio.cashreceipt.settings;

import android.content.DialogInterface;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.allelio.cashreceipt.tasks.ReceiptStatusTask;

final class DeleteReceiptListener implements DialogInterface.OnClickListener {

    final ReceiptFragment fragment;

    final long receiptId;

    DeleteReceiptListener(ReceiptFragment r, final long id) {
        this.fragment = r;
        this.receiptId = id;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Letters appended after each step mark progress; an IllegalStateException raised after
        // dismissal but before the task starts is logged as "RF_CDRR_D_a_I".
        String info = "RF_CDRR_D_";
        try {
            dialogInterface.dismiss();
            info += "a";
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this.fragment.getActivity().getApplicationContext());
            Bundle bundle = new Bundle();
            bundle.putString("make", "D");
            firebaseAnalytics.logEvent("update_receipt", bundle);
            info += "b";
            ReceiptStatusTask rsTask = new ReceiptStatusTask(fragment.receiptPage);
            info += "c";
            rsTask.execute(2L, receiptId);
            info += "d";
        } catch (IllegalStateException e) {
            Crashlytics.log(info + "_I");
            Crashlytics.logException(e);
        } catch (NullPointerException e) {
            Crashlytics.log(info + "_N");
            Crashlytics.logException(e);
        }
    }

}
