/*
 * Shows the receipts of one book in a RecyclerView fed by a cursor loader with id 100, and hosts
 * child fragments for a filter pane, a receipt detail and a signing pad on the same screen. The
 * book number comes from the arguments set by newInstance. The filter strings become a SQL
 * selection and argument list that onCreateLoader hands to QueryCursorLoader, and reloadReceipts
 * restarts the loader so they take effect. The Add menu item and the fab create a new receipt only
 * when ExpiryDate.refreshDates(true) succeeds, and a list click replaces the receipt fragment in
 * the detail container. Pane visibility depends on whether the layout has two panes, and onStart
 * restores it from the fragment fields. The host activity must implement Callbacks and is told of
 * filter, signing and selection changes.
 */
package com.allelio.cashreceipt.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.StaleDataException;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.adapter.ReceiptCursorAdapter;
import com.allelio.cashreceipt.model.Settings;
import com.allelio.cashreceipt.crypto.ExpiryDate;
import com.allelio.cashreceipt.crypto.HtmlUtils;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;
import com.allelio.cashreceipt.loader.QueryCursorLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own loader callbacks and as the adapter's click listener. The fields filterFragment,
 * receiptFragment and signFragment being non-null is what the code treats as "filter open",
 * "receipt shown" and "signing", so each removal must also null its field.
 */
