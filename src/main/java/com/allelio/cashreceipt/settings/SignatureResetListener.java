/*
 * Handles OK on the missing preset signature dialog from OptionsFragment.validate: it closes the
 * dialog and unchecks the fragment's presetSignature box.
 */
package com.allelio.cashreceipt.settings;

import android.content.DialogInterface;

final class SignatureResetListener implements DialogInterface.OnClickListener {
    final OptionsFragment fragment;

    SignatureResetListener(final OptionsFragment options) {
        fragment = options;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
        fragment.presetSignature.setChecked(false);
    }
}
