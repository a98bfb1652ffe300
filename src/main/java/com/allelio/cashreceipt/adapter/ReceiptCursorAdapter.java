/*
 * Binds receipt rows from a cursor into list items and reports taps to an OnReceiptClickListener
 * while tracking one selected row. bindItem copies each optional column into its view when both
 * the column and the view exist, formats the stored long value as money, and for rows whose book
 * differs from Settings.book reads that book's number format from the settings table. onClick
 * toggles selection using the selectedView and selectedPosition fields inherited from
 * CursorRecyclerAdapter, moves the shared cursor to the tapped row and passes it to the listener.
 * IllegalStateException and StaleDataException are logged to Crashlytics with a trail of step
 * letters instead of being thrown on.
 */
package com.allelio.cashreceipt.adapter;

import android.database.Cursor;
import android.database.StaleDataException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;
import com.allelio.cashreceipt.model.Money;
import com.allelio.cashreceipt.model.Settings;

/**
 * Uses the raw CursorRecyclerAdapter type, so bindItem receives a plain RecyclerView.ViewHolder
 * and must cast it.
 */
public final class ReceiptCursorAdapter extends CursorRecyclerAdapter implements View.OnClickListener {


    /**
     * Receives every click; set once in the constructor and not null-checked in onClick.
     */
    private OnReceiptClickListener listener;


    /**
     * Constructor that takes the listener for handling touch events.
     *
     * @param listener to notify if a receipt is clicked.
     */
    public ReceiptCursorAdapter(final OnReceiptClickListener listener) {
        this.listener = listener;
    }


