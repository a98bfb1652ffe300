/*
 * Acts as the Continue button of the export share dialog. It builds a send intent through
 * ShareCompat carrying the exported file's content URI, a subject and a chooser title with the
 * file name, grants the receiver access to the URI and starts it from the fragment. If no app can
 * handle the intent, nothing happens.
 */
package com.allelio.cashreceipt.settings;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import com.allelio.cashreceipt.R;

final class ShareListener implements DialogInterface.OnClickListener
{
    final ExportFragment fragment;
    final String fileName;
    final Uri fileUri;

    ShareListener(ExportFragment fragment, String fileName, Uri fileUri)
    {
        this.fragment = fragment;
        this.fileName = fileName;
        this.fileUri = fileUri;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        // The CSV MIME type is used for every file, whatever its extension.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("csv");
        androidx.core.app.ShareCompat.IntentBuilder builder = androidx.core.app.ShareCompat.IntentBuilder.from(this.fragment.activity);

        builder.setChooserTitle(String.format(this.fragment.getString(R.string.fmt_share_intent_title), new Object[] { this.fileName }));

        Intent intent = builder.setStream(this.fileUri).setSubject(this.fragment.getString(R.string.export_share_subject)).setType(mimeType).getIntent();

        // FLAG_ACTIVITY_NEW_DOCUMENT opens the receiving activity as a separate document task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // On API 21 and below, permissions on the URI reach the receiver only through ClipData, so
        // read and write grants are set. Newer versions grant read only.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            intent.setClipData(ClipData.newRawUri("", this.fileUri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try
        {
            // A null from resolveActivity skips the start without any message; the catch covers a
            // target that cannot be started after the check.
            if (intent.resolveActivity(this.fragment.activity.getPackageManager()) != null) {
                this.fragment.startActivity(intent);
            }
        } catch (ActivityNotFoundException ignored) {}
    }
}
