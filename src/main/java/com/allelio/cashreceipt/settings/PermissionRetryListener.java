/*
 * Handles the OK action of the storage-permission rationale Snackbar by asking for
 * WRITE_EXTERNAL_STORAGE again with request code 200, the code that
 * ExportFragment.onRequestPermissionsResult acts on.
 */
package com.allelio.cashreceipt.settings;

import android.view.View;

final class PermissionRetryListener implements View.OnClickListener
{
    final ExportFragment fragment;

    PermissionRetryListener(ExportFragment exportFragment)
    {
        this.fragment = exportFragment;
    }

    public final void onClick(View view) {
        try {
            // The request is made only when the fragment reports true from isAdded(); exceptions are
            // reported to Crashlytics instead of crashing.
            if (this.fragment.isAdded()) {
                this.fragment.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 200);
            }
        } catch(IllegalStateException e) {
            // The _I and _N suffixes tell the two caught exception kinds apart in the Crashlytics
            // log.
            com.crashlytics.android.Crashlytics.log(new StringBuilder().append("EF_gSRWP").append("_I").toString());
            com.crashlytics.android.Crashlytics.logException(e);
        } catch(NullPointerException e) {
            com.crashlytics.android.Crashlytics.log(new StringBuilder().append("EF_gSRWP").append("_N").toString());
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }
}