    /**
     * This one adapter is the click listener for every inflated item, so onClick has to work out
     * the position from the clicked view itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Create a new view.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.receipt_list_item, parent,
                false);
        // Set the view's click listener.
        view.setOnClickListener(this);

        return new ReceiptViewHolder(view);
    }


    /**
     * Bind the information in the cursor to the view holder.
     *
     * @param cursor from which receipt information is read.
     */
    protected void bindItem(final RecyclerView.ViewHolder hldr, final Cursor cursor) {
        final ReceiptViewHolder holder = (ReceiptViewHolder) hldr;

        // Each column is optional; a missing column, or a layout without the matching view, leaves
        // that view's text as the holder's previous row left it.
        int col = cursor.getColumnIndex("_id");
        if (col != -1) {
            if (holder.idView != null) {
                holder.idView.setText(cursor.getString(col));
            }
        }

        // book stays 0 when the column is absent, which takes the per-book format path unless
        // Settings.book is also 0.
        int b_col = cursor.getColumnIndex("book");
        int book = 0;
        if (b_col != -1) {
            book = cursor.getInt(b_col);
        }

        col = cursor.getColumnIndex("recvd_on");
        if (col != -1) {
            if (holder.dateView != null) {
                holder.dateView.setText(cursor.getString(col));
            }
        }

        col = cursor.getColumnIndex("recvd_at");
        if (col != -1) {
            if (holder.timeView != null) {
                final String time = cursor.getString(col);
                // A null or empty time clears the previous text, so a recycled holder never
                // shows an older row's time.
                holder.timeView.setText("");
                if (time != null && !time.isEmpty()) {
                    holder.timeView.setText(time);
                }
            }
        }

        col = cursor.getColumnIndex("receipt_ref");
        if (col != -1) {
            if (holder.numberView != null) {
                holder.numberView.setText(cursor.getString(col));
            }
        }

        col = cursor.getColumnIndex("currency");
        if (col != -1) {
            if (holder.currencyView != null) {
                holder.currencyView.setText(cursor.getString(col));
            }
        }

        col = cursor.getColumnIndex("recvd_value");
        if (col != -1) {
            if (holder.valueView != null) {

                // recvd_value is stored as a long; Money wraps it and format renders it with the
                // chosen pattern.
                Money value = new Money(cursor.getLong(col));

                // Pattern used when the row belongs to the book held in Settings.book.
                String number_format = Settings.getNumberFormat();
                // Every book except Settings.book reads its own format from the settings table
                // instead of the global one.
                if (book != Settings.book) {

                    String fmt = null;

                    final ReceiptDatabase database = ReceiptDatabase.getInstance(ThisApp.getContext());
                    final SQLiteDatabase db = database.getReadableDatabase();

                    // Newest settings row first ("_id DESC"), so when a book has several rows the
                    // most recent money_format wins.
                    final Cursor c = db.query("settings",
                            new String[]{"_id", "book", "money_format"},
                            "book = ?", new String[]{Integer.toString(book)}, null, null,
                            "_id DESC");

                    // On a fresh cursor moveToNext moves to the first row; it returns false on an
                    // empty result, leaving fmt null.
                    boolean success = c.moveToNext();
                    if (success && (c.getCount() > 0)) {
                        int f_col = c.getColumnIndex("money_format");
                        if (f_col != -1) {
                            fmt = c.getString(f_col);
                            // A stored "##,###,##0.00" is replaced by "#,###,##0.00" before use;
                            // any other stored pattern passes through unchanged.
                            if (TextUtils.equals(fmt, "##,###,##0.00")) {
                                fmt = "#,###,##0.00";
                            }
                        }
                    }

                    if (!c.isClosed()) {
                        c.close();
                    }

                    // Example: no settings row, or a null or empty money_format, gives
                    // "#,###,##0.00"; otherwise the stored pattern is used as read.
                    number_format = TextUtils.isEmpty(fmt) ? "#,###,##0.00" : fmt;
                }

                // For rows of other books this runs one settings query per bound row.
                holder.valueView.setText(value.format(number_format));
            }
        }

        col = cursor.getColumnIndex("recvd_from");
        if (col != -1) {
            if (holder.fromView != null) {
                holder.fromView.setText(cursor.getString(col));
            }
        }

        col = cursor.getColumnIndex("recvd_for");
        if (col != -1) {
            if (holder.forView != null) {
                holder.forView.setText(cursor.getString(col));
            }
        }

        col = cursor.getColumnIndex("cancelled");
        if (col != -1) {
            // Only "T" or "t" marks a row cancelled; any other text hides the marker, and
            // INVISIBLE keeps its space so the item's layout does not shift.
            final boolean is_cancelled = cursor.getString(col).equalsIgnoreCase("T");
            if (is_cancelled) {
                holder.cancelledView.setVisibility(View.VISIBLE);
            } else {
                holder.cancelledView.setVisibility(View.INVISIBLE);
            }
        } else {
            // With no cancelled column the marker is hidden, so a recycled holder never keeps a
            // previous row's cancelled state.
            holder.cancelledView.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Callback method to be invoked when an item in this AdapterView has been
     * clicked.
     *
     * @param view The view that was clicked.
     */
    public void onClick(final View view) {
        // triage gains one letter per step reached, and the letters logged with an exception show
        // how far the click got; for example "RA_abgcdf_i" means a newly selected row's listener
        // threw IllegalStateException.
        String triage = "RA_";
        try {
            triage += "a";
            // The cast assumes the item's direct parent is the RecyclerView.
            final RecyclerView parent = (RecyclerView) view.getParent();
            if (parent != null) {
                triage += "b";
                // Layout position, which can differ from the adapter position while changes are
                // pending.
                final int position = parent.getChildLayoutPosition(view);

                if (position != RecyclerView.NO_POSITION) {
                    triage += "g";
                    // Captured before selectedPosition changes so the listener gets both the new
                    // and the previous index.
                    final int old_sel = selectedPosition;

                    triage += "c";
                    final boolean is_selected = view.isSelected();
                    final Cursor cursor;
                    // Tapping an unselected item selects it; tapping the selected one clears the
                    // selection and passes a null cursor to the listener.
                    if (!is_selected) {
                        triage += "d";
                        if (selectedView != null) {
                            // Clears the previous highlight at once instead of waiting for that
                            // row to be rebound.
                            selectedView.setSelected(false);
                        }

                        // Indicate which item the adapter is updating.
                        notifyItemChanged(position);
                        // The rebind requested by notifyItemChanged reads this value in
                        // onBindViewHolder and marks the item selected.
                        selectedPosition = position;

                        // Get the current row of data.
                        cursor = moveCursorTo(position);
                    } else {
                        triage += "e";
                        cursor = null;
                        // NO_POSITION means nothing is selected, so no later bind marks an item.
                        selectedPosition = RecyclerView.NO_POSITION;
                    }

                    triage += "f";
                    try {
                        // Exceptions of these two types from the listener stop here and never
                        // reach the outer handler; lowercase suffixes mark this inner catch,
                        // uppercase ones the outer catch.
                        listener.onReceiptClick(cursor, view, position, old_sel);
                    } catch (IllegalStateException ex) {
                        triage += "_i";
                        Crashlytics.log(triage);
                        Crashlytics.logException(ex);
                    } catch (StaleDataException ex) {
                        triage += "_s";
                        Crashlytics.log(triage);
                        Crashlytics.logException(ex);
                    }
                }
            }

        } catch (IllegalStateException ex) {
            triage += "_I";
            Crashlytics.log(triage);
            Crashlytics.logException(ex);
        } catch (StaleDataException ex) {
            triage += "_S";
            Crashlytics.log(triage);
            Crashlytics.logException(ex);
        }
    }

    /**
     * Interface for notifying the listener that a list item has been touched.
     */
    public interface OnReceiptClickListener {
        /**
         * data sits on the tapped row, or is null when the tap cleared the selection; old_index is
         * the previous selectedPosition, which may be NO_POSITION.
         */
        void onReceiptClick(final Cursor data, final View view, final int index, final int old_index);
    }


    /**
     * Provide a reference to the views for each data item.
     */
    static final class ReceiptViewHolder extends RecyclerView.ViewHolder {
        /**
         * Any of these views is null if the layout lacks its id; bindItem checks each one for null
         * except cancelledView.
         */
        final TextView idView;
        final TextView dateView;
        final TextView timeView;
        final TextView numberView;
        final TextView currencyView;
        final TextView valueView;
        final TextView fromView;
        final TextView forView;
        final View cancelledView;

        ReceiptViewHolder(final View view) {
            super(view);

            this.idView = view.findViewById(R.id.receipt_id);
            this.dateView = view.findViewById(R.id.receipt_date);
            this.timeView = view.findViewById(R.id.receipt_time);
            this.numberView = view.findViewById(R.id.receipt_no);
            this.currencyView = view.findViewById(R.id.receipt_currency);
            this.valueView = view.findViewById(R.id.receipt_value);
            this.fromView = view.findViewById(R.id.receipt_from);
            this.forView = view.findViewById(R.id.receipt_for);
            this.cancelledView = view.findViewById(R.id.cancelled);
        }
    }
}
