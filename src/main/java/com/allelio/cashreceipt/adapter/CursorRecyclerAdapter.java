package com.allelio.cashreceipt.adapter;

import android.database.Cursor;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Rows come from a cursor; a null cursor means an empty list.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * List cursor used to populate list view items.
     */
    private Cursor cursor;

    /**
     * View the user selected, or null.
     */
    public View selectedView;

    /**
     * Index of the selected receipt, or NO_POSITION.
     */
    public int selectedPosition;


    /**
     * Constructor
     */
    public CursorRecyclerAdapter() {
        super();

        this.selectedPosition = RecyclerView.NO_POSITION;
    }


    /**
     * @{inheritDoc}
     */
    @Override
    public final int getItemCount() {
        return this.cursor != null ? this.cursor.getCount() : 0;
    }


    /**
     * Swap the list cursor.
     */
    public void swapCursor(final Cursor cursor) {
        // The previous cursor is not closed here, so the caller owns closing it.
        this.cursor = cursor;

        notifyDataSetChanged();
    }


    /**
     * @{inheritDoc}
     */
    @Override
    public final void onBindViewHolder(final VH holder, final int position) {
        // Rebinding keeps selection tied to position, so recycled views drop a stale highlight.
        if (position == this.selectedPosition) {
            holder.itemView.setSelected(true);
            this.selectedView = holder.itemView;

        } else {
            holder.itemView.setSelected(false);
        }

        // Binding must come after the cursor is moved to this position.
        bindItem(holder, moveCursorTo(position));
    }


    /**
     * Bind the information in the cursor to the view holder.
     *
     * @param holder whose views will be set according to data in the cursor.
     * @param cursor from which receipt data is read.
     */
    protected abstract void bindItem(VH holder, Cursor cursor);


    /**
     * Move the cursor, if open, to the given position.
     *
     * @return cursor
     */
    final Cursor moveCursorTo(final int position) {
        // A closed or null cursor is not moved, and the same reference is returned, so callers
        // must handle null.
        if (this.cursor != null && !this.cursor.isClosed()) {
            this.cursor.moveToPosition(position);
        }

        return this.cursor;
    }
}
