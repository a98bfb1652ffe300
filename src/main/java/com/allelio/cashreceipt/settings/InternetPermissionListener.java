/*
 * Snackbar action that asks for the INTERNET permission with request code 100, which
 * ReceiptFragment.onRequestPermissionsResult continues into the storage check of the share flow.
 */
package com.allelio.cashreceipt.settings;

import android.Manifest;
import android.view.View;

import com.crashlytics.android.Crashlytics;

final class InternetPermissionListener implements View.OnClickListener {

    final ReceiptFragment fragment;

    InternetPermissionListener(ReceiptFragment r) {
        fragment = r;
    }

    @Override
    public void onClick(View view) {
        try {
            // requestPermissions throws on a fragment that is not attached, and an indefinite
            // snackbar can outlive attachment, so the request is skipped then.
            if (fragment.isAdded()) {
                fragment.requestPermissions(new String[]{Manifest.permission.INTERNET}, 100);
            }
        } catch (IllegalStateException e) {
            Crashlytics.log("RF_gIP_I");
            Crashlytics.logException(e);
        } catch (NullPointerException e) {
            Crashlytics.log("RF_gIP_N");
            Crashlytics.logException(e);
        }
    }

}
