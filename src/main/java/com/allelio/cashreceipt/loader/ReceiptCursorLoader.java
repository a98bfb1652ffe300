package com.allelio.cashreceipt.loader;

import android.content.Context;
import android.database.Cursor;

import com.allelio.cashreceipt.crypto.ReceiptDatabase;

/**
 * Loads the currencies table off the main thread.
 */
public class ReceiptCursorLoader extends QueryCursorLoader {

    public ReceiptCursorLoader(Context context) {
        super(context, 0, null, null);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor result = ReceiptDatabase.getInstance(getContext()).queryCurrencies();
        result.getCount();
        return result;
    }
}
