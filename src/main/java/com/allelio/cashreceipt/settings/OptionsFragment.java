/*
 * Shows receipt options as checkboxes and text fields, fills them from the static Settings values
 * on a fresh start, and shows or hides each dependent control to match its parent checkbox. No
 * code here writes back to Settings: the widget fields are package-private, and hasChanges and
 * validate only compare and check them. Tapping the logo button checks the storage permission,
 * opens an image picker, turns the picked URI into a file path and hands it to LogoDecodeTask.
 * That task shrinks the image and passes it through the shared ImageCache.cachedBitmap to the
 * database and back to the button. Signature taps are forwarded to the host activity, which must
 * implement SettingsSubTwoCallbacks.
 */
package com.allelio.cashreceipt.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.model.BitmapHolder;
import com.allelio.cashreceipt.model.Settings;
import com.allelio.cashreceipt.graphics.image.bitmap.cache.ImageCache;
import com.allelio.cashreceipt.crypto.HtmlUtils;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Second settings panel with the receipt options: balance, header, footer,
 * logo, recipient and signature.
 */

public final class OptionsFragment extends androidx.fragment.app.Fragment {
    /**
     * Host contract: attachCallbacks throws IllegalStateException unless the attaching activity
     * implements this interface, so every host must implement it.
     */
    public interface SettingsSubTwoCallbacks {

        /**
         * Called from the signature button's click listener; the fragment does nothing else with
         * that tap.
         */
        void onSignatureClick();
    }

    /**
     * Set in attachCallbacks and cleared in onDetach. Dialogs, toasts, path queries and the decode
     * task all use it as their context, so they need the fragment attached.
     */
    Activity                 hostActivity;
    /**
     * The widget fields stay null until onViewCreated binds them; presetSignature is also reached
     * from SignatureResetListener.
     */
    CheckBox                 useBalance         = null;
    CheckBox                 carryBalance       = null;
    CheckBox                 useReceiptDiscount = null;
    CheckBox                 useReceiptTime     = null;
    CheckBox                 usePaymentMethod   = null;
    CheckBox                 useHeader          = null;
    /**
     * Null object used before attach and after detach, so the signature click never calls through
     * a null reference.
     */
    private static final SettingsSubTwoCallbacks NO_CALLBACKS = new SettingsSubTwoCallbacks() {
        @Override
        public final void onSignatureClick() {
        }
    };
    private ImageButton                          logoButton         = null;
    EditText                 receiptHeader      = null;
    CheckBox                 headerLock         = null;
    private ImageButton                          signatureButton    = null;
    CheckBox                 useFooter          = null;
    EditText                 receiptFooter      = null;
    CheckBox                 footerLock         = null;
    CheckBox                 useLogo            = null;
    CheckBox                 presetRecipient    = null;
    EditText                 receivedBy         = null;
    CheckBox                 signReceipts       = null;
    CheckBox                 presetSignature    = null;
    CheckBox                 useSecondSignature = null;
    private View                                 receivedByRow      = null;
    private SettingsSubTwoCallbacks              callbacks          = NO_CALLBACKS;

    /**
     * Decodes the picked logo off the main thread. It holds the activity, button and checkbox only
     * weakly, so a long decode does not keep a closed screen in memory, and it re-reads and
     * null-checks each before use. The result travels through the static ImageCache.cachedBitmap,
     * not the return value: onPreExecute clears it, decodeBitmap sets it and onPostExecute reads
     * it.
     */
    static final class LogoDecodeTask extends AsyncTask {
        private final WeakReference<Activity>    activityRef;
        private final WeakReference<CheckBox>    boxRef;
        private final WeakReference<ImageButton> buttonRef;

        LogoDecodeTask(final Activity activity, final ImageButton button, final CheckBox box) {
            activityRef = new WeakReference<>(activity);
            buttonRef = new WeakReference<>(button);
            boxRef = new WeakReference<>(box);
        }

