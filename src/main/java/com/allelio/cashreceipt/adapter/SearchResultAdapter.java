/*
 * Shows a list of NamedValue items as two-column rows, key on the left and value on the right,
 * reusing rows through a holder stored in each view's tag.
 */
package com.allelio.cashreceipt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.model.NamedValue;

import java.util.List;

public final class SearchResultAdapter extends ArrayAdapter<NamedValue> {

    public SearchResultAdapter(final Context context, final List<NamedValue> list) {
        super(context, R.layout.search_list_item,
                list
        );
    }


    /**
     * @{inheritDoc}
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Reuse the convert view, if not null.
        final View view;
        SearchViewHolder vh;
        // A new view gets its holder attached as its tag; a recycled convertView is assumed to
        // carry a SearchViewHolder from an earlier call.
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.search_list_item, parent, false);

            vh = new SearchViewHolder();
            vh.leftView = view.findViewById(R.id.left);
            vh.rightView = view.findViewById(R.id.right);
            view.setTag(vh);
        } else {
            view = convertView;
            vh = (SearchViewHolder) view.getTag();
        }

        // Key and value are set even when null, which clears the recycled row's old text.
        final NamedValue pair = getItem(position);
        final String left = pair.key;
        final String right = pair.value;

        // Populate the left and right views with the item's key and value.
        vh.leftView.setText(left);
        vh.rightView.setText(right);
        return view;
    }


    /**
     * Caches both view lookups so a recycled row skips findViewById.
     */
    static final class SearchViewHolder {
        TextView leftView;
        TextView rightView;
    }
}
