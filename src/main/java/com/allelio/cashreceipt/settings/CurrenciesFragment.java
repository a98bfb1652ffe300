package com.allelio.cashreceipt.settings;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.adapter.CurrencyCursorAdapter;
import com.allelio.cashreceipt.loader.ReceiptCursorLoader;

/*
 * Shows the rows delivered by a cursor loader in a list of currencies.
 */
public final class CurrenciesFragment extends androidx.fragment.app.Fragment implements androidx.loader.app.LoaderManager.LoaderCallbacks {
    /**
     * Stays null until the view is created, so the loader callbacks below must not run before
     * that.
     */
    private CurrencyCursorAdapter adapter = null;

    /* Use this factory method to create a new instance of this fragment.
     * @return A new instance of fragment CurrenciesFragment.
     */
    public static CurrenciesFragment newInstance() {
        return new CurrenciesFragment();
    }

    // The loader was reset, so its cursor may no longer be used.
    @Override
    public final void onLoaderReset(final androidx.loader.content.Loader loader) {
        // The list drops its cursor here and shows no rows until the next load delivers one.
        this.adapter.swapCursor(null);
    }

    /**
     * Inflates the layout holding the currencies list.
     *
     * @param container : the parent view used to generate the LayoutParams of the inflated view.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.currencies_fragment, container, false);
    }

    /**
     * Creates the loader that yields the currencies cursor.
     *
     * @return A new loader that is ready to start loading.
     */
    @Override
    public final androidx.loader.content.Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // The loader is built from the fragment's context. It starts only when the view setup
        // below registers this fragment.
        return new ReceiptCursorLoader(getContext());
    }

    /**
     * Sets up the list and starts loading once the view exists.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter must exist before the loader is started, because the load callbacks swap
        // cursors into it.
        this.adapter = new CurrencyCursorAdapter(getFragmentManager());
        recyclerView.setAdapter(adapter);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Start the load last, once the list and adapter are in place.
        androidx.loader.app.LoaderManager.getInstance(this).initLoader(100, null, this);
    }

    /**
     * Called when the cursor loader has yielded a result.
     *
     * @param cursorLoader The loader that finished loading.
     * @param data         The data that was returned.
     */
    @SuppressWarnings("WeakerAccess")
    @Override
    public final void onLoadFinished(final androidx.loader.content.Loader cursorLoader, final Object data) {
        final Cursor newCursor = (Cursor) data;
        // A null or empty cursor clears the list instead of showing an empty cursor.
        if (newCursor == null || newCursor.getCount() <= 0) {
            this.adapter.swapCursor(null);
        } else {
            // Only loader id 100 feeds this list. A non-empty cursor from any other id is ignored
            // and the current rows stay.
            switch (cursorLoader.getId()) {
                case 100: {
                    this.adapter.swapCursor(newCursor);
                    break;
                }
                default:
                    break;
            }
        }
    }
}
