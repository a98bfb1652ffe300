package com.allelio.cashreceipt.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.allelio.cashreceipt.R;

import java.util.ArrayList;
import java.util.Arrays;

public final class CurrencySpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    /**
     * Context in which the adapter is used.
     */
    private final Context context;

    /**
     * Array of stuff to show in the list.
     */
    private final ArrayList<String> items;

    /**
     * Padding around the text in the spinner.
     */
    private final int padding;


    /**
     * Constructor that takes a context and the items to show.
     *
     * @param context Of the code using the adapter.
     * @param items   String array of currencies to put in the spinner
     */
    public CurrencySpinnerAdapter(final Context context, final String[] items) {

        // Padding dimension rounded to whole pixels.
        this.padding = Math.round(context.getResources().getDimension(R.dimen.dip_3));
        this.context = context;
        this.items = new ArrayList<String>(Arrays.asList(items));
    }


    /**
     * @{inheritDoc}
     */
    @Override
    public int getCount() {
        return this.items.size();
    }


    /**
     * Get drop down views styled as text view.
     *
     * @param position The 0-referenced currency position.
     * @param convertView Unused; a new view is always created.
     * @param parent   Parent of the view at position.
     *
     * @return the styled view.
     */
    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        // A new view is built each call, so the convert view is ignored.
        final TextView view = new TextView(this.context);
        view.setPadding(this.padding, this.padding, this.padding, this.padding);
        TextViewCompat.setTextAppearance(view, android.R.style.TextAppearance_Small);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setText(this.items.get(position));
        view.setTextColor(Color.BLACK);
        return view;
    }


    /**
     * @{inheritDoc}
     */
    @Override
    public Object getItem(final int position) {
        // Throws for a position outside 0..getCount()-1.
        return this.items.get(position);
    }


    /**
     * @{inheritDoc}
     */
    @Override
    public long getItemId(final int position) {
        // Ids are positions, so they change whenever the list order changes.
        return position;
    }


    /**
     * Gets a view for the specified currency.
     *
     * @param position The 0-referenced currency position.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        // create the text view at runtime.
        final TextView textView = new TextView(this.context);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(this.padding, this.padding, this.padding, this.padding);
        textView.setSingleLine();
        TextViewCompat.setTextAppearance(textView, android.R.style.TextAppearance_Small);
        // Adds the dropdown arrow only to the closed spinner, not to the list rows.
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.dropdown, 0);
        textView.setText(this.items.get(position));
        textView.setTextColor(Color.BLACK);
        return textView;
    }
}
