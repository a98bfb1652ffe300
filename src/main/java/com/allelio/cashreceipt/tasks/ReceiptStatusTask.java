/*
 * Applies a status change to one stored receipt on a background thread and then tells the preview
 * panel's fragment callbacks which receipt changed. The caller passes two Long values, an action
 * code and the receipt id. doInBackground writes to the receipt tables through the shared
 * ReceiptDatabase instance and returns the id to report, which onPostExecute hands to
 * onReceiptUpdated.
 */
package com.allelio.cashreceipt.tasks;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;
import com.allelio.cashreceipt.view.ReceiptPreviewPanel;

import java.lang.ref.WeakReference;

public final class ReceiptStatusTask extends AsyncTask<Long, Void, Long> {
    /**
     * Held weakly so the task does not keep the panel alive; if the reference has been cleared,
     * the callback is skipped.
     */
    private final WeakReference<ReceiptPreviewPanel> viewRef;

    public ReceiptStatusTask(ReceiptPreviewPanel view) {
        viewRef = new WeakReference<ReceiptPreviewPanel>(view);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Long doInBackground(Long ... params) {
        // Stays 0 when there are not exactly two parameters or when the receipt is erased, so 0
        // reaches the callback in those cases.
        long updatedId = 0L;
        if (params.length == 2) {
            final long recId = params[1];
            final ReceiptDatabase database = ReceiptDatabase.getInstance(ThisApp.getAppContext());

            // 1 marks the receipt cancelled, 2 erases it, 3 clears the cancelled mark
            switch (params[0].intValue()) {
                case 1: {
                    final SQLiteDatabase db = database.getWritableDatabase();
                    final ContentValues data = new ContentValues();
                    data.put("cancelled", "T");
                    db.update("receipt",
                            data,
                            "_id = ?",
                            new String[]{String.valueOf(recId)});
                    updatedId = recId;
                    break;
                }
                // Removes the receipt's item rows, matched on rec_id, before the receipt row
                // itself.
                case 2: {
                    final SQLiteDatabase db = database.getWritableDatabase();
                    db.delete("receipt_item",
                            "rec_id = ?",
                            new String[]{String.valueOf(recId)});
                    db.delete("receipt",
                            "_id = ?",
                            new String[]{String.valueOf(recId)});
                    // an erased receipt reports no id
                    break;
                }
                case 3: {
                    final ContentValues data = new ContentValues();
                    final SQLiteDatabase db = database.getWritableDatabase();
                    data.put("cancelled", "F");
                    db.update("receipt",
                            data,
                            "_id = ?",
                            new String[]{String.valueOf(recId)});
                    updatedId = recId;
                    break;
                }
                // Unknown action codes write nothing but still report the id.
                default:
                    updatedId = recId;
                    break;
            }
        }
        return updatedId;
    }

    @Override
    protected void onPostExecute(Long rec_id) {
        try {
            final ReceiptPreviewPanel view = viewRef.get();
            if (view != null) {
                final long id = rec_id;
                try {
                    // IllegalStateException and NullPointerException from the callback chain, such
                    // as a null receiptFragment or callbacks field, are logged to Crashlytics
                    // instead of crashing the UI thread. Each log carries a tag naming the layer
                    // and the kind of exception.
                    try {
                        view.receiptFragment.callbacks.onReceiptUpdated(id);
                    } catch (IllegalStateException e) {
                        Crashlytics.log("RF_ARU_" + "_I");
                        Crashlytics.logException(e);
                    } catch (NullPointerException e) {
                        Crashlytics.log("RF_ARU_" + "_N");
                        Crashlytics.logException(e);
                    }
                } catch (IllegalStateException e) {
                    Crashlytics.log("RS_ARU_" + "_I");
                    Crashlytics.logException(e);
                } catch (NullPointerException e) {
                    Crashlytics.log("RS_ARU_" + "_N");
                    Crashlytics.logException(e);
                }
            }
        } catch (IllegalStateException e) {
            Crashlytics.log("RUT_OPE_" + "_I");
            Crashlytics.logException(e);
        } catch (NullPointerException e) {
            Crashlytics.log("RUT_OPE_" + "_N");
            Crashlytics.logException(e);
        }
    }
}