        /**
         * Does nothing unless exactly one path is given. An IOException is only printed, which
         * leaves the cache null from onPreExecute, so onPostExecute reports a decode error.
         */
        private Void decodeBitmap(final String... paths) {
            if (paths.length == 1) {
                final String path = paths[0];
                try {
                    InputStream stream = new FileInputStream(path);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass reads only the dimensions, so no pixel memory is spent. That
                    // pass consumes the stream, which is why it is reopened for the real decode.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(stream, null, options);
                    stream.close();
                    final int outHeight = options.outHeight;
                    final int outWidth = options.outWidth;
                    // Subsample so the decoded logo is close to 800x200
                    options = new BitmapFactory.Options();
                    // Integer division picks the coarser of the two ratios. Example: 3200x400
                    // gives max(4, 2) = 4, which decodes to about 800x100. An image already within
                    // 800x200 gives 0, which the decoder treats as no subsampling.
                    options.inSampleSize = Math.max(outWidth / 800, outHeight / 200);
                    stream = new FileInputStream(path);
                    final BufferedInputStream bufferedStream = new BufferedInputStream(stream);
                    final Bitmap decodedBitmap = BitmapFactory.decodeStream(bufferedStream, null, options);
                    bufferedStream.close();
                    stream.close();
                    // decodeStream returns null for data it cannot decode; the cache then stays
                    // null and onPostExecute shows the error.
                    if (decodedBitmap != null) {
                        Bitmap out;
                        // A decoded bitmap that already fits into 800x200 is kept as is. Any
                        // other goes through the fit-to-800x200 scaling below.
                        if (decodedBitmap.getWidth() <= 800 && decodedBitmap.getHeight() <= 200) {
                            out = decodedBitmap;
                        } else {
                            final Matrix matrix = new Matrix();
                            // CENTER keeps the aspect ratio, so both scale entries equal
                            // min(800/w, 200/h). Example: 1000x100 gives min(0.8, 2) = 0.8. The
                            // int casts truncate.
                            matrix.setRectToRect(new RectF(0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight()), new RectF(0, 0, 800, 200), Matrix.ScaleToFit.CENTER);
                            final float[] values = new float[9];
                            matrix.getValues(values);
                            out = Bitmap.createScaledBitmap(decodedBitmap, (int) (decodedBitmap.getWidth() * values[Matrix.MSCALE_X]), (int) (decodedBitmap.getHeight() * values[Matrix.MSCALE_Y]), true);
                        }
                        // Without an activity there is no database handle, so nothing is cached or
                        // saved and the cache stays null.
                        final Activity context = activityRef.get();
                        if (context != null) {
                            final ReceiptDatabase db = ReceiptDatabase.getInstance(context);
                            // Keeps whichever bitmap uses fewer bytes. When out is the decoded
                            // bitmap itself the counts are equal and the decoded one is kept.
                            if (out.getByteCount() < decodedBitmap.getByteCount()) {
                                ImageCache.cachedBitmap = out;
                            } else {
                                ImageCache.cachedBitmap = decodedBitmap;
                            }
                            // The cache is filled before this call. Only a failed save resets the
                            // logo id and the cache, which makes onPostExecute show the default
                            // icon and uncheck useLogo.
                            if (db.saveLogo(Settings.book)) {
                                db.loadLogo(0, Settings.book);
                            } else {
                                ImageCache.logoId = 0;
                                ImageCache.cachedBitmap = null;
                            }
                        }
                    }
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            // execute receives the String[] as its whole varargs array, so this cast holds at
            // runtime even though the task is raw-typed.
            return decodeBitmap((String[]) params);
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Activity context = activityRef.get();
            final ImageButton button = buttonRef.get();
            final CheckBox box = boxRef.get();
            // The host or the view went away while decoding: there is nothing left to update.
            if (context == null || button == null || box == null) {
                return;
            }
            // A null cache here means the decode or the save failed.
            if (ImageCache.cachedBitmap != null) {
                // FIT_CENTER keeps the whole scaled logo visible inside the button.
                button.setImageBitmap(ImageCache.cachedBitmap);
                button.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                button.setImageResource(R.mipmap.icon);
                box.setChecked(false);
                Toast.makeText(context, context.getString(R.string.image_decode_error), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected final void onPreExecute() {
            // Runs on the main thread before the decode, so a logo left from an earlier pick
            // cannot be taken for this result.
            ImageCache.logoId = 0;
            ImageCache.cachedBitmap = null;
        }
    }

    /**
     * Returns the DATA column of the first matching row, or null when the query gives no cursor or
     * no rows. getColumnIndexOrThrow throws if the column is absent. That exception passes through
     * the finally, which still closes the cursor, and reaches the catch in onActivityResult.
     */
    private static String queryFilePath(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = MediaStore.Images.Media.DATA;
        String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection,
                    selectionArgs, null);
            if ((cursor != null) && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Request code 500 ties the result to the branch in onActivityResult. CATEGORY_OPENABLE limits
     * the choices to content that can be opened as a stream.
     */
    private void launchImagePicker() {
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, 500);
    }

    /**
     * Accepts only an Activity context that implements SettingsSubTwoCallbacks; anything else,
     * including a non-Activity context, throws. It only assigns fields, so a repeated call gives
     * the same result.
     */
    private void attachCallbacks(final Context context) {
        if (context instanceof Activity) {
            hostActivity = (Activity) context;
        } else {
            hostActivity = null;
        }
        if (hostActivity instanceof SettingsSubTwoCallbacks) {
            callbacks = (SettingsSubTwoCallbacks) hostActivity;
        } else {
            throw new IllegalStateException("Activity must implement the Callbacks interface.");
        }
    }

    public static OptionsFragment newInstance() {
        return new OptionsFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
            Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.settings2, viewGroup, false);
    }

    // Result of the logo image picker
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancel, failure or a missing intent resets the logo to the default icon and unchecks
        // useLogo. Every failure below uses the same fallback.
        if (requestCode == 500) {
            if (resultCode != Activity.RESULT_OK || intent == null) {
                logoButton.setImageResource(R.mipmap.icon);
                useLogo.setChecked(false);
                Toast.makeText(hostActivity, getString(R.string.image_not_selected), Toast.LENGTH_LONG).show();
                return;
            }
            try {
                String path = null;
                if (intent != null) {
                    Uri uri = intent.getData();
                    // The picker may return a document URI, a plain content URI or a file URI.
                    // Each branch turns it into a file system path because LogoDecodeTask opens
                    // the image with FileInputStream.
                    boolean hasKitkat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
                    if (hasKitkat && DocumentsContract.isDocumentUri(hostActivity, uri)) {
                        if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                            String[] split = DocumentsContract.getDocumentId(uri).split(":");
                            // Document ids here have the form volume:relative path. Example:
                            // primary:Pictures/logo.png becomes the external storage directory
                            // plus /Pictures/logo.png. Any other volume leaves path null and ends
                            // in the inaccessible message. An id without a colon makes split[1]
                            // throw, and the catch below handles it.
                            if ("primary".equalsIgnoreCase(split[0])) {
                                path = Environment.getExternalStorageDirectory() + "/" + split[1];
                            }
                        } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                            // The download's document id is appended to the public downloads URI
                            // and its DATA column is read back.
                            Uri contentUri = Uri.withAppendedPath(Uri.parse("content://downloads/public_downloads"), DocumentsContract.getDocumentId(uri));
                            path = queryFilePath(hostActivity, contentUri, null, null);
                        } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                            // Ids look like image:42. The prefix picks the media table and the
                            // number is matched against _id. Any other prefix leaves mediaUri
                            // null.
                            String[] split = DocumentsContract.getDocumentId(uri).split(":");
                            String type = split[0];
                            Uri mediaUri = null;
                            switch (type) {
                                case "image":
                                    mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                    break;
                                case "video":
                                    mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                                    break;
                                case "audio":
                                    mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                                    break;
                            }
                            path = queryFilePath(hostActivity, mediaUri, "_id=?", new String[] {split[1]});
                        }
                    } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                        if ("com.google.android.apps.photos.content".equals(uri.getAuthority())) {
                            // For this authority the last path segment is used as the path
                            // directly, without a query.
                            path = uri.getLastPathSegment();
                        } else {
                            path = queryFilePath(hostActivity, uri, null, null);
                        }
                    } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                        path = uri.getPath();
                    }
                }
                if (path != null) {
                    File file = new File(path);
                    // A missing file fails here on the main thread with a message, before any task
                    // is started.
                    if (file.exists()) {
                        // The task gets the views themselves, not the fragment, and holds them
                        // weakly.
                        new LogoDecodeTask(hostActivity, logoButton, useLogo).execute(new String[] {path});
                    } else {
                        logoButton.setImageResource(R.mipmap.icon);
                        useLogo.setChecked(false);
                        Toast.makeText(hostActivity, getString(R.string.image_inaccessible), Toast.LENGTH_LONG).show();
                    }
                } else {
                    logoButton.setImageResource(R.mipmap.icon);
                    useLogo.setChecked(false);
                    Toast.makeText(hostActivity, getString(R.string.image_inaccessible), Toast.LENGTH_LONG).show();
                }
            } catch (Exception exception) {
                logoButton.setImageResource(R.mipmap.icon);
                useLogo.setChecked(false);
                Toast.makeText(hostActivity, getString(R.string.image_inaccessible) + "\n" + exception.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // On API 23 and later only the Context overload attaches. Below that this overload runs
        // too, and because attachCallbacks only assigns fields, a repeated call changes nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            attachCallbacks(activity);
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        attachCallbacks(context);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(false);
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        useBalance = (CheckBox) view.findViewById(R.id.use_balance);
        carryBalance = (CheckBox) view.findViewById(R.id.carry_balance);
        useReceiptDiscount = (CheckBox) view.findViewById(R.id.use_receipt_discount);
        useReceiptTime = (CheckBox) view.findViewById(R.id.use_receipt_time);
        usePaymentMethod = (CheckBox) view.findViewById(R.id.use_payment_method);
        useHeader = (CheckBox) view.findViewById(R.id.use_header);
        receiptHeader = (EditText) view.findViewById(R.id.receipt_header);
        headerLock = (CheckBox) view.findViewById(R.id.header_lock);
        useFooter = (CheckBox) view.findViewById(R.id.use_footer);
        receiptFooter = (EditText) view.findViewById(R.id.receipt_footer);
        footerLock = (CheckBox) view.findViewById(R.id.footer_lock);
        useLogo = (CheckBox) view.findViewById(R.id.use_logo);
        logoButton = (ImageButton) view.findViewById(R.id.btn_logo);
        TextView recipientTitle = (TextView) view.findViewById(R.id.title_recipient);
        presetRecipient = (CheckBox) view.findViewById(R.id.preset_recipient);
        receivedByRow = view.findViewById(R.id.received_by_row);
        receivedBy = (EditText) view.findViewById(R.id.received_by);
        signReceipts = (CheckBox) view.findViewById(R.id.sign_receipts);
        presetSignature = (CheckBox) view.findViewById(R.id.preset_signature);
        signatureButton = (ImageButton) view.findViewById(R.id.signature);
        useSecondSignature = (CheckBox) view.findViewById(R.id.use_second_signature);
        // A null bundle means a fresh view, so the controls start from Settings. On a restore the
        // widgets' own saved state, applied later in onViewStateRestored, keeps the user's unsaved
        // edits instead.
        if (bundle == null) {
            useReceiptDiscount.setChecked(Settings.useReceiptDiscount);
            useReceiptTime.setChecked(Settings.useReceiptTime);
            useBalance.setChecked(Settings.useBalance);
            carryBalance.setChecked(Settings.carryBalance);
            usePaymentMethod.setChecked(Settings.usePayMethod);
            useHeader.setChecked(Settings.useHeader);
            receiptHeader.setText(Settings.headerText);
            headerLock.setChecked(Settings.headerEditable);
            useFooter.setChecked(Settings.useFooter);
            receiptFooter.setText(Settings.footerText);
            footerLock.setChecked(Settings.footerEditable);
            useLogo.setChecked(Settings.useLogo);
            presetRecipient.setChecked(Settings.presetRecipient);
            receivedBy.setText(Settings.receivedBy);
            signReceipts.setChecked(Settings.signatureEnabled);
            presetSignature.setChecked(Settings.presetSignature);
            useSecondSignature.setChecked(Settings.useSecondSignature);
        }
        // Listeners are added after the initial setChecked calls, so loading from Settings neither
        // opens this dialog nor changes visibility; onViewStateRestored sets the first visibility.
        // The dialog only informs: OK dismisses it and the box stays checked.
        carryBalance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(hostActivity).create();
                    alertDialog.setMessage(HtmlUtils.fromHtml(getString(R.string.html_carry_owing)));
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                            getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialogInterface, int which) {
                                    dialogInterface.dismiss();
                                }
                            }
                          );
                    alertDialog.show();
                }
            }
        }
                                                    );
        useBalance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                carryBalance.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        }
                                                    );
        // Each hint is the default text formatted into fmt_default.
        receiptHeader.setHint(String.format(getString(R.string.fmt_default), getString(R.string.header_hint)));
        receiptFooter.setHint(String.format(getString(R.string.fmt_default), getString(R.string.footer_hint)));
        // Shows any logo already held in the shared cache, such as one decoded earlier by
        // LogoDecodeTask.
        if (ImageCache.cachedBitmap != null) {
            logoButton.setImageBitmap(ImageCache.cachedBitmap);
            logoButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        recipientTitle.setText(String.format(getString(R.string.fmt_brackets_enclosed), getString(R.string.RECIPIENT), getString(R.string.received_by_hint)));
        loadSignatureImage();
        logoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Without the permission the picker is not opened here. It opens later from
                // onRequestPermissionsResult once request 200 is granted, and every branch of this
                // block returns.
                if (androidx.core.content.ContextCompat.checkSelfPermission(hostActivity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    final String PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
                    // When no rationale is needed, ask at once. Otherwise explain first in a
                    // Snackbar whose OK action asks, or fall back to a toast when the fragment has
                    // no view.
                    if (!shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                        requestPermissions(new String[] {PERMISSION}, 200);
                    } else if (getView() != null) {
                        Snackbar.make(getView(), R.string.logo_permission_rationale, Snackbar.LENGTH_INDEFINITE).setAction(R.string.OK, new View.OnClickListener() {
                            @Override
                            public final void onClick(View view) {
                                try {
                                    // The Snackbar can outlive the fragment's attachment, and
                                    // requestPermissions needs an attached fragment. Exceptions
                                    // are logged to Crashlytics instead of being thrown.
                                    if (isAdded()) {
                                        requestPermissions(new String[] {PERMISSION}, 200);
                                    }
                                } catch (IllegalStateException e) {
                                    com.crashlytics.android.Crashlytics.log("SF2_gSRWP_I");
                                    com.crashlytics.android.Crashlytics.logException(e);
                                } catch (NullPointerException e2) {
                                    com.crashlytics.android.Crashlytics.log("SF2_gSRWP_N");
                                    com.crashlytics.android.Crashlytics.logException(e2);
                                }
                            }
                        }).show();
                    } else {
                        // getView() is null here, so the message goes out as a toast built on the
                        // application context.
                        Toast.makeText(ThisApp.getContext(), getString(R.string.logo_permission_rationale), Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                launchImagePicker();
            }
        });
        signatureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Goes through callbacks, which is NO_CALLBACKS after detach, so a late click is
                // dropped.
                callbacks.onSignatureClick();
            }
        }
                            );
        presetRecipient.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                receivedByRow.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        }
                                   );
        presetSignature.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                signatureButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        }
                                    );
        signReceipts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The signature button depends on both boxes: it shows only when signing is on and
                // presetSignature is checked.
                if (isChecked) {
                    presetSignature.setVisibility(View.VISIBLE);
                    signatureButton.setVisibility(presetSignature.isChecked() ? View.VISIBLE : View.GONE);
                } else {
                    presetSignature.setVisibility(View.GONE);
                    signatureButton.setVisibility(View.GONE);
                }
            }
        }
                                    );
        useFooter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                int visibility;
                if (isChecked) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                receiptFooter.setVisibility(visibility);
                footerLock.setVisibility(visibility);
            }
        }
                                   );
        useHeader.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                int visibility;
                if (isChecked) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
                receiptHeader.setVisibility(visibility);
                headerLock.setVisibility(visibility);
            }
        }
                                   );
        useLogo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                logoButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        }
                                   );
        // These controls are always hidden, yet useReceiptDiscount and useSecondSignature are
        // still filled from Settings and compared in hasChanges.
        useReceiptDiscount.setVisibility(View.GONE);
        view.findViewById(R.id.second_signature_space).setVisibility(View.GONE);
        view.findViewById(R.id.second_signature_group).setVisibility(View.GONE);
    }

    // Whether any control differs from the saved settings
    final boolean hasChanges() {
        // A child control counts only while its parent box is checked: with useBalance off, a
        // different carryBalance state is ignored. For each text, an empty field differs from any
        // non-null stored value, even an empty one. A non-empty field must equal the stored text
        // exactly, so a stored null also counts as a change. Example: empty header and null
        // headerText is no change; field "A" against stored "A " is a change.
        return useReceiptDiscount.isChecked() != Settings.useReceiptDiscount
               || useReceiptTime.isChecked() != Settings.useReceiptTime
               || useBalance.isChecked() != Settings.useBalance
               || (useBalance.isChecked() && carryBalance.isChecked() != Settings.carryBalance)
               || usePaymentMethod.isChecked() != Settings.usePayMethod
               || useHeader.isChecked() != Settings.useHeader
               || (useHeader.isChecked() && ((receiptHeader.getText().length() == 0 && Settings.headerText != null) || (receiptHeader.getText().length() > 0 && !receiptHeader.getText().toString().equals(Settings.headerText)) || headerLock.isChecked() != Settings.headerEditable))
               || useFooter.isChecked() != Settings.useFooter
               || (useFooter.isChecked() && ((receiptFooter.getText().length() == 0 && Settings.footerText != null) || (receiptFooter.getText().length() > 0 && !receiptFooter.getText().toString().equals(Settings.footerText)) || footerLock.isChecked() != Settings.footerEditable))
               || useLogo.isChecked() != Settings.useLogo
               || presetRecipient.isChecked() != Settings.presetRecipient
               || (presetRecipient.isChecked() && ((receivedBy.getText().length() == 0 && Settings.receivedBy != null) || (receivedBy.getText().length() > 0 && !receivedBy.getText().toString().equals(Settings.receivedBy))))
               || signReceipts.isChecked() != Settings.signatureEnabled
               || (signReceipts.isChecked() && presetSignature.isChecked() != Settings.presetSignature)
               || useSecondSignature.isChecked() != Settings.useSecondSignature;
    }

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    // Releases the host activity and its callbacks
    @Override
    public final void onDetach() {
        super.onDetach();
        // Going back to NO_CALLBACKS rather than null stops the signature listener from calling
        // the old host.
        callbacks = NO_CALLBACKS;
        hostActivity = null;
    }

    // A preset signature asked for with none stored is refused: say so and uncheck it.
    final boolean validate() {
        // The dialog does not block. false is returned at once, and the box is unchecked only when
        // OK is tapped, through SignatureResetListener.
        if (signReceipts.isChecked() && presetSignature.isChecked() && BitmapHolder.bitmap == null) {
            new androidx.appcompat.app.AlertDialog.Builder(hostActivity).setMessage(R.string.no_preset_signature)
                    .setPositiveButton(R.string.OK, new SignatureResetListener(this)).show();
            return false;
        }
        return true;
    }

    final void loadSignatureImage() {
        // With no held signature the button keeps its current image.
        if (BitmapHolder.bitmap != null) {
            signatureButton.setImageBitmap(BitmapHolder.bitmap);
            signatureButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    }

    // Restores control visibility from the checkbox states
    @Override
    public final void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
        // Runs after the widgets' saved check states are restored, so visibility matches either
        // the Settings values or the restored edits.
        if (useBalance.isChecked()) {
            carryBalance.setVisibility(View.VISIBLE);
        } else {
            carryBalance.setVisibility(View.GONE);
        }
        if (useHeader.isChecked()) {
            receiptHeader.setVisibility(View.VISIBLE);
            headerLock.setVisibility(View.VISIBLE);
        } else {
            receiptHeader.setVisibility(View.GONE);
            headerLock.setVisibility(View.GONE);
        }
        if (useFooter.isChecked()) {
            receiptFooter.setVisibility(View.VISIBLE);
            footerLock.setVisibility(View.VISIBLE);
        } else {
            receiptFooter.setVisibility(View.GONE);
            footerLock.setVisibility(View.GONE);
        }
        if (useLogo.isChecked()) {
            logoButton.setVisibility(View.VISIBLE);
        } else {
            logoButton.setVisibility(View.GONE);
        }
        if (presetRecipient.isChecked()) {
            receivedByRow.setVisibility(View.VISIBLE);
        } else {
            receivedByRow.setVisibility(View.GONE);
        }
        // Same rule as the signReceipts listener; the early returns only skip the hide-both step
        // below.
        if (signReceipts.isChecked()) {
            presetSignature.setVisibility(View.VISIBLE);
            if (presetSignature.isChecked()) {
                signatureButton.setVisibility(View.VISIBLE);
                return;
            } else {
                signatureButton.setVisibility(View.GONE);
                return;
            }
        }
        presetSignature.setVisibility(View.GONE);
        signatureButton.setVisibility(View.GONE);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 200 is the logo permission request. Only a single granted result opens the picker;
        // anything else shows a refusal toast.
        if (requestCode != 200) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(hostActivity, getString(R.string.logo_no_permission), Toast.LENGTH_LONG).show();
        } else {
            launchImagePicker();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }
}
