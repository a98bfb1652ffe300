/*
 * Handles Continue in the backup-finished dialog by sending the new .bak file's FileProvider URI
 * to another app. Below API 24 it builds an ACTION_SEND intent by hand and starts it inside a
 * chooser. From API 24 ShareCompat.IntentBuilder builds the intent, and it is started directly.
 */
package com.allelio.cashreceipt.settings;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.allelio.cashreceipt.R;

final class ShareClickListener implements DialogInterface.OnClickListener{

    final BackupFragment fragment;
    final Uri uri;

    ShareClickListener(BackupFragment fragment, Uri uri) {
        this.fragment = fragment;
        this.uri = uri;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        dialog.dismiss();

        // Share the backup file; the share intent builder is used on API 24 and newer
        Intent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // The subject is the URI's last path segment, which is the backup file name.
            intent.putExtra(Intent.EXTRA_SUBJECT, this.uri.getLastPathSegment());
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_STREAM, this.uri);
            // Provide read access
            intent.setClipData(ClipData.newRawUri("",this.uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            androidx.core.app.ShareCompat.IntentBuilder builder = androidx.core.app.ShareCompat.IntentBuilder.from(
                    fragment.activity);
            String fileLabel =  fragment.getString(R.string.Backup_File);
            builder.setChooserTitle(String.format(fragment.getString(R.string.fmt_share_intent_title), fileLabel));
            intent = builder.setStream(this.uri)
                    .setSubject(this.uri.getLastPathSegment())
                    .setType("application/octet-stream")
                    .getIntent();
        }
        // FLAG_ACTIVITY_NEW_DOCUMENT opens the receiving app as its own document task, apart from
        // this app's task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            // If no app can take the intent, nothing starts and no message is shown; an
            // ActivityNotFoundException is also ignored.
            if (intent.resolveActivity(fragment.activity.getPackageManager()) != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                    fragment.startActivity(Intent.createChooser(intent,
                            String.format(fragment.getString(R.string.fmt_share_intent_title),
                                    fragment.getString(R.string.Backup_File))));
                else {
                    fragment.startActivity(intent);
                }
            }
        } catch (ActivityNotFoundException ignored) {
        }

    }
}
