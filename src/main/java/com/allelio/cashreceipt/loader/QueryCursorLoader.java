package com.allelio.cashreceipt.loader;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

import com.allelio.cashreceipt.crypto.ReceiptDatabase;

/**
 * Loads the receipts of one book that match a selection, off the main thread, and closes the
 * cursor it replaces.
 */
public class QueryCursorLoader extends AsyncTaskLoader<Cursor> {
    private final int book;
    private final String selection;
    private final String[] args;
    private Cursor cursor;

    public QueryCursorLoader(Context context, int book, String selection, String[] args) {
        super(context);
        this.book = book;
        this.selection = selection;
        this.args = args;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor result = ReceiptDatabase.getInstance(getContext()).queryReceipts(book, selection, args);
        result.getCount();
        return result;
    }

    @Override
    public void onCanceled(Cursor data) {
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }

    @Override
    public void deliverResult(Cursor data) {
        Cursor old = cursor;
        cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        if (old != null && old != data && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
