package com.allelio.cashreceipt.settings;

import android.content.DialogInterface;

/**
 * Dialog button that only closes the dialog; the fragment reference is kept but not used.
 */
final class DismissListener implements DialogInterface.OnClickListener {

    final ReceiptFragment fragment;

    DismissListener(ReceiptFragment r) {
        this.fragment = r;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

}
