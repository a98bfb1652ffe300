/*
 * Saves a receipt bitmap as a JPEG, PNG or PDF file and then offers it to other apps through a
 * share intent. The caller passes a format code (100 for JPEG, 200 for PDF, 300 for PNG) that must
 * agree with the file name's extension. onPreExecute checks that pairing on the UI thread,
 * prepares the directory and removes any old file. doInBackground then writes the file, and
 * onPostExecute either shows the error text returned by the write or logs an analytics event and
 * launches the share. The valid flag and outputFile carry state from the first step to the later
 * ones.
 */
package com.allelio.cashreceipt.tasks;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public final class ReceiptShareTask extends AsyncTask<Void, Void, String> {
    private final WeakReference<Activity> activityRef;
    /**
     * Set by onPreExecute, which AsyncTask runs before doInBackground, so saveBitmap sees the
     * result of the extension and API checks.
     */
    private boolean valid;
    private final WeakReference<Bitmap> bitmapRef;
    private final WeakReference<String> fileNameRef;
    private final WeakReference<String> dirRef;
    /**
     * Built from the directory and file name only when both are non-empty; otherwise the task is
     * invalid, an error text comes back, and onPostExecute returns before touching this field.
     */
    private File outputFile;
    /**
     * Format code: 100 is JPEG, 200 is PDF and 300 is PNG; any other value passes the checks but
     * writes nothing.
     */
    private int format;

    public ReceiptShareTask(Activity activity, Bitmap bitmap, String file, String dir, int fmt) {
        format = fmt;
        activityRef = new WeakReference<Activity>(activity);
        bitmapRef = new WeakReference<Bitmap>(bitmap);
        fileNameRef = new WeakReference<String>(file);
        dirRef = new WeakReference<String>(dir);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        valid = true;

        final String fileName = fileNameRef.get();
        final String directory = dirRef.get();

        if (!(TextUtils.isEmpty(fileName) || TextUtils.isEmpty(directory))) {
            // Compares the last four characters, ignoring case. For a name shorter than four
            // characters the offset is negative and regionMatches returns false; for "r.PDF" the
            // offset is 1 and isPdf is true.
            final boolean isJpg = fileName.regionMatches(true , fileName.length() - 4, ".jpg" , 0, 4);
            final boolean isPdf = fileName.regionMatches(true , fileName.length() - 4, ".pdf" , 0, 4);
            final boolean isPng = fileName.regionMatches(true , fileName.length() - 4, ".png" , 0, 4);
            // A format code whose extension does not match marks the task invalid, so saveBitmap
            // returns its invalid-combination text and onPostExecute shows it as a toast.
            if (((format == 100) && (!isJpg))
                    || ((format == 200) && (!isPdf))
                    || ((format == 300) && (!isPng))) {
                valid = false;
                return;
            }
            // PdfDocument needs API 19, so PDF output is refused on older devices.
            if ((format == 200) && (Build.VERSION.SDK_INT < 19)) {
                valid = false;
                return;
            }
            final File folder = new File(directory);
            // A failed mkdirs only shows a toast and the task goes on; the later FileOutputStream
            // then throws, and that is reported as the Cannot_write text.
            if ((!folder.exists()) && (!folder.mkdirs())) {
                Toast.makeText(ThisApp.getAppContext(), ThisApp.getAppContext().getString(R.string.Cannot_write), Toast.LENGTH_SHORT).show();
            }
            String fullFilePath = directory + File.separator + fileName;
            outputFile = new File(fullFilePath);
            // When the delete succeeds, the exists check in onPostExecute can only pass for a file
            // written by this run.
            if (outputFile.exists()) {
                boolean deleted = outputFile.delete();
                if (deleted) {
                    outputFile = new File(fullFilePath);
                }
            }
        } else {
            valid = false;
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        return saveBitmap();
    }

    /**
     * Returns null on success and user-facing error text otherwise; onPostExecute treats any
     * non-empty result as a failure.
     */
    private String saveBitmap() {
        if (valid) {
            final Bitmap bitmap = bitmapRef.get();
            // If the bitmap has been collected, nothing is written and null is returned, so no
            // error is shown.
            if (bitmap != null) {
                switch (format) {
                    case 200:
                        if (Build.VERSION.SDK_INT > 18) {
                            PdfDocument document = new PdfDocument();
                            // Makes one page sized in pixels to the bitmap: a 600x900 bitmap gives
                            // a single 600x900 page numbered 1. The page is filled white, and the
                            // bitmap is drawn at its top-left corner.
                            PdfDocument.PageInfo newPage = new PdfDocument.PageInfo.Builder(bitmap.getWidth(), bitmap.getHeight(), 1).create();
                            PdfDocument.Page page = document.startPage(newPage);
                            Canvas pageCanvas = page.getCanvas();
                            Paint pagePaint = new Paint();
                            pagePaint.setColor(Color.parseColor("#ffffff"));
                            pageCanvas.drawPaint(pagePaint);
                            Bitmap bmpWithBorder = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
                            pagePaint.setColor(Color.BLUE);
                            pageCanvas.drawBitmap(bmpWithBorder, 0, 0 , null);
                            document.finishPage(page);
                            // The stream and the document are closed whether or not the write
                            // succeeds.
                            try (FileOutputStream pdfOut = new FileOutputStream(outputFile)) {
                                document.writeTo(pdfOut);
                            } catch (IOException e) {
                                return ThisApp.getAppContext().getString(R.string.Cannot_write);
                            } finally {
                                document.close();
                            }
                        }
                        break;
                    case 100:
                    case 300:
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(outputFile);
                            // The encoder follows the actual file ending, in any case: PNG is
                            // lossless at 100, everything else is JPEG at quality 80.
                            if (outputFile.getName().regionMatches(true, outputFile.getName().length() - 4, ".png", 0, 4)) {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            } else {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                            }
                            out.flush();
                        } catch (IOException e) {
                            return ThisApp.getAppContext().getString(R.string.Cannot_write);
                        } finally {
                            try {
                                if (out != null) {
                                    out.close();
                                }
                            } catch (Throwable e) {
                                /*IGNORE*/
                            }
                        }
                        break;
                }
            }
        } else {
            return "Cannnot save - INVALID COMBINATION";
        }
        return null;
    }

    @Override
    protected void onPostExecute(String failed) {

        Context context = ThisApp.getAppContext();

        if (!TextUtils.isEmpty(failed)) {
            Toast.makeText(context, failed, Toast.LENGTH_SHORT).show();
            return;
        }

        // There is nothing to share unless a file is at the target path.
        if (!outputFile.exists()) {
            return;
        }

        // The activity may have been destroyed while the file was written; the file then stays
        // saved but is not shared.
        Activity activity = activityRef.get();

        if (activity != null) {
            final Bundle bundle = new Bundle();
            // The MIME type follows the format this task wrote, and defaults to JPEG.
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg");
            // The analytics event records "pdf" for format 200 and "jpg" for every other format,
            // PNG included.
            if (format == 200) {
                bundle.putString("receipt_type", "pdf");
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf");
            } else {
                bundle.putString("receipt_type", "jpg");
                if (format == 300) {
                    type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("png");
                }
            }
            FirebaseAnalytics.getInstance(activity.getApplicationContext()).logEvent("share_receipt", bundle);

            // The authority must match a FileProvider declared for the app, or getUriForFile
            // throws IllegalArgumentException. The content URI lets receiving apps read the file
            // through the provider.
            Uri path = FileProvider.getUriForFile(activity, "com.allelio.cashreceipt.provider", outputFile);

            Intent shareIntent;

            // Below API 24 the send intent is built by hand. The URI goes into both EXTRA_STREAM
            // and ClipData so the grant flags cover it, and the intent is wrapped in a chooser
            // when started.
            if (Build.VERSION.SDK_INT < 24) {
                shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, path.getLastPathSegment());
                shareIntent.setType(type);
                shareIntent.putExtra(Intent.EXTRA_STREAM, path);
                shareIntent.setClipData(ClipData.newRawUri("", path));
                shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                // From API 24 ShareCompat fills in the action, stream, subject and type. The
                // chooser title is set on the builder, but the intent from getIntent is what gets
                // started.
                ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(activity);
                intentBuilder.setChooserTitle(String.format(context.getString(R.string.fmt_share_intent_title), context.getString(R.string.Attachment)));
                shareIntent = intentBuilder.setStream(path).setSubject(path.getLastPathSegment()).setType(type).getIntent();
            }
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try {
                // Nothing is started when no app resolves the intent, and any
                // ActivityNotFoundException that still occurs is swallowed.
                if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
                    if (Build.VERSION.SDK_INT < 24) {
                        activity.startActivity(Intent.createChooser(shareIntent, String.format(context.getString(R.string.fmt_share_intent_title), context.getString(R.string.Attachment))));
                    } else {
                        activity.startActivity(shareIntent);
                    }
                }
            } catch (ActivityNotFoundException e) {
                /*IGNORE*/
            }
        }
    }
}
