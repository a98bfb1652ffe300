package com.allelio.cashreceipt.settings;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

/**
 * Cancel button for the share dialog and Leave button for the receipt dialog; it only closes
 * the dialog. The fragment reference is kept but not used.
 */
final class DismissListener implements DialogInterface.OnClickListener
{
    final Fragment fragment;

    DismissListener(ExportFragment exportFragment)
    {
        this.fragment = exportFragment;
    }

    DismissListener(ReceiptFragment r) {
        this.fragment = r;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
