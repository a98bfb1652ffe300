package com.allelio.cashreceipt.settings;

import android.content.DialogInterface;

/**
 * Cancel button for the share dialog; it only closes the dialog.
 */
final class DismissListener implements DialogInterface.OnClickListener
{
    final ExportFragment fragment;

    DismissListener(ExportFragment paramExportFragment)
    {
        this.fragment = paramExportFragment;
    }

    public final void onClick(DialogInterface paramDialogInterface, int paramInt)
    {
        paramDialogInterface.dismiss();
    }
}
