/*
 * Shows each currency row from a cursor as one formatted line and, on tap, finds the matching
 * database row and copies its symbol and unit names into the settings fragment tagged "settings1".
 * Binding reads five optional columns, formats them with the fmt_currency string resource, and
 * keeps only the resulting text on the holder. The click handler recovers the row by querying all
 * currencies again and comparing each row's formatted text with the clicked text, so two rows that
 * format identically resolve to the first one. Apart from the cursor held by the base adapter, the
 * only state is the fragment manager supplied at construction.
 */
package com.allelio.cashreceipt.adapter;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;
import com.allelio.cashreceipt.settings.SettingsFragment2;

/**
 * Extends the raw CursorRecyclerAdapter type, so the base passes plain RecyclerView.ViewHolder
 * objects to bindItem, and the cast there relies on onCreateViewHolder always returning a
 * CurrencyViewHolder.
 */
public final class CurrencyCursorAdapter extends CursorRecyclerAdapter {

    /**
     * FragmentManager used to display fragments.
     */
    final FragmentManager fragmentManager;


    /**
     * Constructor
     */
    public CurrencyCursorAdapter(final FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }


    /**
     * Every view type inflates the same currency_item layout; viewType is ignored.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Create a new view.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.currency_item, parent,
                false);

        return new CurrencyViewHolder(view);
    }


    /**
     * Bind the information in the cursor to the view holder.
     * @param cursor from which currency information is read.
     */
    protected void bindItem(final RecyclerView.ViewHolder hldr, final Cursor cursor) {
        final CurrencyViewHolder holder = (CurrencyViewHolder) hldr;

        String currency_symbol = "";
        // getColumnIndex returns -1 when the cursor lacks the column, and each lookup then keeps
        // its empty-string default, so a query missing a column still binds with that slot empty.
        int idx = cursor.getColumnIndex("symbol");
        if (idx != -1) {
            currency_symbol = cursor.getString(idx);
        }

        String unit = "", units = "", subunit = "", subunits = "";

        idx = cursor.getColumnIndex("unit");
        if (idx != -1) {
            unit = cursor.getString(idx);
        }
        idx = cursor.getColumnIndex("units");
        if (idx != -1) {
            units = cursor.getString(idx);
        }
        idx = cursor.getColumnIndex("subunit");
        if (idx != -1) {
            subunit = cursor.getString(idx);
        }
        idx = cursor.getColumnIndex("subunits");
        if (idx != -1) {
            subunits = cursor.getString(idx);
        }

        // The five values fill fmt_currency's placeholders in the order symbol, unit, units,
        // subunit, subunits; the click handler rebuilds the same string, and the two must stay
        // identical for the lookup to find the row.
        holder.contentView.setText(String.format(ThisApp.getContext().getString(R.string.fmt_currency), currency_symbol,
                unit, units, subunit, subunits));

        // A new listener is attached on every bind, replacing the one from the holder's previous
        // row; it captures the holder rather than the row, so it reads whatever text the holder
        // shows at click time.
        holder.rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The displayed text is the only key carried from the bound row to the click; the
                // cursor position is not kept.
                final String find = holder.contentView.getText().toString();

                // Search for the matching currency in the database.
                final ReceiptDatabase currencyDatabase = ReceiptDatabase.getInstance(ThisApp.getContext());
                // Opens a separate cursor over all currencies instead of using the adapter's
                // cursor, whose position moves as other rows are bound.
                final Cursor cursor = currencyDatabase.queryCurrencies();
                // A null or empty result skips the search, and the close check below still runs.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    boolean done = false;
                    // Linear scan that stops at the first row whose formatted text matches, or
                    // after the last row with no match, in which case nothing is copied.
                    while (!cursor.isAfterLast() && !done) {
                        String c_symbol = "", u = "", us = "", su = "", sus = "";
                        int idx = cursor.getColumnIndex("symbol");
                        if (idx != -1) {
                            c_symbol = cursor.getString(idx);
                        }
                        idx = cursor.getColumnIndex("unit");
                        if (idx != -1) {
                            u = cursor.getString(idx);
                        }
                        idx = cursor.getColumnIndex("units");
                        if (idx != -1) {
                            us = cursor.getString(idx);
                        }
                        idx = cursor.getColumnIndex("subunit");
                        if (idx != -1) {
                            su = cursor.getString(idx);
                        }
                        idx = cursor.getColumnIndex("subunits");
                        if (idx != -1) {
                            sus = cursor.getString(idx);
                        }

                        // Check whether this row formats to the clicked currency text.
                        String currency = String.format(ThisApp.getContext().getString(R.string.fmt_currency), c_symbol,
                                u, us, su, sus);
                        // Comparison is exact and case-sensitive, so any difference between the
                        // string built here and the one shown makes every row miss.
                        if (currency.equals(find)) {
                            // Copy the matching currency into the settings fragment.
                            final Fragment fragment = fragmentManager.findFragmentByTag("settings1");
                            // Only a SettingsFragment2 registered under the tag "settings1"
                            // receives the values; if it is absent or of another type, the match
                            // still ends the loop but nothing is set and no callback fires.
                            if (fragment != null && fragment instanceof SettingsFragment2) {
                                ((SettingsFragment2) fragment).currencySymbol.setText(c_symbol);
                                ((SettingsFragment2) fragment).unit.setText(u);
                                ((SettingsFragment2) fragment).units.setText(us);
                                ((SettingsFragment2) fragment).subunit.setText(su);
                                ((SettingsFragment2) fragment).subunits.setText(sus);
                                ((SettingsFragment2) fragment).callbacks.onCurrencyPicked();
                            }

                            // Ends the loop with the cursor still on the matched row.
                            done = true;
                        } else {
                            // Advances only on a miss; without it the loop would never end on a
                            // non-matching row.
                            cursor.moveToNext();
                        }
                    }
                }

                // Closes the search cursor on every path, including an empty result or no match.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        });
    }

    /**
     * Provide a reference to the views for each data item.
     */
    static final class CurrencyViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        final TextView contentView;

        CurrencyViewHolder(final View v) {
            super(v);

            // rootView is the whole inflated item, the view that takes the click, while
            // contentView holds the formatted text.
            this.contentView = v.findViewById(R.id.content);
            this.rootView = v;
        }
    }
}
