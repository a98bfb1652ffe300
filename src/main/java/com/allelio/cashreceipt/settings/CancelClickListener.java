/*
 * Dismisses its dialog and nothing more; it serves as the Cancel button of the backup-finished
 * dialog, and the backup file stays on storage.
 */
package com.allelio.cashreceipt.settings;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    final BackupFragment fragment;

    CancelClickListener(BackupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();

    }
}
