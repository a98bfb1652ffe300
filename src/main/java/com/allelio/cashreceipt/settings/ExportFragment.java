/*
 * Lets the user pick an export format, writes the receipts of each book to a dated CSV file on a
 * background AsyncTask, shows progress, and then offers to share the result. The export button
 * checks storage permission and calls startExport, which names the file, asks before overwriting
 * an existing one, creates it and calls startExportTask. ExportTask copies the fragment's activity
 * and output file in onPreExecute, writes rows in writeCsv, and reports back through
 * onProgressUpdate and then onPostExecute or onCancelled. The fragment and its task share _mode
 * and running: _mode holds the chosen format, with bit 8 added while a start is pending, and
 * running is the flag the writer polls to stop. The host activity must implement Callbacks and is
 * told when exporting starts and ends and whether it may finish. The fragment is retained and
 * saves mode and running, so a recreated view shows either the selection or the progress layout.
 */
package com.allelio.cashreceipt.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.model.Settings;
import com.allelio.cashreceipt.model.StoragePaths;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class ExportFragment extends androidx.fragment.app.Fragment {
    /**
     * Do-nothing callbacks used before attach and after detach, so task callbacks that arrive with
     * no host attached need no null check.
     */
    private static final Callbacks noOpCallbacks = new Callbacks() {
        @Override
        public final void setExporting(boolean paramBoolean) {
        }

        @Override
        public final void setFinishable(boolean paramBoolean) {
        }
    };

    /**
     * Host activity, set in attachCallbacks and cleared in onDetach; ExportTask copies it in
     * onPreExecute for its FileProvider call.
     */
    Activity activity;
    /**
     * True from just before the task executes until onPostExecute, onCancelled or cancelExport
     * clears it; writeCsv polls it together with isCancelled to stop early and returns it as its
     * result, so an export stopped through cancelExport never reports success.
     */
    public boolean running;

    /**
     * File being written: chosen in startExport, rebuilt when an older file of the same name is
     * deleted, and deleted by onCancelled.
     */
    private File _outputFile;
    /**
     * Export state: 1 means nothing chosen, and 2, 4 and 16 are the CSV, PDF and XLS choices.
     * startExport ORs in 8, giving 10, 12 or 24, until normalizeMode strips the bit again just
     * before the file is created.
     */
    private int _mode;
    private TextView _percentageTextView = null;
    private ProgressBar progressBar = null;
    private Callbacks callbacks = noOpCallbacks;
    private Button cancelButton;
    private RadioButton csvButton;
    private TextView exportingText;
    private RadioButton pdfButton;
    private View selectionView;
    private RadioButton xlsButton;
    /**
     * Set by startExportTask and cleared by cancelExport; cancelExport calls cancel on it whenever
     * running is true, so the two must be set together.
     */
    private ExportTask exportTask;
    /**
     * Binds the host as both activity and callbacks. A Context that is not an Activity leaves
     * activity null, which also fails the instanceof test, so any host that is not an Activity
     * implementing Callbacks throws IllegalStateException.
     */
    private void attachCallbacks(Context context) {
        activity = null;
        if (context instanceof Activity) {
            activity = (Activity)context;
        }
        if (!(activity instanceof ExportFragment.Callbacks)) {
            throw new IllegalStateException("Activity must implement the Callbacks interface.");
        }
        callbacks = (ExportFragment.Callbacks)activity;
    }

    /**
     * Html.fromHtml(String, int) exists from API 24, where flag 0 is FROM_HTML_MODE_LEGACY; older
     * releases fall back to the one-argument form.
     */
    private static Spanned toHtml(String paramString) {
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(paramString, 0);
        }
        return Html.fromHtml(paramString);
    }

    // Asks before sharing the exported file, showing its name and size.
    private void confirmShare(long length, Uri uri) {
        // The dialog shows only the last path segment of the content URI as the file name.
        String fileName = uri.getLastPathSegment();
        // Size in whole kilobytes: the shift drops the remainder, so 1,500 bytes gives 1 KB and
        // anything under 1,024 bytes gives 0.
        double kilobytes = (double)(length >> 10);
        double megabytes = kilobytes / 1024.0;
        DecimalFormat localDecimalFormat = new DecimalFormat("###.#");
        String size;
        // Example: 1,500,000 bytes shifts to 1,464 KB, which is at least 1,024, so 1464 / 1024 =
        // 1.43 is formatted by ###.# as 1.4 MB. By contrast, 5,000 bytes shifts to 4 and is shown
        // as 4 KB.
        if (kilobytes >= 1024.0) {
            StringBuilder localStringBuilder = new StringBuilder();
            localStringBuilder.append(localDecimalFormat.format(megabytes));
            localStringBuilder.append(" MB");
            size = localStringBuilder.toString();
        } else if (!(kilobytes > 0.0D)) {
            StringBuilder localStringBuilder = new StringBuilder();
            localStringBuilder.append(localDecimalFormat.format(length));
            localStringBuilder.append(" bytes");
            size = localStringBuilder.toString();
        } else {
            StringBuilder localStringBuilder = new StringBuilder();
            localStringBuilder.append(localDecimalFormat.format(kilobytes));
            localStringBuilder.append(" KB");
            size = localStringBuilder.toString();
        }
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this.activity).create();
        dialog.setTitle(getActivity().getResources().getString(R.string.WARNING));
        dialog.setMessage(toHtml(String.format(getActivity().getResources().getString(R.string.fmt_html_export_share), new Object[] { fileName, size })));
        // Cancel only closes the dialog; Continue hands the name and URI to ShareListener, which
        // builds the send intent.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.Cancel), new DismissListener(this));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.Continue), new ShareListener(this, fileName, uri));
        dialog.show();
    }

    /**
     * Names the output file from today's date and the format, then either asks about an existing
     * file of that name or creates the file and starts the task. A format of 4 gives .pdf, 16
     * gives .xls, and any other value, including 2, gives .csv, so a CSV export is named
     * CashReceipts_yyyyMMdd.csv with the date filled in.
     */
    private void startExport(int format) {
        // Bit 8 marks a start in progress, so 2 becomes 10. After recreation, onActivityCreated
        // calls startExport again for 10, 12 or 24, and normalizeMode clears the bit once the file
        // is about to be created.
        this._mode |= 8;
        String str = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Calendar.getInstance().getTime());
        if (!str.isEmpty()) {
            StringBuilder localStringBuilder = new StringBuilder();
            localStringBuilder.append("_");
            localStringBuilder.append(str);
            str = localStringBuilder.toString();
        }
        if ((format != 2) && (format != 4)) {
            if (format != 16) {
                str = String.format("CashReceipts%1$s.csv", new Object[]{str});
            } else {
                str = String.format("CashReceipts%1$s.xls", new Object[]{str});
            }
        } else if (format == 4) {
            str = String.format("CashReceipts%1$s.pdf", new Object[]{str});
        } else {
            str = String.format("CashReceipts%1$s.csv", new Object[]{str});
        }
        // From API 26 the file goes to the app's cache directory; older releases use the folder
        // given by StoragePaths.
        if (Build.VERSION.SDK_INT >= 26) {
            this._outputFile = new File(this.activity.getCacheDir().getAbsolutePath(), str);
        } else {
            this._outputFile = new File(StoragePaths.getExternalFolder(), str);
        }
        Object localObject1;
        // There is one file name per day and format, so a second export on the same day finds the
        // earlier file and asks whether to delete and rewrite it.
        if (this._outputFile.exists()) {
            localObject1 = new androidx.appcompat.app.AlertDialog.Builder(this.activity).create();
            ((androidx.appcompat.app.AlertDialog)localObject1).setMessage(toHtml(String.format(getActivity().getResources().getString(R.string.fmt_html_export_delete), new Object[]{str})));
            ((androidx.appcompat.app.AlertDialog)localObject1).setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.No), new DialogInterface.OnClickListener() {
                // No keeps the old file: the mode goes back to 1, and the share dialog is offered
                // for that file only when it is non-empty and FileProvider returns a URI.
                public final void onClick(DialogInterface dialogInterface, int paramAnonymousInt) {
                    dialogInterface.dismiss();
                    _mode = 1;
                    long l = _outputFile.length();
                    // This authority string is the same one writeCsv uses, so both paths hand
                    // ShareListener the same kind of content URI.
                    Uri localUri = FileProvider.getUriForFile(activity, "com.allelio.cashreceipt.provider", _outputFile);
                    if ((l > 0L) & (localUri != null)) {
                        confirmShare(l, localUri);
                    }
                }
            });
            final String fileName = str;
            ((androidx.appcompat.app.AlertDialog)localObject1).setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.Yes), new DialogInterface.OnClickListener() {
                // Yes deletes and recreates the file and starts the task. If delete or
                // createNewFile returns false, or the file is not writable, nothing starts and no
                // message appears; an IOException shows the cannot-write toast, and other
                // exceptions are dropped.
                public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
                    paramAnonymousDialogInterface.dismiss();
                    // Clears the pending bit, for example 10 becomes 2, so that startExportTask
                    // accepts the mode.
                    normalizeMode(_mode);
                    try {
                        if (_outputFile.delete()) {
                            if (Build.VERSION.SDK_INT >= 26) {
                                String absolutePath = activity.getCacheDir().getAbsolutePath();
                                _outputFile = new File(absolutePath, fileName);
                            } else {
                                _outputFile = new File(StoragePaths.getExternalFolder(), fileName);
                            }
                            if ((_outputFile.createNewFile()) && (_outputFile.canWrite())) {
                                startExportTask();
                            }
                        }
                    } catch (IOException localIOException) {
                        Toast.makeText(activity, getString(R.string.Cannot_write) + "\n" + localIOException.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    } catch (Exception localException) {
                    }
                    return;
                }
            });
            ((androidx.appcompat.app.AlertDialog)localObject1).show();
            return;
        }
        // A new file: clear the pending bit before creating it.
        normalizeMode(this._mode);
        // Before API 26 the external folder may not exist yet, so it is created with mkdirs when
        // missing; if mkdirs returns false, nothing further happens.
        if (Build.VERSION.SDK_INT < 26) {
            localObject1 = new File(StoragePaths.getExternalFolder());
            if (((File)localObject1).exists()) {
                try {
                    this._outputFile = new File(StoragePaths.getExternalFolder(), str);
                    // createNewFile returns false if the file already exists by now, and in that
                    // case the task is not started.
                    if ((this._outputFile.createNewFile()) && (this._outputFile.canWrite())) {
                        startExportTask();
                    }
                } catch (IOException localIOException1) {
                    Toast.makeText(this.activity, getString(R.string.Cannot_write) + "\n" + localIOException1.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                } catch (Exception localException) {
                }
                return;
            }
            if (((File)localObject1).mkdirs()) {
                try {
                    this._outputFile = new File(StoragePaths.getExternalFolder(), str);
                    if ((this._outputFile.createNewFile()) && (this._outputFile.canWrite())) {
                        startExportTask();
                    }
                } catch (IOException localIOException2) {
                    Toast.makeText(this.activity, getString(R.string.Cannot_write) + "\n" + localIOException2.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                } catch (Exception localException) {
                    return;
                }
            }
        } else {
            try {
                if ((_outputFile.createNewFile()) && (_outputFile.canWrite())) {
                    startExportTask();
                }
            } catch (IOException localIOException3){
                Toast.makeText(this.activity, getString(R.string.Cannot_write) + "\n" + localIOException3.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            } catch (Exception localException) {
                return;
            }
        }
    }


    /**
     * Maps a pending mode back to its format by keeping only the format bit: 10 gives 2, 12 gives
     * 4 and 24 gives 16. Any other value leaves _mode unchanged.
     */
    private void normalizeMode(int mode) {
        if (mode != 10) {
            if (mode != 12) {
                if (mode == 24) {
                    this._mode = mode & 16;
                }
            } else {
                this._mode = mode & 4;
            }
        } else {
            this._mode = mode & 2;
        }
    }

    /**
     * Starts the writer only when none is running and the mode is 2 or 16. Any other mode,
     * including one still carrying bit 8, returns without effect.
     */
    private void startExportTask() {
        if (!this.running) {
            int i = this._mode;
            if ((i == 2) || (i == 16)) {
                this.exportTask = new ExportFragment.ExportTask();
                // Set before execute: the task stops writing as soon as it reads running false.
                this.running = true;
                // The mode travels as the task's first parameter, and runTask picks the writer
                // from it.
                this.exportTask.execute(new Long[] { Long.valueOf(this._mode) });
                // Retained again while the task runs: onPostExecute and onCancelled drop it.
                setRetainInstance(true);
                return;
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        return paramLayoutInflater.inflate(R.layout.export, paramViewGroup, false);
    }

    /**
     * Results for request code 700 are consumed here without action; every other code goes to the
     * default handling.
     */
    @Override
    public final void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
        if (paramInt1 != 700) {
            super.onActivityResult(paramInt1, paramInt2, paramIntent);
        }
    }

    /**
     * Below API 23 the host is also bound here. attachCallbacks only reassigns the same two
     * fields, so running it again from onAttach(Context) leaves the same result.
     */
    @Override
    public final void onAttach(Activity paramActivity) {
        super.onAttach(paramActivity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            attachCallbacks(paramActivity);
        }
    }

    /**
     * Binds the host on every API level, and throws if the host does not implement Callbacks.
     */
    @Override
    public final void onAttach(Context paramContext) {
        super.onAttach(paramContext);
        attachCallbacks(paramContext);
    }

    @Override
    public final void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // Retained so that the fragment instance, its task and the running and mode flags survive
        // a configuration change.
        setRetainInstance(true);
    }

    @Override
    public final void onViewCreated(View paramView, Bundle paramBundle) {
        super.onViewCreated(paramView, paramBundle);
        cancelButton = (Button)paramView.findViewById(R.id.btn_cancel);
        Button exportButton = (Button)paramView.findViewById(R.id.btn_export);
        csvButton = ((RadioButton)paramView.findViewById(R.id.csv));
        exportingText = ((TextView)paramView.findViewById(R.id.exporting));
        pdfButton = ((RadioButton)paramView.findViewById(R.id.pdf));
        _percentageTextView = ((TextView)paramView.findViewById(R.id.progress_percent));
        progressBar = ((ProgressBar)paramView.findViewById(R.id.progress_bar));
        selectionView = paramView.findViewById(R.id.selection);
        xlsButton = ((RadioButton)paramView.findViewById(R.id.xls));
        // Radio labels come from HTML format strings whose only argument is the format name; CSV
        // and XLS share one format string and PDF uses another.
        csvButton.setText(toHtml(String.format(getActivity().getResources().getString(R.string.fmt_html_export1), new Object[] { getActivity().getResources().getString(R.string.csv) })));
        pdfButton.setText(toHtml(String.format(getActivity().getResources().getString(R.string.fmt_html_export2), new Object[] { getActivity().getResources().getString(R.string.pdf) })));
        xlsButton.setText(toHtml(String.format(getActivity().getResources().getString(R.string.fmt_html_export1), new Object[] { getActivity().getResources().getString(R.string.xls) })));
        // Cancel in the progress layout stops the export and shows a Snackbar notice.
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View paramAnonymousView)
            {
                cancelExport(true);
            }
        });
        // The first checked format sets _mode and then needs WRITE_EXTERNAL_STORAGE before
        // startExport; nothing happens if no button is checked. When a rationale is due, a
        // Snackbar whose OK action retries through PermissionRetryListener is shown, or a toast if
        // there is no view. Otherwise the system request with code 200 is made, and
        // onRequestPermissionsResult resumes the export.
        exportButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View paramAnonymousView) {
                if (csvButton.isChecked()) {
                    _mode = 2;
                    // The mode is stored before the permission request so that
                    // onRequestPermissionsResult can pass it on to startExport.
                    if (androidx.core.app.ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) { //权限判断
                        if (shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                            if (getView() != null) {
                                Snackbar.make(getView(), R.string.export_storage_permission_rationale, Snackbar.LENGTH_INDEFINITE)
                                        .setAction(R.string.OK, new PermissionRetryListener(ExportFragment.this))
                                        .show();
                            } else {
                                Toast.makeText(ThisApp.getAppContext(), getString(R.string.export_storage_permission_rationale), Toast.LENGTH_LONG).show();
                            }
                            return;
                        } else {
                            ExportFragment.this.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 200);
                            return;
                        }
                    } else {
                        ExportFragment.this.startExport(ExportFragment.this._mode);
                        return;
                    }
                }
                // Same flow as CSV, with mode 4.
                if (ExportFragment.this.pdfButton.isChecked()) {
                    ExportFragment.this._mode = 4;
                    if (androidx.core.app.ActivityCompat.checkSelfPermission(ExportFragment.this.activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                        if (ExportFragment.this.shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                            if (ExportFragment.this.getView() != null) {
                                Snackbar.make(ExportFragment.this.getView(), R.string.export_storage_permission_rationale, Snackbar.LENGTH_INDEFINITE)
                                        .setAction(R.string.OK, new PermissionRetryListener(ExportFragment.this))
                                        .show();
                            } else {
                                Toast.makeText(ThisApp.getAppContext(), ExportFragment.this.getString(R.string.export_storage_permission_rationale), Toast.LENGTH_LONG).show();
                            }
                            return;
                        } else {
                            ExportFragment.this.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 200);
                            return;
                        }
                    } else {
                        ExportFragment.this.startExport(ExportFragment.this._mode);
                        return;
                    }
                }
                // Same flow as CSV, with mode 16.
                if (ExportFragment.this.xlsButton.isChecked()) {
                    ExportFragment.this._mode = 16;
                    if (androidx.core.app.ActivityCompat.checkSelfPermission(ExportFragment.this.activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                        if (ExportFragment.this.shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                            if (ExportFragment.this.getView() != null) {
                                Snackbar.make(ExportFragment.this.getView(), R.string.export_storage_permission_rationale, Snackbar.LENGTH_INDEFINITE)
                                        .setAction(R.string.OK, new PermissionRetryListener(ExportFragment.this))
                                        .show();
                            } else {
                                Toast.makeText(ThisApp.getAppContext(), ExportFragment.this.getString(R.string.export_storage_permission_rationale), Toast.LENGTH_LONG).show();
                            }
                            return;
                        } else {
                            ExportFragment.this.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 200);
                            return;
                        }
                    } else {
                        ExportFragment.this.startExport(ExportFragment.this._mode);
                        return;
                    }
                }
            }
        });
        // PDF and XLS are hidden, so only CSV can be picked from this screen.
        pdfButton.setVisibility(View.GONE);
        xlsButton.setVisibility(View.GONE);
    }

    /**
     * Tells the host it may not finish while this screen is attached, then restores mode and
     * running from the saved state, or resets them to 1 and false on a first start.
     */
    @Override
    public final void onActivityCreated(Bundle paramBundle) {
        super.onActivityCreated(paramBundle);
        callbacks.setFinishable(false);
        if (paramBundle == null) {
            this.running = false;
            this._mode = 1;
        } else {
            this.running = paramBundle.getBoolean("isRunning");
            this._mode = paramBundle.getInt("mode");
        }
        int i = this._mode;
        // Modes 10, 12 and 24 mean a start was pending when the state was saved, so startExport is
        // called again with the format bit alone, for example 12 & 4 = 4. Modes 2, 4 and 16 show
        // the progress layout, and any other value shows the selection.
        if ((i != 2) && (i != 4)) {
            if (i == 10) {
                startExport(i & 2);
                return;
            }
            if (i == 12) {
                startExport(i & 0x4);
                return;
            }
            if (i != 16) {
                if (i == 24) {
                    startExport(i & 0x10);
                    return;
                }
                // Idle, mode 1 or any unknown value: show the format selection and hide the
                // progress views.
                cancelButton.setVisibility(View.GONE);
                exportingText.setVisibility(View.GONE);
                _percentageTextView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                selectionView.setVisibility(View.VISIBLE);
                return;
            }
        }
        // The progress layout starts at zero; the retained task's next onProgressUpdate fills it
        // in.
        cancelButton.setVisibility(View.VISIBLE);
        exportingText.setVisibility(View.VISIBLE);
        _percentageTextView.setVisibility(View.VISIBLE);
        _percentageTextView.setText(getString(R.string.zero_percent));
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        selectionView.setVisibility(View.GONE);
    }

    @Override
    public final void onSaveInstanceState(Bundle paramBundle) {
        super.onSaveInstanceState(paramBundle);
        // These keys must match the ones read back in onActivityCreated.
        paramBundle.putInt("mode", this._mode);
        paramBundle.putBoolean("isRunning", this.running);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // The host may finish again. The no-op callbacks then replace it, so task callbacks that
        // arrive later don't reach a detached activity.
        callbacks.setFinishable(true);
        callbacks = noOpCallbacks;
        activity = null;
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    /**
     * Does nothing unless running is true. cancel(false) does not interrupt the thread: writeCsv
     * notices isCancelled or running false at its next check, and AsyncTask then calls onCancelled
     * instead of onPostExecute, which removes the file. Resetting _mode to 1 brings back the
     * selection after recreation.
     */
    public final void cancelExport(boolean showMessage) {
        if (running) {
            if ((showMessage) && (getView() != null)) {
                Snackbar.make(getView(), getString(R.string.Cancelling), Snackbar.LENGTH_SHORT).show();
            }
            exportTask.cancel(false);
            exportTask = null;
            running = false;
            _mode = 1;
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public final void onViewStateRestored(Bundle paramBundle) {
        super.onViewStateRestored(paramBundle);
    }

    /**
     * Code 200 is the one used by the export button and PermissionRetryListener. A single grant
     * resumes the export with the mode stored before the request; any other result, including an
     * empty one from an interrupted request, shows a toast.
     */
    @Override
    public final void onRequestPermissionsResult(int reqcode, String permissions[], int[] grantResults) {
        if (reqcode == 200) {
            if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startExport(_mode);
                return;
            }
            Toast.makeText(activity, getString(R.string.export_storage_no_permission), Toast.LENGTH_LONG).show();
            return;
        } else {
            super.onRequestPermissionsResult(reqcode, permissions, grantResults);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reports the screen name export to Firebase Analytics; this needs activity to have been
        // set in onAttach.
        FirebaseAnalytics.getInstance(this.activity.getApplicationContext()).setCurrentScreen(this.activity, "export", null);
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Stops any running export, without a Snackbar, when the fragment is finally destroyed.
        cancelExport(false);
    }

    /**
     * The task calls setExporting(false) when it starts and setExporting(true) when it ends;
     * setFinishable is false from onActivityCreated until onDetach.
     */
    public interface Callbacks { void setExporting(boolean paramBoolean); void setFinishable(boolean paramBoolean); }

    /**
     * Runs the export off the UI thread. The parameter is the mode, progress values are a
     * percentage string and a receipt reference, and the result says whether a complete file was
     * written. As an inner class it reads the fragment's running flag, views and callbacks
     * directly.
     */
    final class ExportTask extends AsyncTask<Long, String, Boolean> {
        /**
         * Copied in onPreExecute on the UI thread; writeCsv uses outputFile and activity for the
         * FileProvider URI and fills in fileLength and uri for onPostExecute.
         */
        Activity activity;
        File outputFile;
        long fileLength;
        Uri uri;

        private ExportTask() {
        }

        /**
         * Dispatches on the first parameter: 2 writes the CSV, while 4 and 16 return false, with 4
         * first waiting 5 seconds if still running. An empty parameter list also returns false.
         */
        private Boolean runTask(Long... params) {
            if (params.length > 0) {
                int i = params[0].intValue();
                if (i == 2) {
                    return writeCsv();
                }
                if (i == 4) {
                    if (params.length > 1) {
                        try {
                            params[1].longValue();
                        } catch (NumberFormatException localNumberFormatException) {}
                    }
                    if (params.length > 2) {
                        try {
                            params[2].longValue();
                        } catch (NumberFormatException localNumberFormatException) {}
                    }
                    if ((!this.isCancelled()) && (ExportFragment.this.running)) {
                        SystemClock.sleep(5000L);
                    }
                    return Boolean.valueOf(false);
                }
                if (i == 16) {
                    return Boolean.valueOf(false);
                }
            }
            return Boolean.valueOf(false);
        }

        /**
         * Pads Double.toString output to two decimals: 12.5 becomes 12.50 and 100.0 becomes
         * 100.00. Strings with two or more decimals pass through unchanged, as do exponent forms
         * such as 1.0E7 for values of 10,000,000 or more, whose dot is not second to last.
         */
        private static String formatAmount(double amount) {
            String str = String.valueOf(amount);
            // Only strings with no dot at all, such as NaN or Infinity, reach this branch, since
            // Double.toString writes a dot for every finite value.
            if (str.indexOf('.') == -1) {//没有点
                StringBuilder localObject = new StringBuilder();
                localObject.append(str);
                localObject.append(".00");
                str = localObject.toString();
            } else if (str.indexOf('.') == str.length() - 2) {//點的位置在倒數第二，只有1個小數點
                StringBuilder localObject = new StringBuilder();
                localObject.append(str);
                localObject.append("0");
                str = localObject.toString();
            }
            return str;
        }

        /**
         * Writes a header line and then one CRLF-terminated line per receipt in UTF-8, book by
         * book, and returns running at the end. Text fields are quoted, with inner double quotes
         * turned into single quotes, and amounts stored in cents are written as decimals. Any
         * exception, including a method value that is not a number, ends the export with false;
         * the finally block closes the cursor and all three stream layers.
         */
        private boolean writeCsv() {
            BufferedWriter writer = null;
            FileOutputStream fos = null;
            OutputStreamWriter fileWriter = null;
            Cursor returnableCursor = null;
            try {
                // Appends to the empty file that startExport has just created.
                fos = new FileOutputStream(outputFile, true);
                fileWriter= new OutputStreamWriter(fos,"UTF-8");
                writer = new BufferedWriter(fileWriter);
                ReceiptDatabase database=ReceiptDatabase.getInstance(ExportFragment.this.activity);
                int bookCount=database.countBooks();
                int receiptCount=(int)database.countReceipts();
                String line = "";
                int bookID = 0;
                // The book column is added only when there is more than one book, and the time
                // column only when Settings.useReceiptTime is on; each row below adds the same
                // optional cells under the same conditions.
                if (bookCount > 1) {
                    line += "\"" + ThisApp.getAppContext().getString(R.string.export_col_00) + "\",";
                }
                line += "\"" + ThisApp.getAppContext().getString(R.string.export_col_01) + "\","
                        + "\"" + ThisApp.getAppContext().getString(R.string.export_col_02) + "\",";
                if (Settings.useReceiptTime) {
                    line += "\"" + ThisApp.getAppContext().getString(R.string.export_col_03) + "\",";
                }
                line += "\"" + ThisApp.getAppContext().getString(R.string.export_col_04) + "\",";
                line += "\"" + ThisApp.getAppContext().getString(R.string.export_col_05) + "\",";
                line += "\"" + ThisApp.getAppContext().getString(R.string.export_col_06) + "\",";
                line += "\"" + ThisApp.getAppContext().getString(R.string.export_col_07) + "\",";
                line += "\"" + ThisApp.getAppContext().getString(R.string.export_col_08) + "\",";
                line += "\"" + ThisApp.getAppContext().getString(R.string.export_col_09) + "\",";
                line += "\"" + ThisApp.getAppContext().getString(R.string.export_col_10) + "\",";
                line += "\"" + ThisApp.getAppContext().getString(R.string.export_col_11) + "\",";
                line += "\"" + ThisApp.getAppContext().getString(R.string.export_col_12) + "\"";
                line += ",\"" + ThisApp.getAppContext().getString(R.string.export_col_13) + "\"";
                writer.write(line + "\r\n");
                //此处为向表格对应列中写入数据内容
                line="";
                long cents;
                // Payment method names; the method column stores a 1-based index into this array.
                String[] methods = getActivity().getResources().getStringArray(R.array.method);//此处为付款方式表格中对应的名称
                double totalValue;
                // These are declared outside the loop, so a row without a receipt_style or
                // tax_type column reuses the previous row's value.
                String receipt_style = null;
                String tax_type = null;
                String receiptNumber = null;
                int reCount=0;// rows written so far, across all books
                // findNextBook is given the previous ID, starting from 0, so each pass moves on to
                // the next book. The loop ends after bookCount books, or as soon as the export is
                // cancelled.
                for(int i=0;i<bookCount;i++) {
                    if(!this.isCancelled() && ExportFragment.this.running)
                    {
                        bookID=database.findNextBook(bookID);
                        receiptNumber = null;
                        // Closes the previous book's cursor before opening the next one.
                        if (returnableCursor != null) {
                            returnableCursor.close();
                        }
                        returnableCursor = database.queryReceipts(bookID, null, null);//查询bookid中的数据
                        // Cancellation is also checked for each row, so a cancel stops the export
                        // within one row.
                        while(returnableCursor.moveToNext()&& !this.isCancelled() && ExportFragment.this.running) {//将其放入到表格中
                            line = "";
                            reCount++;
                            if (bookCount > 1) {
                                line = "\"" + database.getBookName(bookID) + "\",";//book名称
                            }
                            //收据号
                            int index = returnableCursor.getColumnIndex("receipt_ref");
                            if (index != -1) {
                                receiptNumber = returnableCursor.getString(index);
                                line += "\"" + receiptNumber + "\"";
                            }
                            line += ",";
                            //日期
                            index = returnableCursor.getColumnIndex("recvd_on");
                            if (index != -1) {
                                line += "\"" + returnableCursor.getString(index).replace('\"', '\'') + "\"";
                            }
                            line += ",";
                            //插入時間
                            if (Settings.useReceiptTime) {
                                index = returnableCursor.getColumnIndex("recvd_at");
                                if (index != -1) {
                                    // A null time is written as an empty quoted cell so later
                                    // columns stay aligned; when the column is missing, only the
                                    // separator is added.
                                    String string = returnableCursor.getString(index);
                                    if (string != null) {
                                        line += "\"" + string.replace('\"', '\'') + "\"";
                                    } else {
                                        line += "\"\"";
                                    }
                                }
                                line += ",";
                            }
                            //from
                            index = returnableCursor.getColumnIndex("recvd_from");
                            if (index != -1) {
                                line += "\"" + returnableCursor.getString(index).replace('\"', '\'') + "\"";
                            }
                            line += ",";
                            //for
                            index = returnableCursor.getColumnIndex("recvd_for");
                            if (index != -1) {
                                line += "\"" + returnableCursor.getString(index).replace('\"', '\'') + "\"";
                            }
                            line += ",";
                            //by
                            index = returnableCursor.getColumnIndex("recvd_by");
                            if (index != -1) {
                                line += "\"" + returnableCursor.getString(index).replace('\"', '\'') + "\"";
                            }
                            line += ",";
                            //units
                            index = returnableCursor.getColumnIndex("units");
                            if (index != -1) {
                                line += "\""+ returnableCursor.getString(index).replace('\"', '\'') + "\"";
                            }
                            line += ",";
                            //style
                            index = returnableCursor.getColumnIndex("receipt_style");
                            if (index != -1) {
                                receipt_style = returnableCursor.getString(index);
                            }
                            //tax
                            index = returnableCursor.getColumnIndex("tax_type");
                            if (index != -1) {
                                tax_type = returnableCursor.getString(index);
                            }
                            // Receipts with style M and a tax type other than N get three amount
                            // cells: tax-exclusive, tax and total. Example: exclusive 10000 and
                            // recvd_value 11500 cents give 100.00, 15.00 and 115.00, with the tax
                            // rounded to cents as round(1500.0) / 100.
                            if ((receipt_style != null)
                                    && (receipt_style.equals("M"))
                                    && (tax_type != null)
                                    && (tax_type.equals("N")) == false) {
                                double exclusiveValue;
                                index = returnableCursor.getColumnIndex("exclusive");
                                if (index != -1) {
                                    cents = returnableCursor.getLong(index);
                                    exclusiveValue = ((double) cents / 100);
                                } else {
                                    exclusiveValue = 0.0D;
                                }
                                index = returnableCursor.getColumnIndex("recvd_value");
                                if (index != -1) {
                                    cents = returnableCursor.getLong(index);
                                    totalValue = ((double) cents / 100);
                                } else {
                                    totalValue = 0.0D;
                                }
                                line = line + formatAmount(exclusiveValue) + ",";
                                line = line + formatAmount(Math.round((totalValue - exclusiveValue) * 100) / 100.0) + ",";
                                line = line + formatAmount(totalValue) + ",";
                            } else {
                                // Other receipts leave the exclusive and tax cells empty and write
                                // only the total, or nothing at all if recvd_value is missing.
                                line = line + ",";
                                line = line + ",";
                                index = returnableCursor.getColumnIndex("recvd_value");
                                if (index != -1) {
                                    cents = returnableCursor.getLong(index);
                                    totalValue = ((double) cents / 100);
                                    line = line + formatAmount(totalValue);
                                }
                                line = line + ",";
                            }
                            // The outstanding balance is written only when it is non-zero, so 0
                            // cents leaves the cell empty, while 2550 cents gives 25.50.
                            index = returnableCursor.getColumnIndex("outstanding");
                            if (index != -1) {
                                cents = returnableCursor.getLong(index);
                                double balanceValue = (double) cents / 100;
                                if (balanceValue != 0.0D) {
                                    line = line + formatAmount(balanceValue);//本次欠款
                                }
                            }

                            line += ",";//method
                            index = returnableCursor.getColumnIndex("method");
                            if (index != -1) {
                                String method = returnableCursor.getString(index);
                                // Example: with four method names, stored values 1 to 4 pick
                                // methods[0] to methods[3], and 0, 5 or null leave the cell empty.
                                if ((method != null) &&
                                        ((Integer.valueOf(method) > 0) && (Integer.valueOf(method) < methods.length + 1)))
                                {
                                    line += "\"" + methods[(Integer.valueOf(method) - 1)] + "\"";
                                }
                            }

                            line += ",";//cancelled
                            // The match ignores case, so t and T both give the localised CANCELLED
                            // text.
                            if (returnableCursor.getString(returnableCursor.getColumnIndex("cancelled"))
                                    .equalsIgnoreCase("T"))
                            {//withdrawn
                                line += "\"" + getString(R.string.CANCELLED) + "\"";
                            }
                            writer.write(line + "\r\n");//此处写入表格

                            // The percentage counts the rows written so far across all books,
                            // divided by the count across all books.
                            int percentage = (int)((double)reCount * 100.0D / (double)receiptCount);
                            // Example: the 37th row of 150 receipts gives 37 * 100 / 150 = 24,
                            // truncated. The reference sent is the receipt_ref read for this book,
                            // or null if that column is missing.
                            publishProgress(new String[]{Integer.toString(percentage), receiptNumber});
                            // Waits 30 ms per row while still running, so 150 receipts take at
                            // least 4.5 seconds.
                            if ((!this.isCancelled()) && (ExportFragment.this.running)) {
                                SystemClock.sleep(30L);
                            }
                        }
                    }
                    else{
                        break;
                    }
                }
                if (returnableCursor != null) {
                    returnableCursor.close();
                }
                // Every layer is flushed before the length is read, so fileLength covers all the
                // rows written.
                writer.flush();
                fileWriter.flush();
                fos.flush();
                // The URI uses the same provider authority as startExport; onPostExecute offers
                // sharing only when uri is set.
                if (this.outputFile.exists()) {
                    this.fileLength = this.outputFile.length();
                    this.uri = FileProvider.getUriForFile(this.activity, "com.allelio.cashreceipt.provider", this.outputFile);
                }
                return ExportFragment.this.running;
            } catch (Exception ex) {
                    return false;
            }finally {
                if (returnableCursor != null) {
                   // Close the overall cursor
                    returnableCursor.close();
                }
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception ex) {}
                }
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (Exception ex) {}
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ex) {}
                }
            }

        }

        @Override
        protected final Boolean doInBackground(Long... params) {
            return runTask(params);
        }

        /**
         * Runs on the UI thread in place of onPostExecute once the background work returns after
         * cancel(false). It restores the selection layout, tells the host that exporting has
         * ended, deletes the file and ends retention.
         */
        @Override
        protected final void onCancelled() {
            ExportFragment.this.running = false;
            cancelButton.setVisibility(View.GONE);
            exportingText.setVisibility(View.GONE);
            _percentageTextView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            selectionView.setVisibility(View.VISIBLE);
            callbacks.setExporting(true);
            if (ExportFragment.this._outputFile.exists()) {
                ExportFragment.this._outputFile.delete();
            }
            setRetainInstance(false);
        }

        /**
         * On success with a URI, shows the share dialog and resets the mode to 1; on failure only
         * the toast appears, and _mode keeps its format value. Both paths restore the selection
         * layout and end retention.
         */
        @Override
        protected final void onPostExecute(Boolean success) {
            ExportFragment.this.running = false;
            if (success) {
                if (this.uri != null) {
                    confirmShare(this.fileLength, this.uri);
                    _mode = 1;
                }
            } else {
                // The writer failed, for example on a receipt field it could not read.
                Toast.makeText(ThisApp.getAppContext(), getString(R.string.Cannot_write), Toast.LENGTH_SHORT).show();
            }
            cancelButton.setVisibility(View.GONE);
            exportingText.setVisibility(View.GONE);
            _percentageTextView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            selectionView.setVisibility(View.VISIBLE);
            callbacks.setExporting(true);
            setRetainInstance(false);
        }

        /**
         * Runs on the UI thread before the background work: it switches to the progress layout,
         * takes the activity and output file for use off the UI thread, and tells the host that
         * exporting has begun.
         */
        @Override
        protected final void onPreExecute() {
            cancelButton.setVisibility(View.VISIBLE);
            exportingText.setVisibility(View.VISIBLE);
            _percentageTextView.setVisibility(View.VISIBLE);
            _percentageTextView.setText(getString(R.string.zero_percent));
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            selectionView.setVisibility(View.GONE);
            this.activity = ExportFragment.this.activity;
            this.outputFile = ExportFragment.this._outputFile;
            this.uri = null;
            callbacks.setExporting(false);
        }

        @Override
        protected final void onProgressUpdate(String[] values) {
            // values[0] is the percentage and values[1] the receipt reference; the bar is scaled
            // to its maximum, so 24 with a maximum of 1000 gives 240.
            int i = Integer.parseInt(values[0]);
            String str = values[1];
            _percentageTextView.setText(String.format(getString(R.string.fmt_percent_with_ref), new Object[] { values[0], str }));
            progressBar.setProgress(i * progressBar.getMax() / 100);
        }
    }
}