public final class ReceiptListFragment extends Fragment implements LoaderManager.LoaderCallbacks,
        ReceiptCursorAdapter.OnReceiptClickListener {
    // Used while no activity is attached.
    private static final Callbacks noOpCallbacks = new Callbacks() {
        @Override public final void onFilterStateChanged(boolean exists, boolean open) { }
        @Override public final void onSigningChanged(boolean signing) { }
        @Override public final void onSelectionChanged() { }
    };

    private FloatingActionButton fab;
    private View noReceiptsView;
    public View detailView;
    public View signingPadView;
    public RecyclerView recyclerView;
    private FilterFragment filterFragment;
    public ReceiptFragment receiptFragment;
    public SignatureFragment signFragment;
    /**
     * hasTwoPanes is read from a boolean resource in onCreate and picks between side-by-side panes
     * and one pane at a time. clicked is saved and restored across recreation, and when true, the
     * next non-empty load clicks the first row.
     */
    public boolean clicked, hasTwoPanes;

    /**
     * Filter values. A null or empty string adds no condition. They are saved in
     * onSaveInstanceState and read back in onCreate.
     */
    public String receivedFor, receivedFrom, receivedOn;

    /**
     * Kept in fields so removeCallbacks can cancel them before the view is destroyed or state is
     * saved.
     */
    private Runnable scrollToSelectedRunnable, scrollToTopRunnable;
    Runnable clickRunnable;

    public ReceiptCursorAdapter adapter = null;
    /**
     * Starts as the no-op instance and is swapped for the host activity in attachCallbacks and
     * back in onDetach, so calls on it never need a null check.
     */
    public Callbacks callbacks = noOpCallbacks;

    /**
     * Builds the detail fragment for this book. Both the Add item and the fab pass mode 200 with
     * id 0, and only that mode reloads the book's settings first. The list click passes mode 300
     * with the row's _id, which is put into the arguments as a string. The new fragment is also
     * stored in receiptFragment, but the caller still has to add it to the manager.
     */
    private ReceiptFragment createReceiptFragment(int mode, long id) {
        int bookNo = getBookNo();

        if (mode == 200)
            loadBookData(bookNo);

        Bundle args = new Bundle();
        args.putInt("receipt_book", bookNo);
        args.putInt("receipt_mode", mode);
        if (mode == 300)
            args.putString("receipt_id", Long.toString(id));

        receiptFragment = new ReceiptFragment();
        receiptFragment.setArguments(args);
        return receiptFragment;
    }

    /* Cancels the pending runnables that scroll to the selected position,
     * scroll to the top of the list and click the first item.
     */
    private void removeCallbacks() {
        if (recyclerView != null) {
            if (scrollToSelectedRunnable != null) {
                recyclerView.removeCallbacks(scrollToSelectedRunnable);
                scrollToSelectedRunnable = null;
            }
            if (scrollToTopRunnable != null) {
                recyclerView.removeCallbacks(scrollToTopRunnable);
                scrollToTopRunnable = null;
            }
            if (clickRunnable != null) {
                recyclerView.removeCallbacks(clickRunnable);
                clickRunnable = null;
            }
        }
    }

    /**
     * Builds the WHERE clause whose placeholders match getFilterArgs in count and order: for,
     * from, on. The two LIKE conditions are joined by OR, and the date is added with AND. Example:
     * all three set gives "((recvd_for LIKE ? OR recvd_from LIKE ?)) AND recvd_on = ?". Only
     * receivedOn set gives "recvd_on = ?". None set returns null, which hasFilter reads as no
     * filter.
     */
    private String getFilterSelection() {
        String sql = null;

        if (!TextUtils.isEmpty(receivedFor)) {
            sql = "recvd_for LIKE ?";
        }
        if (!TextUtils.isEmpty(receivedFrom)) {
            if (!TextUtils.isEmpty(receivedFor))
                sql = "(" + sql + " OR recvd_from LIKE ?)";
            else
                sql = "recvd_from LIKE ?";
        }
        if (!TextUtils.isEmpty(receivedOn)) {
            if (TextUtils.isEmpty(receivedFor) && TextUtils.isEmpty(receivedFrom))
                sql = "recvd_on = ?";
            else
                sql = "(" + sql + ") AND recvd_on = ?";
        }

        return sql;
    }

    /**
     * Returns the values for the placeholders of getFilterSelection, or null when no filter value
     * is set. The emptiness tests match TextUtils.isEmpty, so the argument count always equals the
     * placeholder count. LIKE values are wrapped in % for a substring match. For example,
     * receivedFor "ab" becomes "%ab%", while receivedOn is matched exactly.
     */
    private String[] getFilterArgs() {
        List<String> list = new ArrayList<>();
        if (receivedFor != null && !receivedFor.isEmpty())
            list.add("%"+receivedFor+"%");
        if (receivedFrom != null && !receivedFrom.isEmpty())
            list.add("%"+receivedFrom+"%");
        if (receivedOn != null && !receivedOn.isEmpty())
            list.add(receivedOn);

        String[] args = null;
        int size = list.size();
        if (size > 0) {
            args = new String[size];
            for (int i = 0; i < size; i++) {
                args[i] = list.get(i);
            }
        }

        return args;
    }

    /**
     * Falls back to 1 only when there are no arguments. If arguments exist without "bookNo",
     * Bundle.getInt returns 0.
     */
    private int getBookNo() {
        int bookNo = 1;
        Bundle args = getArguments();
        if (args != null)
            bookNo = args.getInt("bookNo");

        return bookNo;
    }

    private boolean hasFilter() {
        return getFilterSelection() != null;
    }

    /** The activity the fragment is attached to. */
    public Activity activity;
    /**
     * The context must be an Activity that implements Callbacks. A non-Activity context leaves
     * activity null, which also fails the instanceof test and throws.
     */
    private void attachCallbacks(Context context) {
        activity = null;
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        // Hosting activity must implement its callback interface
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement the Callbacks interface.");
        }
        // store the hosting activity's callback instance.
        callbacks = (Callbacks) activity;
    }

    /** Callback interface */
    public interface Callbacks {
        void onFilterStateChanged(boolean exists, boolean open);
        void onSigningChanged(boolean signing);
        void onSelectionChanged();
    }

    /**
     * The section index is turned into a book number through the database, so each instance is
     * bound to a book rather than a position.
     */
    public static Fragment newInstance(final int section) {
        final int bookNo = ReceiptDatabase.getInstance(ThisApp.getAppContext())
                .getBookByIndex(section);

        Bundle args = new Bundle();
        args.putInt("bookNo", bookNo);

        Fragment fragment = new ReceiptListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public boolean isFilterOpen() {
        return filterFragment != null;
    }

    // Inflates the list layout.
    @Override public final View onCreateView(final LayoutInflater inflater,
                                  final ViewGroup container,
                                  final Bundle savedState) {
        return inflater.inflate(com.allelio.cashreceipt.R.layout.book, container, false);
    }

    @Override public final void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
    }

    /**
     * Runs after onAttach, so activity is already set for the resource lookup. The filter strings
     * restored here are read by onCreateLoader once onResume starts the loader.
     */
    @Override public final void onCreate(final Bundle savedState) {
        super.onCreate(savedState);
        setHasOptionsMenu(true);

        hasTwoPanes = activity.getResources().getBoolean(com.allelio.cashreceipt.R.bool.has_two_panes);

        if (savedState != null) {
            clicked = savedState.getBoolean("click");

            receivedFor =  savedState.getString("received_for");
            receivedFrom =  savedState.getString("received_from");
            receivedOn =  savedState.getString("received_on");
        }
    }

    /**
     * Skips the reload when bookNo equals Settings.book. Otherwise the book's settings, logo and
     * signature are loaded again.
     */
    private static void loadBookData(int bookNo) {
        if (bookNo != Settings.book) {
            ReceiptDatabase db = ReceiptDatabase.getInstance(ThisApp.getAppContext());
            db.loadSettings(bookNo);
            db.loadLogo(0, bookNo);
            db.loadSignature(bookNo);
        }
    }

    /**
     * Rebuilds the menu from scratch each time. The receipt count comes from a direct query on
     * this book, and the cursor is closed before the count is used. The Filter item appears only
     * when the book has more than 5 receipts or a filter is active. For example, 5 receipts with
     * no filter show no Filter item, and 6 receipts show it.
     */
    @Override public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        menu.clear();
        int size = 0;
        ReceiptDatabase db = ReceiptDatabase.getInstance(ThisApp.getAppContext());
        String sql = "SELECT _id FROM receipt WHERE book = " + getBookNo();
        Cursor cursor = db.getReadableDatabase().rawQuery(sql, null);
        size = cursor.getCount();
        if (!cursor.isClosed())
            cursor.close();

            if (size > 5L || getFilterSelection() != null) {
            MenuItem item = menu.add(0, com.allelio.cashreceipt.R.id.m_filter_show, 0, com.allelio.cashreceipt.R.string.Filter);
            updateFilterIcon(item);
            item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                // Opens the filter pane in the detail container with the current values.
                // filterFragment is set before the commit, so isFilterOpen turns true at once. On
                // one pane the list is hidden, and on two panes it stays beside the filter.
                @Override public boolean onMenuItemClick(MenuItem item) {
                    filterFragment = FilterFragment.newInstance(
                            receivedFor, receivedFrom, receivedOn);
                    if (filterFragment != null) {
                        noReceiptsView.setVisibility(View.GONE);
                        if (hasTwoPanes)
                            recyclerView.setVisibility(View.VISIBLE);
                        else
                            recyclerView.setVisibility(View.GONE);

                        detailView.setVisibility(View.VISIBLE);

                        getChildFragmentManager()
                                .beginTransaction()
                                .add(com.allelio.cashreceipt.R.id.detail, filterFragment, "filter")
                                .commit();
                    }
                    return true;
                }
            });
        }

        MenuItem item = menu.add(0, com.allelio.cashreceipt.R.id.m_add, 0, com.allelio.cashreceipt.R.string.Add);
        item.setIcon(com.allelio.cashreceipt.R.drawable.add);
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(final MenuItem item) {
                // Only when refreshDates(true) is true is a new receipt started. Any receipt
                // already shown is removed first, so the "receipt" tag refers to one fragment at a
                // time.
                if(ExpiryDate.refreshDates(true)) {
                    noReceiptsView.setVisibility(View.GONE);
                    if (hasTwoPanes)
                        recyclerView.setVisibility(View.VISIBLE);
                    else
                        recyclerView.setVisibility(View.GONE);

                    detailView.setVisibility(View.VISIBLE);

                    final FragmentManager fm = getChildFragmentManager();

                    if (receiptFragment != null) {
                        fm.beginTransaction()
                            .remove(receiptFragment)
                            .commit();
                        receiptFragment = null;
                    }

                    receiptFragment = createReceiptFragment(/*mode*/ 200, /*id*/ 0L);

                    fm.beginTransaction()
                            .add(com.allelio.cashreceipt.R.id.detail, receiptFragment, "receipt")
                            .commit();
                } else {
                    // If the package lookup fails, the version name stays empty and is still
                    // formatted into the expiry message. The dialog has a single button that
                    // dismisses it.
                    String versionName = "";
                    try {
                        versionName = activity.getPackageManager()
                                .getPackageInfo(activity.getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        // do nothing.
                    }
                    final androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(activity).create();
                    dialog.setTitle(ExpiryDate.describeDates());
                    dialog.setMessage(HtmlUtils.fromHtml(String.format(ExpiryDate.buildExpiryHtml(), versionName)));
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(com.allelio.cashreceipt.R.string.OK),
                            new DialogInterface.OnClickListener() {
                        @Override public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * On recreation, the filter, receipt and sign fragments are looked up again by their tags. If
     * a receipt fragment is found that the manager has not restored, it is added to the detail container.
     */
    @Override public final void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        // fab and the views below are kept in fields because the menu listeners, onStart and the
        // loader callbacks change their visibility later.
        fab = view.findViewById(com.allelio.cashreceipt.R.id.fab);
        noReceiptsView = view.findViewById(com.allelio.cashreceipt.R.id.no_receipts);
        detailView = view.findViewById(com.allelio.cashreceipt.R.id.detail);
        signingPadView = view.findViewById(com.allelio.cashreceipt.R.id.signing_pad);
        recyclerView = view.findViewById(com.allelio.cashreceipt.R.id.list);

        // Show list of receipts, tap to display a receipt
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter gets this fragment as its click listener, so taps arrive in onReceiptClick.
        adapter = new ReceiptCursorAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

        if (savedState == null) {
            clicked = false;
        } else {
            FragmentManager fm = getChildFragmentManager();

            // The casts depend on each tag holding only the matching fragment type, as the add
            // calls in this class use them.
            filterFragment = (FilterFragment) fm.findFragmentByTag("filter");
            receiptFragment = (ReceiptFragment) fm.findFragmentByTag("receipt");
            signFragment = (SignatureFragment) fm.findFragmentByTag("sign");
            if (hasReceiptDetail() && !receiptFragment.isAdded()) {
                fm.beginTransaction()
                    .add(com.allelio.cashreceipt.R.id.detail, receiptFragment, "receipt")
                    .commit();
            }

            // A value of -1 (RecyclerView.NO_POSITION, saved after clearReceiptSelection) skips
            // the scroll. The runnable reads the recyclerView field when it runs rather than
            // capturing the view.
            final int selectedPos = savedState.getInt("selected_pos");
            adapter.selectedPosition = selectedPos;
            if (selectedPos >= 0) {
                // Scroll back to the restored selection after a short delay.
                scrollToSelectedRunnable = new Runnable() {
                    @Override public void run() {
                        final RecyclerView recyclerView = ReceiptListFragment.this.recyclerView;
                        recyclerView.scrollToPosition(selectedPos);
                    }
                };
                recyclerView.postDelayed(scrollToSelectedRunnable, 400L);
            }
        }

        // The listener is attached only if the fab is visible when the view is created. A fab
        // hidden at that point gets no click handling.
        if (fab != null && fab.getVisibility() == View.VISIBLE) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // past the period of use the Add item's gate shows why, and nothing is added
                    if (!ExpiryDate.refreshDates(true)) {
                        ((androidx.appcompat.widget.Toolbar) activity.findViewById(com.allelio.cashreceipt.R.id.toolbar_top)).getMenu().performIdentifierAction(com.allelio.cashreceipt.R.id.m_add, 0);
                        return;
                    }
                    clearReceiptSelection();

                    noReceiptsView.setVisibility(View.GONE);
                    if (hasTwoPanes)
                        recyclerView.setVisibility(View.VISIBLE);
                    else
                        recyclerView.setVisibility(View.GONE);

                    detailView.setVisibility(View.VISIBLE);

                    FragmentManager fm = getChildFragmentManager();

                    if (receiptFragment != null) {
                        fm.beginTransaction()
                            .remove(receiptFragment)
                            .commit();
                        receiptFragment = null;
                    }

                    receiptFragment = createReceiptFragment(/*mode*/ 200, /*id*/ 0L);

                    fm.beginTransaction()
                            .add(com.allelio.cashreceipt.R.id.detail, receiptFragment, "receipt")
                            .commit();
                }
            });
        }
    }

    @Override public final void onResume() {
        super.onResume();
        // activity field is not set until onAttach().
        final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
        analytics.setCurrentScreen(activity, "receipt_list", null);

        // initLoader reuses loader 100 if it exists and only calls onCreateLoader the first time.
        // Filter changes therefore need reloadReceipts, which calls restartLoader.
        LoaderManager.getInstance(this).initLoader(100, null, (LoaderManager.LoaderCallbacks) this);
        loadBookData(getBookNo());
    }

    /**
     * Sets pane visibility from the fragment fields. Signing takes the whole screen, and the host
     * is told with false. Two panes show the list and the detail. One pane shows the filter, then
     * a receipt, then the list, in that order of priority.
     */
    @Override public final void onStart() {
        super.onStart();
        if (signFragment != null) {
            if (!signFragment.isAdded())
            getChildFragmentManager().beginTransaction()
                .add(com.allelio.cashreceipt.R.id.signing_pad, signFragment, "sign")
                .commit();

            callbacks.onSigningChanged(false);
            recyclerView.setVisibility(View.GONE);
            detailView.setVisibility(View.GONE);
            signingPadView.setVisibility(View.VISIBLE);
        } else if (hasTwoPanes) {
            recyclerView.setVisibility(View.VISIBLE);
            detailView.setVisibility(View.VISIBLE);
            // The empty-list view is hidden when a receipt is open even though the list has no
            // rows.
            if (receiptFragment != null && recyclerView.getAdapter().getItemCount() <= 0)
                noReceiptsView.setVisibility(View.GONE);
        } else {
            if (filterFragment != null) {
                detailView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else if (hasReceiptDetail()) {
                recyclerView.setVisibility(View.GONE);
                detailView.setVisibility(View.VISIBLE);
            } else {
                detailView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The filter_on icon is used only when no filter is set and the pane is closed, and filter_off
     * in every other case. The same two flags are then passed to the host.
     */
    public final void updateFilterIcon(final MenuItem item) {
        final boolean exists = hasFilter();
        final boolean open = isFilterOpen();
        item.setIcon(!open && !exists ?
                          com.allelio.cashreceipt.R.drawable.filter_on : com.allelio.cashreceipt.R.drawable.filter_off);
        callbacks.onFilterStateChanged(exists, open);
    }

    /**
     * Before API level M this deprecated overload is also called, so attachCallbacks may run
     * twice. It only reassigns the same fields.
     */
    @Override public final void onAttach(final Activity activity) {
        super.onAttach(activity);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            attachCallbacks(activity);
        }
    }

    @Override public final void onAttach(final Context context) {
        super.onAttach(context);

        attachCallbacks(context);
    }

    /**
     * Does nothing until onResume has created loader 100. Passing state 300 hides the empty view
     * while the new query runs. restartLoader rebuilds the loader through onCreateLoader with the
     * current filter selection and args.
     */
    public final void reloadReceipts() {
        final Loader<Cursor> loader = LoaderManager
                .getInstance(this)
                .getLoader(100);
        if (loader != null) {
            updateEmptyState(300);
            LoaderManager
                    .getInstance(this)
                    .restartLoader(100, null, (LoaderManager.LoaderCallbacks) this);
        }
    }

    private void updateEmptyState(final int state) {
        if (filterFragment != null || receiptFragment != null) {
            noReceiptsView.setVisibility(View.GONE);
            return;
        }

        switch (state) {
        case 100:
            noReceiptsView.setVisibility(View.GONE);
            break;
        case 200:
            final View noReceiptsLine2 = noReceiptsView.findViewById(com.allelio.cashreceipt.R.id.no_receipts_2);
            final View noReceiptsLine3 = noReceiptsView.findViewById(com.allelio.cashreceipt.R.id.no_receipts_3);
            final View noReceiptsLine4 = noReceiptsView.findViewById(com.allelio.cashreceipt.R.id.no_receipts_4);
            if (noReceiptsLine2 != null && noReceiptsLine3 != null && noReceiptsLine4 != null) {
                if (hasFilter()) {
                    noReceiptsLine2.setVisibility(View.GONE);
                    noReceiptsLine3.setVisibility(View.GONE);
                    noReceiptsLine4.setVisibility(View.GONE);
                } else {
                    noReceiptsLine2.setVisibility(View.VISIBLE);
                    noReceiptsLine3.setVisibility(View.VISIBLE);
                    noReceiptsLine4.setVisibility(View.VISIBLE);
                }
            }
            noReceiptsView.setVisibility(View.VISIBLE);
            break;
        case 300:
            noReceiptsView.setVisibility(View.GONE);
            break;
        }
    }

    // Creates the loader for the receipts of this book.
    @Override public final Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Returns null when the fragment is detached, since QueryCursorLoader needs the activity
        // as its context.
        if (activity != null) {
            return new QueryCursorLoader(activity, getBookNo(), getFilterSelection(), getFilterArgs());
        } else {
            return null;
        }
    }

    // Called when the receipt cursor has been loaded.
    @Override public final void onLoadFinished(final Loader loader,
            final Object data) {
        // sequence gathers one character per step and is logged with a suffix to Crashlytics when
        // an exception is caught. The log shows how far the method got without rethrowing. For
        // example, "OLF_13" followed by "5a" means an IllegalStateException was thrown by the
        // filter-state callback after a non-empty load.
        String sequence = "OLF_";
        final Cursor cursor = (Cursor) data;

        try {
            if (cursor != null && cursor.getCount() > 0) {
                sequence += "1";
                // The cursor is swapped in only when the loader's id is 100. A non-empty
                // result with any other value leaves the adapter untouched.
                if (loader.getId() == 100) {
                    adapter.swapCursor(cursor);

                    updateEmptyState(100);

                    // Cleared before posting, so one restore leads to at most one automatic click.
                    // The list scrolls to the top after 100 ms, and the first row is clicked 400
                    // ms after that, which gives the scroll time to lay out the rows.
                    if (clicked) {
                        clicked = false;

                        // Post a Runnable that scrolls to the top of the list
                        // and then clicks the item at position zero if it exists.

                        final String sequencePrefix = sequence;
                        scrollToTopRunnable = new Runnable() {
                            @Override public final void run() {
                                final RecyclerView recyclerView = ReceiptListFragment.this.recyclerView;
                                String seq = sequencePrefix;
                                try {
                                    seq += "7";
                                    recyclerView.scrollToPosition(0);
                                    clickRunnable = new Runnable() {
                                        @Override public void run() {
                                            String sequence = sequencePrefix + "8";
                                            try {
                                                // The click happens only if isAdded() is true, and only if
                                                // a first child exists and is clickable.
                                                if (ReceiptListFragment.this.isAdded()) {
                                                    // After the scroll to position 0, the first attached
                                                    // child is the top row, so performClick reaches
                                                    // onReceiptClick for position 0 through the adapter.
                                                    final View view = ReceiptListFragment.this.recyclerView.getChildAt(0);
                                                    if (view != null) {
                                                        sequence = sequencePrefix + "9";
                                                        if (view.isClickable()) {
                                                            view.performClick();
                                                        }
                                                    }
                                                }
                                            } catch (IllegalStateException ex) {
                                                Crashlytics.log(sequencePrefix + "a");
                                                Crashlytics.logException(ex);
                                            }catch (NullPointerException ex) {
                                                Crashlytics.log(sequence + "c");
                                                Crashlytics.logException(ex);
                                            } catch (StaleDataException ex) {
                                                Crashlytics.log(sequencePrefix + "b");
                                                Crashlytics.logException(ex);
                                            }
                                        }
                                    };
                                    recyclerView.postDelayed(clickRunnable, 400L);
                                } catch (IllegalStateException ex) {
                                    Crashlytics.log(seq + "e");
                                    Crashlytics.logException(ex);
                                } catch (NullPointerException ex) {
                                    Crashlytics.log(seq + "d");
                                    Crashlytics.logException(ex);
                                }
                            }
                        };
                        recyclerView.postDelayed(scrollToTopRunnable, 100L);
                    }
                }
            } else {
                // A null or empty cursor clears the adapter and shows the empty view, with its
                // extra lines shown or hidden depending on the filter.
                sequence += "2";
                adapter.swapCursor((Cursor)null);
                updateEmptyState(200);
            }

            sequence += "3";
            // Runs after both branches, so the host always learns the filter state once a load
            // finishes.
            callbacks.onFilterStateChanged(hasFilter(), isFilterOpen());
            sequence += "4";
        } catch (IllegalStateException ex) {
            Crashlytics.log(sequence + "5a");
            Crashlytics.logException(ex);
        } catch (StaleDataException ex) {
            Crashlytics.log(sequence + "5b");
            Crashlytics.logException(ex);
        }
    }

    @Override public final void onReceiptClick(Cursor cursor,
                                         View clickedView,
                                         final int position,
                                         final int oldPosition) {
        // crumbs and showCrumbs are breadcrumb strings, logged to Crashlytics with _S, _I or _N
        // when the matching exception is caught.
        String crumbs = "BF_OIC_";
        try {
            crumbs += "a";
            adapter.selectedView = clickedView;
            // On two panes the row's selection is toggled, and it is remembered in the adapter so
            // clearReceiptSelection can unselect it. onSelectionChanged fires when the position
            // differs from a known old one, or on a first selection at position 0. For example,
            // oldPosition 2 and position 5 fire it, and oldPosition -1 and position 3 do not.
            if (hasTwoPanes) {
                crumbs += "b";
                clickedView.setSelected(!clickedView.isSelected());
                if ((oldPosition != -1 && position != oldPosition) ||
                        (oldPosition == -1 && position == 0)) {
                    callbacks.onSelectionChanged();
                }
            } else {
                crumbs += "c";
                clickedView.setSelected(false);
                adapter.selectedView = null;
            }

            // A null cursor means there is no row to show, and on two panes any open receipt is
            // closed.
            if (cursor == null) {
                crumbs += "f";
                if (hasTwoPanes) {
                    crumbs += "g";
                    clearReceiptSelection();
                }
                return;
            }

            crumbs += "d";

            if (!cursor.isClosed()) {
                int columnIndex;
                long id = 0L;

                // id stays 0 if the cursor has no _id column.
                columnIndex = cursor.getColumnIndex("_id");
                if (columnIndex != -1)
                    id = cursor.getLong(columnIndex);

                crumbs += "e";

                String showCrumbs = "BF_ShR_";
                try {
                    if (hasTwoPanes) {
                        showCrumbs += "a";
                        recyclerView.setVisibility(View.VISIBLE);
                        detailView.setVisibility(View.VISIBLE);
                    } else {
                        showCrumbs += "b";
                        recyclerView.setVisibility(View.GONE);
                        detailView.setVisibility(View.VISIBLE);
                    }
                    // The fab is hidden while a receipt is shown, and clearReceiptSelection shows
                    // it again.
                    fab.hide();

                    showCrumbs += "c";

                    final FragmentManager fm = getChildFragmentManager();

                    if (receiptFragment != null) {
                        showCrumbs += "d";
                        fm.beginTransaction()
                                .remove(receiptFragment)
                                .commit();
                        receiptFragment = null;
                    }

                    showCrumbs += "e";

                    // Create fragment and give it an argument specifying the receipt it should show
                    receiptFragment = createReceiptFragment(/*mode*/ 300, id);

                    showCrumbs += "f";

                    // Activity.isDestroyed() exists only from API 17, so below that only
                    // isFinishing is checked. When the activity is gone or finishing, the
                    // transaction ends with commitAllowingStateLoss() instead of commit(). The
                    // same split appears in clearReceiptSelection.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                        showCrumbs += "g";
                        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                            showCrumbs += "i";
                            fm.beginTransaction()
                                    .add(com.allelio.cashreceipt.R.id.detail, receiptFragment, "receipt")
                                    .commitAllowingStateLoss();
                        } else {
                            showCrumbs += "h";
                            fm.beginTransaction()
                                    .add(com.allelio.cashreceipt.R.id.detail, receiptFragment, "receipt")
                                    .commit();
                        }
                    } else {
                        showCrumbs += "j";
                        if (activity == null || activity.isFinishing()) {
                            showCrumbs += "l";
                            fm.beginTransaction()
                                    .add(com.allelio.cashreceipt.R.id.detail, receiptFragment, "receipt")
                                    .commitAllowingStateLoss();
                        } else {
                            showCrumbs += "k";
                            fm.beginTransaction()
                                    .add(com.allelio.cashreceipt.R.id.detail, receiptFragment, "receipt")
                                    .commit();
                        }
                    }
                } catch (IllegalStateException ex) {
                    Crashlytics.log(showCrumbs + "_I");
                    Crashlytics.logException(ex);
                } catch (NullPointerException ex) {
                    Crashlytics.log(showCrumbs + "_N");
                    Crashlytics.logException(ex);
                }
            }
        } catch (StaleDataException ex) {
            Crashlytics.log(crumbs + "_S");
            Crashlytics.logException(ex);
        } catch (IllegalStateException ex) {
            Crashlytics.log(crumbs + "_I");
            Crashlytics.logException(ex);
        } catch (NullPointerException ex) {
            Crashlytics.log(crumbs + "_N");
            Crashlytics.logException(ex);
        }
    }

    public final boolean hasReceiptDetail() {
        return receiptFragment != null;
    }

    public final boolean isSigning() {
        return signFragment != null;
    }

    // Closes the shown receipt and queries the list again without the deleted row.
    public final void onReceiptDeleted(final long id) {
        clearReceiptSelection();
        reloadReceipts();
    }

    /**
     * Closes the receipt pane and goes back to the plain list. The fab is always shown again, even
     * when no receipt was open. On two panes the remembered row is unselected. On one pane the
     * detail container is hidden. selectedPosition is reset to NO_POSITION, so a later save does
     * not restore a scroll. Each step adds to sequence, which is logged if an exception is caught.
     */
    public final void clearReceiptSelection() {
        String sequence = "BF_RRF_";
        try {
            fab.show();
            sequence += "a";
            if (hasReceiptDetail()) {
                sequence += "b";
                if (hasTwoPanes) {
                    sequence += "c";
                    if (adapter != null) {
                        sequence += "d";
                        final View selectedView = adapter.selectedView;
                        sequence += "e";
                        if (selectedView != null) {
                            sequence += "f";
                            selectedView.setSelected(false);
                        }
                    }
                } else {
                    sequence += "g";
                    if (detailView != null) {
                        sequence += "h";
                        detailView.setVisibility(View.GONE);
                    }
                }

                sequence += "i";
                if (adapter != null) {
                    sequence += "j";
                    adapter.selectedPosition = RecyclerView.NO_POSITION;
                }
                sequence += "k";

                final FragmentManager fm = getChildFragmentManager();

                sequence += "l";

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    sequence += "m";
                    if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                        sequence += "o";
                        fm.beginTransaction()
                                .remove(receiptFragment)
                                .commitAllowingStateLoss();
                    } else {
                        sequence += "n";
                        fm.beginTransaction()
                                .remove(receiptFragment)
                                .commit();
                    }
                } else {
                    sequence += "p";
                    if (activity == null || activity.isFinishing()) {
                        sequence += "r";
                        fm.beginTransaction()
                                .remove(receiptFragment)
                                .commitAllowingStateLoss();
                    } else {
                        sequence += "q";
                        fm.beginTransaction()
                                .remove(receiptFragment)
                                .commit();
                    }
                }

                sequence += "s";

                // Cleared after the commit, so hasReceiptDetail turns false and updateEmptyState
                // no longer forces the empty view hidden.
                receiptFragment = null;
            }

            sequence += "t";

            if (recyclerView != null) {
                sequence += "u";
                recyclerView.setVisibility(View.VISIBLE);
                sequence += "v";
                // The empty view is shown again when the list has no rows, since it was hidden
                // while the receipt was open.
                if (recyclerView.getAdapter().getItemCount() <= 0) {
                    sequence += "w";
                    noReceiptsView.setVisibility(View.VISIBLE);
                }
            }
        } catch (IllegalStateException ex) {
            Crashlytics.log(sequence + "_I");
            Crashlytics.logException(ex);
        } catch (NullPointerException ex) {
            Crashlytics.log(sequence + "_N");
            Crashlytics.logException(ex);
        }
    }

    /**
     * Removes the filter pane if it is open. reloadReceipts runs whether or not the pane was
     * open, so the list is always queried again with the current filter values.
     */
    public final void closeFilter() {
        if (filterFragment != null) {
            // On two panes the detail container stays visible, because it may still hold a
            // receipt.
            if (detailView != null && !hasTwoPanes)
                detailView.setVisibility(View.GONE);
            if (recyclerView != null)
                recyclerView.setVisibility(View.VISIBLE);

            final FragmentManager fm = getChildFragmentManager();
            fm.beginTransaction()
                .remove(filterFragment)
                .commit();
            filterFragment = null;
        }

        reloadReceipts();
    }

    /**
     * Removes the signing pad and returns to the list and detail panes. The host is told with
     * true, and onStart passes false when signing is shown. With save, the receipt fragment is
     * looked up by its tag rather than through the field and told the signature was saved.
     * Otherwise a short toast reports the cancel. It does nothing when no signing is in progress.
     */
    public final void endSigning(final boolean save) {
        if (signFragment != null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .remove(signFragment)
                    .commit();
            signFragment = null;

            signingPadView.setVisibility(View.GONE);

            callbacks.onSigningChanged(true);

            if (hasTwoPanes)
                recyclerView.setVisibility(View.VISIBLE);
            detailView.setVisibility(View.VISIBLE);

            if (save) {
                final Fragment recFrag = getChildFragmentManager()
                        .findFragmentByTag("receipt");
                if (recFrag instanceof ReceiptFragment)
                    ((ReceiptFragment)recFrag).onSignatureSaved();
            } else {
                Toast.makeText(activity,
                        getString(com.allelio.cashreceipt.R.string.signing_cancelled),
                        Toast.LENGTH_SHORT)
                    .show();
            }
        }
    }

    @Override public final void onDestroyView() {
        super.onDestroyView();

        // Must run before recyclerView is nulled, because removeCallbacks needs the view to cancel
        // the posted runnables.
        removeCallbacks();

        if (recyclerView != null) {
            // Detaching the adapter lets the RecyclerView release its rows, and nulling the field
            // lets the view tree be freed while the fragment instance lives on.
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
    }

    @Override public final void onStop() {
        super.onStop();
    }

    @Override public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Pending scroll and click runnables are cancelled so they cannot run against a view that
        // is about to be torn down.
        removeCallbacks();

        // These keys are read back in onCreate ("click" and the three filter strings) and in
        // onViewCreated ("selected_pos").
        outState.putBoolean("click", clicked);
        outState.putString("received_for", receivedFor);
        outState.putString("received_from", receivedFrom);
        outState.putString("received_on", receivedOn);
        outState.putInt("selected_pos", adapter.selectedPosition);
    }

    @Override public final void onViewStateRestored(final Bundle savedState) {
        super.onViewStateRestored(savedState);
    }

    @Override public final void onPause() {
        super.onPause();
    }

    // Called when the loader is reset.
    @Override public final void onLoaderReset(final Loader loader) {
        // Drops the adapter's reference to the loader's cursor, which is no longer valid once the
        // loader resets.
        adapter.swapCursor((Cursor) null);
    }

    @Override public final void onDetach() {
        super.onDetach();

        // Later calls on callbacks from posted work or listeners reach the no-op instance instead
        // of the detached activity.
        callbacks = noOpCallbacks;
        activity = null;
    }

    @Override public final void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            adapter = null;
        }
    }
}
