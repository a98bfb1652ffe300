/*
 * Drives one receipt page in one of two modes read from its arguments: 200 builds a receipt with
 * search-assisted fields and a save action, and 300 previews a stored receipt with share, SMS and
 * delete actions. onCreateView wraps the receipt in a ReceiptPreviewPanel, onViewCreated picks the
 * receipt view and its fields out of it, and onCreateOptionsMenu wires the menu to that state. In
 * add mode the searchField code (100 item, 200 received for, 300 received from) ties together the
 * focused field, the table searched and the field a chosen result fills. Sharing runs an internet
 * check, a storage check, image capture and then ReceiptShareTask, resuming through
 * onRequestPermissionsResult. The host activity must implement Callbacks; onDetach swaps in a
 * no-op set.
 */
package com.allelio.cashreceipt.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.StaleDataException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;
import com.allelio.cashreceipt.adapter.SearchResultAdapter;
import com.allelio.cashreceipt.crypto.BitmapCapture;
import com.allelio.cashreceipt.crypto.ExpiryDate;
import com.allelio.cashreceipt.crypto.HtmlUtils;
import com.allelio.cashreceipt.crypto.ReceiptDatabase;
import com.allelio.cashreceipt.model.NamedValue;
import com.allelio.cashreceipt.model.Receipt;
import com.allelio.cashreceipt.model.Settings;
import com.allelio.cashreceipt.model.StoragePaths;
import com.allelio.cashreceipt.tasks.ReceiptShareTask;
import com.allelio.cashreceipt.view.ReceiptHolder;
import com.allelio.cashreceipt.view.ReceiptPreviewPanel;
import com.allelio.cashreceipt.view.ReceiptView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Crashlytics breadcrumbs throughout use a short prefix plus one letter per finished step; most
 * catches add _I for IllegalStateException, _N for NullPointerException or _S for
 * StaleDataException.
 */
public final class ReceiptFragment extends Fragment {

    /**
     * Keys for the instance-state bundle; DATE_KEY carries the receipt's date field and
     * TIME_KEY its time field.
     */
    private final String DATE_KEY = "receipt_date";
    private final String TIME_KEY = "receipt_time";
    /**
     * Set in onViewCreated from the panel; it may be a ReceiptView, a ReceiptView2 or a
     * ReceiptHolder, and the code branches on the runtime type. The dialog listeners read it
     * directly.
     */
    public View receiptView;
    /**
     * Starts at 0. onCreate replaces it with the parsed "receipt_id" argument, and saveReceipt
     * replaces it with the result of ReceiptView.save(), even when that result is 0 or less.
     */
    private long receiptId = 0;
    /**
     * Bound in attachCallbacks and cleared in onDetach. Permission checks, dialogs, analytics,
     * adapters and the save timer all go through it, so they need the fragment attached.
     */
    private Activity hostActivity;
    /**
     * Compared with Settings.book in onCreateOptionsMenu; on a mismatch no menu items are built
     * for this page.
     */
    private int receiptBook;
    /**
     * 200 for adding a receipt and 300 for previewing one, as the menu code labels them. Any other
     * value builds no menu and skips the add-mode setup.
     */
    private int receiptMode;
    /**
     * Created only in add mode by onCreateOptionsMenu; until then updateSearchItem does nothing.
     */
    private MenuItem searchItem;
    /**
     * The add-mode save action; it is hidden while searching and after a successful save.
     */
    private MenuItem saveItem;
    /**
     * Action view of searchItem; when opened, its query is pre-filled from the field matching
     * searchField.
     */
    private SearchView searchView;
    private EditText receivedForEdit;
    private EditText receivedFromEdit;
    /**
     * Null unless the layout has c_item_cost. When it is present, searches started from the
     * received-for field go to the item table.
     */
    private TextView itemCostText;
    /**
     * Supplies the reference part of the shared file name.
     */
    private TextView referenceText;
    /**
     * Package-private so the status listeners can hand it to ReceiptStatusTask; null when
     * onCreateView had no container.
     */
    ReceiptPreviewPanel receiptPage;
    /**
     * Found in the container passed to onCreateView rather than in the panel, so it belongs to the
     * host layout and stays null without a container.
     */
    private ListView searchList;
    /**
     * Stays 0 until a field with stored entries gains focus; it then becomes 100 for items, 200
     * for received-for text or 300 for received-from text. It picks the table searched, the query
     * hint and the field a chosen result fills. It survives recreation through the "searchable"
     * key.
     */
    private int searchField = 0;
    /**
     * Holds the delayed onSaved report; onPause cancels it so the report does not fire after the
     * page pauses.
     */
    private Timer saveTimer;
    /**
     * Second step of sharing, reached from checkInternetPermission or from the internet grant. If
     * storage is already granted it shares at once. Otherwise it either explains through an
     * indefinite snackbar whose OK button requests with code 200, or requests straight away.
     * Either request comes back in onRequestPermissionsResult.
     */
    private void checkStoragePermission() {

        int permissionCheck = ActivityCompat.checkSelfPermission(this.hostActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                View view = getView();
                if (view != null) {
                    Snackbar.make(view, R.string.share_receipt_storage_permission_rationale, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.OK, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String errorInfo = "RF_gSRWP";
                                    try {
                                        // The indefinite snackbar can outlive attachment, and
                                        // requestPermissions throws on a detached fragment, so the
                                        // request is made only while attached; the breadcrumb ends
                                        // in "a" only if the request was made.
                                        if (isAdded()) {
                                            errorInfo += "a";
                                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
                                        }
                                    } catch (IllegalStateException e) {
                                        Crashlytics.log(errorInfo + "_I");
                                        Crashlytics.logException(e);
                                    } catch (NullPointerException e) {
                                        Crashlytics.log(errorInfo + "_N");
                                        Crashlytics.logException(e);
                                    }
                                }
                            }).show();
                } else {
                    // Without a view no snackbar can be shown, so only the rationale toast appears
                    // and no request is made; the user has to tap Share again.
                    Toast.makeText(ThisApp.getContext(), getString(R.string.share_receipt_storage_permission_rationale), Toast.LENGTH_LONG).show();
                }
            } else {
                // No rationale is needed here, so the request goes out directly with code 200.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
            }
        } else {
            // Storage is already granted, so the chain ends by sharing.
            shareReceiptImage();
        }
    }

    /**
     * First step of sharing, called from the Share menu item. A granted INTERNET permission moves
     * on to checkStoragePermission; otherwise it explains or requests with code 100, and
     * onRequestPermissionsResult continues the chain.
     */
    private void checkInternetPermission() {
        if (ActivityCompat.checkSelfPermission(this.hostActivity, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.INTERNET)) {
                View view = getView();
                if (view != null) {
                    Snackbar.make(view, R.string.share_receipt_internet_permission_rationale, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.OK, new InternetPermissionListener(this)).show();
                } else {
                    Toast.makeText(ThisApp.getContext(), getString(R.string.share_receipt_internet_permission_rationale), Toast.LENGTH_LONG).show();
                }
            } else {
                requestPermissions(new String[]{Manifest.permission.INTERNET}, 100);
            }
        } else {
            checkStoragePermission();
        }
    }

    // Shows the search action only when the focused field has stored entries.
    private void updateSearchItem() {
        // Works only in add mode and after onCreateOptionsMenu has created searchItem, so focus
        // events before that change nothing.
        if (receiptMode == 200 && searchItem != null) {
            if (receivedForEdit != null && receivedForEdit.hasFocus()) {
                // The received-for field serves two tables. Without an item cost field it searches
                // received_for (code 200); with one it searches receipt_items (code 100). For
                // example, a layout with c_item_cost and an empty receipt_items table hides the
                // search action.
                if (itemCostText == null) {
                    ReceiptDatabase db = ReceiptDatabase.getInstance(ThisApp.getContext());
                    // A null database leaves both the visibility and searchField as they were.
                    if (db != null) {
                        if (db.countRows("received_for") > 0) {
                            searchField = 200;
                            searchItem.setVisible(true);
                        } else {
                            searchItem.setVisible(false);
                        }
                    }
                } else {
                    ReceiptDatabase db = ReceiptDatabase.getInstance(ThisApp.getContext());
                    if (db != null) {
                        if (db.countRows("receipt_items") > 0) {
                            searchField = 100;
                            searchItem.setVisible(true);
                        } else {
                            searchItem.setVisible(false);
                        }
                    }
                }
            } else if (receivedFromEdit != null && receivedFromEdit.hasFocus()) {
                // The received-from field always maps to code 300 and its own table.
                if (ReceiptDatabase.getInstance(ThisApp.getContext()).countRows("received_from") > 0) {
                    searchField = 300;
                    searchItem.setVisible(true);
                } else {
                    searchItem.setVisible(false);
                }
            } else {
                // Hiding the action does not reset searchField, so the last code stays in place
                // for onResume and the saved state.
                searchItem.setVisible(false);
            }
        }
    }

    /**
     * Implemented by the host activity, which attachCallbacks enforces. In this class, onSaved
     * fires about a second after a successful save with the new id, and onSaveRequested replaces
     * the direct save when ReceiptView.usesSampleSignature() is true.
     */
    public interface Callbacks {

        void onSaved(long receiptId);

        void onDeleted(long receiptId);

        void onSaveRequested();

        void onReceiptUpdated(long receiptId);

    }

    /**
     * Default set used before attachment and after onDetach, so callbacks can be called without a
     * null check.
     */
    private static final Callbacks NO_OP_CALLBACKS = new Callbacks() {
        @Override
        public void onSaved(long obj) {
        }

        @Override
        public void onDeleted(long obj) {

        }

        @Override
        public void onSaveRequested() {
        }

        @Override
        public void onReceiptUpdated(long obj) {
        }

    };

    /**
     * Holds NO_OP_CALLBACKS whenever no host is bound.
     */
    public Callbacks callbacks = NO_OP_CALLBACKS;
    /**
     * Binds both hostActivity and callbacks to the context. A context that is not an Activity
     * leaves hostActivity null and then fails the Callbacks check, so attaching to a host without
     * the interface throws IllegalStateException.
     */
    private void attachCallbacks(Context context) {
        hostActivity = null;
        if (context instanceof Activity) {
            hostActivity = (Activity) context;
        }
        if (!(hostActivity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement the Callbacks interface.");
        }

        callbacks = (Callbacks) hostActivity;
    }

    /**
     * Last step of sharing. It captures the receipt view as a bitmap, picks image or PDF output,
     * builds a file name from the receipt date and reference, and hands everything to
     * ReceiptShareTask. Nothing is shared when receiptView is null.
     */
    private void shareReceiptImage() {
        if (receiptView != null) {
            BitmapCapture shutter = new BitmapCapture();
            Bitmap bitmap = shutter.captureView(receiptView);

            // The file name pattern comes from resources and is filled in below.
            String outputName = getString(R.string.fmt_receipt_file);

            // Destination folder, handed to ReceiptShareTask unchanged.
            String folderName = StoragePaths.getExternalFolder();

            // Format code passed to ReceiptShareTask: 100 by default, or 200 when
            // Settings.receiptFormat is "P" in any case and the platform is newer than API 18.
            // With 200, any ".jpg" in the file name becomes ".pdf".
            int shareFormat = 100;
            if (Settings.receiptFormat.equalsIgnoreCase("P") && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                shareFormat = 200;
                outputName = outputName.replace(".jpg", ".pdf");
            }
            // Reads referenceText, which onViewCreated looked up under c_receipt_ref or
            // receipt_ref.
            String tempNo = referenceText.getText().toString();
            String tempDate = null;
            Receipt r;
            // Only ReceiptView and ReceiptView2 supply a date; for any other view type tempDate
            // stays null and the check below skips sharing.
            if (receiptView instanceof ReceiptView) {
                r = ((ReceiptView) receiptView).getReceipt();
                tempDate = r.date;
            } else if (receiptView instanceof com.allelio.cashreceipt.view.ReceiptView2) {
                r = ((com.allelio.cashreceipt.view.ReceiptView2) receiptView).getReceipt();
                tempDate = r.date;
            }

            // Nothing is shared when the receipt has no date value, since the task is only
            // started inside this branch.
            if (!TextUtils.isEmpty(tempDate)) {
                // The receipt date is read as dd-MMM-yyyy and rewritten as yyyyMMdd, both in the
                // default locale, so month abbreviations must match that locale. A parse failure
                // leaves tempDate empty and the name gets no date prefix. A success gets "_"
                // appended, giving a prefix of eight digits and an underscore.
                String dateText = tempDate;
                tempDate = "";
                SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
                SimpleDateFormat outputFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                try {
                    Date date = inputFormat.parse(dateText);
                    if (date != null) {
                        tempDate = outputFormat.format(date);
                    }
                } catch (ParseException e) {
                    // an unparseable date leaves the file name without a date prefix
                }

                if (!tempDate.isEmpty()) {
                    tempDate += "_";
                }
                // tempDate is reused for the final file name: the fmt_receipt_file pattern
                // receives the date prefix (possibly empty) and the reference text as its two
                // arguments.
                tempDate = String.format(outputName, tempDate, tempNo);
                ReceiptShareTask shareTask = new ReceiptShareTask(hostActivity, bitmap, tempDate, folderName, shareFormat);
                shareTask.execute();
            }
        }
    }
    /**
     * Builds the ReceiptPreviewPanel with the container's context, the mode, book and id set in
     * onCreate, and this fragment. It falls back to the default view only when there is no
     * container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container != null) {
            // searchList is taken from the container, not from the panel, so it is part of the
            // host's layout.
            searchList = container.findViewById(R.id.search_list);
        }
        receiptPage = null;
        Context layoutContext = null;
        if (container != null) {
            layoutContext = container.getContext();
        }
        if (layoutContext != null) {
            receiptPage = new ReceiptPreviewPanel(layoutContext, receiptMode, receiptBook, receiptId, this);
        }
        if (receiptPage != null) {
            return receiptPage;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * The Context overload binds the callbacks on every platform level; this deprecated Activity
     * overload repeats the binding only below API 23.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            attachCallbacks(activity);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachCallbacks(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the book, id and mode arguments, and missing keys keep the default 0. The id
        // arrives as a string: an empty one keeps 0, and a non-numeric one makes Long.parseLong
        // throw NumberFormatException.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("receipt_book")) {
                receiptBook = getArguments().getInt("receipt_book");
            }
            if (args.containsKey("receipt_id")) {
                String rcptId = args.getString("receipt_id");
                if (!TextUtils.isEmpty(rcptId)) {
                    receiptId = Long.parseLong(rcptId);
                }
            }
            if (args.containsKey("receipt_mode")) {
                receiptMode = getArguments().getInt("receipt_mode");
            }
        }

        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Menus are built only when the book equals Settings.book; otherwise the host's menu
        // stays as it is.
        if (receiptBook == Settings.book) {
            // Clears the host's items so the menu holds only this page's actions.
            menu.clear();
            switch (receiptMode) {
                // adding a receipt
                case 200:
                    // Add mode builds a search action whose SearchView swaps the receipt page for
                    // searchList, plus an always-shown save action.
                    inflater.inflate(R.menu.search, menu);
                    // searchItem and searchView are recreated each time the menu is built, so
                    // every listener below is attached afresh.
                    searchItem = menu.findItem(R.id.action_search);
                    searchView = (SearchView) searchItem.getActionView();
                    View icon = searchView.findViewById(R.id.search_mag_icon);
                    if (icon == null) {
                        icon = searchView.findViewById(R.id.search_mag_icon);
                    }
                    if (icon != null) {
                        // The magnifier icon inside the SearchView is hidden when it is found.
                        icon.setVisibility(View.GONE);
                    }
                    searchView.setIconifiedByDefault(true);
                    searchView.setSubmitButtonEnabled(true);
                    saveItem = menu.add(Menu.NONE, R.id.m_save, Menu.NONE, R.string.Save);
                    saveItem.setIcon(R.drawable.save);
                    saveItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    // Validates before saving, and an invalid receipt does nothing. When
                    // ReceiptView.usesSampleSignature() holds, the host gets onSaveRequested
                    // instead; onSignatureSaved is the path that runs saveReceipt in that case.
                    // Views other than ReceiptView ignore the tap, yet the click is still reported
                    // as handled.
                    saveItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (receiptView instanceof ReceiptView) {
                                if (((ReceiptView) receiptView).validate(ReceiptFragment.this.hostActivity)) {
                                    if (ReceiptView.usesSampleSignature()) {
                                        callbacks.onSaveRequested();
                                    } else {
                                        saveReceipt();
                                    }
                                }
                            }
                            return true;
                        }
                    });

                    // Expanding hides the save action and the receipt page and shows searchList.
                    // Collapsing reverses this, empties the list and its filter, and puts focus
                    // back on the field matching searchField.
                    searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            saveItem.setVisible(true);
                            searchList.setVisibility(View.GONE);
                            // Dropping the adapter means the next expansion starts from a fresh
                            // query rather than old results.
                            searchList.clearTextFilter();
                            searchList.setAdapter(null);
                            receiptPage.setVisibility(View.VISIBLE);
                            // 100: item description, 200: received for, 300: received from
                            switch (searchField) {
                                // updateSearchItem sets code 100 only when itemCostText was found.
                                case 100:
                                    itemCostText.requestFocus();
                                    break;

                                case 200:
                                    receivedForEdit.requestFocus();
                                    break;

                                case 300:
                                    receivedFromEdit.requestFocus();
                                    break;

                            }
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            saveItem.setVisible(false);
                            receiptPage.setVisibility(View.GONE);
                            searchList.setVisibility(View.VISIBLE);
                            switch (searchField) {
                                case 100:
                                case 200:
                                    // Codes 100 and 200 both search from the received-for text, so
                                    // they share its hint.
                                    searchView.setQueryHint(getString(R.string.received_for_hint));
                                    break;

                                case 300:
                                    searchView.setQueryHint(getString(R.string.received_from_hint));
                                    break;

                            }
                            return true;
                        }
                    });

                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                        // Collapsing first runs the collapse listener, which restores the page and
                        // focus, before the query is written into the field. Returning false
                        // leaves the SearchView's own submit handling in place.
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            searchItem.collapseActionView();
                            switch (searchField) {
                                case 100:
                                    // For items, the query becomes the received-for text and the
                                    // cost is cleared so the user can enter it.
                                    receivedForEdit.setText(query);
                                    itemCostText.setText("");
                                    itemCostText.requestFocus();
                                    break;

                                case 200:
                                    // The received-for and received-from fields take the query as
                                    // typed.
                                    receivedForEdit.setText(query);
                                    receivedForEdit.requestFocus();
                                    break;

                                case 300:
                                    receivedFromEdit.setText(query);
                                    receivedFromEdit.requestFocus();
                                    break;

                            }
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            // Queries run only while the list is showing, which means while the
                            // search is expanded; a searchField outside 100, 200 and 300 stops at
                            // the default branch.
                            if (searchList.isShown()) {
                                String table;
                                switch (searchField) {
                                    case 100:
                                        table = "receipt_items";
                                        break;

                                    case 200:
                                        table = "received_for";
                                        break;

                                    case 300:
                                        table = "received_from";
                                        break;

                                    default:
                                        return false;
                                }
                                ReceiptDatabase db = ReceiptDatabase.getInstance(ThisApp.getContext());
                                SQLiteDatabase rdb = db.getReadableDatabase();

                                Cursor c = ReceiptDatabase.searchEntries(rdb, table, (newText == null) ? "@@@@" : newText, null);

                                if (c != null) {
                                    // Each row becomes a description/cost pair, and a missing
                                    // column gives an empty string for that side.
                                    List<NamedValue> results = new ArrayList<>();

                                    // getCount is checked before moveToFirst, so an empty result
                                    // yields an empty list that still replaces the old adapter.
                                    if (c.getCount() > 0) {
                                        c.moveToFirst();
                                        while (!c.isAfterLast()) {
                                            int index = c.getColumnIndex("description");
                                            String lhs = "";
                                            String rhs = "";
                                            if (index != -1) {
                                                lhs = c.getString(index);
                                            }
                                            index = c.getColumnIndex("cost");
                                            if (index != -1) {
                                                rhs = c.getString(index);
                                            }
                                            results.add(new NamedValue(lhs, rhs));
                                            c.moveToNext();
                                        }
                                    }

                                    // The cursor is closed once its rows are copied into the list,
                                    // before the adapter is built.
                                    if (!c.isClosed()) {
                                        c.close();
                                    }

                                    // The adapter is built on hostActivity, so this needs the
                                    // fragment attached.
                                    SearchResultAdapter adapter = new SearchResultAdapter(ReceiptFragment.this.hostActivity, results);
                                    searchList.setAdapter(adapter);
                                    searchList.setTextFilterEnabled(true);
                                } else {
                                    // A null cursor empties the list instead of leaving old
                                    // results.
                                    searchList.setAdapter(null);
                                }
                            }
                            return false;
                        }
                    });

                    // Runs when the search action is opened. The query is pre-filled with the
                    // trimmed text of the field for searchField, and the matching table is
                    // searched at once, so results show before anything is typed. A
                    // NullPointerException from a missing received-from field is logged as
                    // "RF_SV_OSCL_c_N".
                    searchView.setOnSearchClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String errorInfo = "RF_SV_OSCL_";
                            try {
                                String text;
                                Cursor c;
                                ReceiptDatabase db;
                                SQLiteDatabase rdb;
                                switch (searchField) {
                                    case 100:
                                        errorInfo += "a";
                                        text = receivedForEdit.getText().toString().trim();
                                        errorInfo += "1";
                                        // With submit set to false, the box is filled without
                                        // calling onQueryTextSubmit.
                                        searchView.setQuery(text, false);
                                        errorInfo += "2";
                                        db = ReceiptDatabase.getInstance(ThisApp.getContext());
                                        rdb = db.getReadableDatabase();
                                        // Code 100 searches receipt_items using the received-for
                                        // text, the field where item descriptions are entered.
                                        c = ReceiptDatabase.searchEntries(rdb, "receipt_items", (text == null) ? "@@@@" : text, null);
                                        if (c != null) {
                                            List<NamedValue> results = new ArrayList<>();

                                            if (c.getCount() > 0) {
                                                c.moveToFirst();
                                                while (!c.isAfterLast()) {
                                                    int index = c.getColumnIndex("description");
                                                    String lhs = "";
                                                    String rhs = "";
                                                    if (index != -1) {
                                                        lhs = c.getString(index);
                                                    }
                                                    index = c.getColumnIndex("cost");
                                                    if (index != -1) {
                                                        rhs = c.getString(index);
                                                    }
                                                    results.add(new NamedValue(lhs, rhs));
                                                    c.moveToNext();
                                                }
                                            }

                                            if (!c.isClosed()) {
                                                c.close();
                                            }

                                            SearchResultAdapter adapter = new SearchResultAdapter(ReceiptFragment.this.hostActivity, results);
                                            searchList.setAdapter(adapter);
                                            searchList.setTextFilterEnabled(true);
                                        } else {
                                            searchList.setAdapter(null);
                                        }
                                        break;

                                    case 200:
                                        errorInfo += "b";
                                        text = receivedForEdit.getText().toString().trim();
                                        errorInfo += "1";
                                        searchView.setQuery(text, false);
                                        errorInfo += "2";
                                        db = ReceiptDatabase.getInstance(ThisApp.getContext());
                                        rdb = db.getReadableDatabase();
                                        c = ReceiptDatabase.searchEntries(rdb, "received_for", (text == null) ? "@@@@" : text, null);
                                        if (c != null) {
                                            List<NamedValue> results = new ArrayList<>();

                                            if (c.getCount() > 0) {
                                                c.moveToFirst();
                                                while (!c.isAfterLast()) {
                                                    int index = c.getColumnIndex("description");
                                                    String lhs = "";
                                                    String rhs = "";
                                                    if (index != -1) {
                                                        lhs = c.getString(index);
                                                    }
                                                    index = c.getColumnIndex("cost");
                                                    if (index != -1) {
                                                        rhs = c.getString(index);
                                                    }
                                                    results.add(new NamedValue(lhs, rhs));
                                                    c.moveToNext();
                                                }
                                            }

                                            if (!c.isClosed()) {
                                                c.close();
                                            }

                                            SearchResultAdapter adapter = new SearchResultAdapter(ReceiptFragment.this.hostActivity, results);
                                            searchList.setAdapter(adapter);
                                            searchList.setTextFilterEnabled(true);
                                        } else {
                                            searchList.setAdapter(null);
                                        }
                                        errorInfo += "3";
                                        break;

                                    case 300:
                                        errorInfo += "c";
                                        text = receivedFromEdit.getText().toString().trim();
                                        errorInfo += "1";
                                        searchView.setQuery(text, false);
                                        errorInfo += "2";
                                        db = ReceiptDatabase.getInstance(ThisApp.getContext());
                                        rdb = db.getReadableDatabase();
                                        c = ReceiptDatabase.searchEntries(rdb, "received_from", (text == null) ? "@@@@" : text, null);
                                        if (c != null) {
                                            List<NamedValue> results = new ArrayList<>();

                                            if (c.getCount() > 0) {
                                                c.moveToFirst();
                                                while (!c.isAfterLast()) {
                                                    int index = c.getColumnIndex("description");
                                                    String lhs = "";
                                                    String rhs = "";
                                                    if (index != -1) {
                                                        lhs = c.getString(index);
                                                    }
                                                    index = c.getColumnIndex("cost");
                                                    if (index != -1) {
                                                        rhs = c.getString(index);
                                                    }
                                                    results.add(new NamedValue(lhs, rhs));
                                                    c.moveToNext();
                                                }
                                            }

                                            if (!c.isClosed()) {
                                                c.close();
                                            }

                                            SearchResultAdapter adapter = new SearchResultAdapter(ReceiptFragment.this.hostActivity, results);
                                            searchList.setAdapter(adapter);
                                            searchList.setTextFilterEnabled(true);
                                        } else {
                                            searchList.setAdapter(null);
                                        }
                                        errorInfo += "3";
                                        break;
                                }
                            } catch (IllegalStateException e) {
                                Crashlytics.log(errorInfo + "_I");
                                Crashlytics.logException(e);
                            } catch (NullPointerException e) {
                                Crashlytics.log(errorInfo + "_N");
                                Crashlytics.logException(e);
                            }
                        }
                    });

                    // Sets the initial visibility of the search action from whichever field has
                    // focus now.
                    updateSearchItem();
                    break;

                // previewing a receipt
                case 300:
                    // Preview mode builds Share, an SMS action when the text fits, and Delete.
                    MenuItem item = menu.add(Menu.NONE, R.id.m_share, Menu.NONE, R.string.Share);
                    item.setIcon(R.drawable.share);
                    item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    // SMS sharing is offered only when the receipt's SMS text is at most 140
                    // characters: 140 shows the action and 141 does not. Other view types never
                    // get it.
                    boolean smsEligible = false;
                    if (receiptView instanceof ReceiptView) {
                        int len = ((ReceiptView) receiptView).getSMS().length();
                        if (len <= 140) {
                            smsEligible = true;
                        }
                    } else if (receiptView instanceof com.allelio.cashreceipt.view.ReceiptView2) {
                        // ReceiptView2 measures the SMS text of its receipt, while ReceiptView
                        // supplies getSMS itself.
                        if (((com.allelio.cashreceipt.view.ReceiptView2) receiptView).getReceipt().getSmsText().length() <= 140) {
                            smsEligible = true;
                        }
                    }
                    if (smsEligible) {
                        MenuItem smsItem = menu.add(Menu.NONE, R.id.m_send, Menu.NONE, R.string.SMS);
                        smsItem.setIcon(R.drawable.send);
                        smsItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                        smsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // isAdded only adds b1 or b2 to the breadcrumb; it does not stop
                                // the share.
                                String errorInfo = "RF_SI_";
                                try {
                                    errorInfo += "a";
                                    if (isAdded()) {
                                        errorInfo += "b1";
                                    } else {
                                        errorInfo += "b2";
                                    }
                                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(ReceiptFragment.this.hostActivity.getApplicationContext());
                                    Bundle bundle = new Bundle();
                                    bundle.putString("receipt_type", "sms");
                                    firebaseAnalytics.logEvent("share_receipt", bundle);
                                    String sms = null;
                                    if (receiptView instanceof ReceiptView) {
                                        sms = ((ReceiptView) receiptView).getSMS();
                                    } else if (receiptView instanceof com.allelio.cashreceipt.view.ReceiptView2) {
                                        sms = ((com.allelio.cashreceipt.view.ReceiptView2) receiptView).getReceipt().getSmsText();
                                    }
                                    // The length is checked again at tap time, and an empty text
                                    // shares nothing.
                                    if (!TextUtils.isEmpty(sms) && sms.length() <= 140) {
                                        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(hostActivity);
                                        builder.setChooserTitle(String.format(getString(R.string.fmt_share_intent_title), getString(R.string.SMS)));
                                        builder = builder.setType("text/plain");
                                        builder.setText(sms);
                                        Intent intent = builder.createChooserIntent();
                                        // The chooser starts only if some activity can handle it.
                                        if (intent.resolveActivity(hostActivity.getPackageManager()) != null) {
                                            startActivity(intent);
                                        }
                                    }
                                    errorInfo += "c";
                                } catch (IllegalStateException e) {
                                    Crashlytics.log(errorInfo + "_I");
                                    Crashlytics.logException(e);
                                }
                                return true;
                            }
                        });
                    }
                    // Delete is added in preview mode whatever the view type.
                    final MenuItem deleteItem = menu.add(Menu.NONE, R.id.m_delete, Menu.NONE, R.string.Delete);
                    deleteItem.setIcon(R.drawable.delete);
                    deleteItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    // Share starts the permission chain rather than sharing directly.
                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            checkInternetPermission();
                            return true;
                        }
                    });

                    // A ReceiptView handles deletion itself, given its number, voided flag and id.
                    // For a ReceiptView2 a three-button dialog is built: Leave dismisses through
                    // DismissListener, the neutral button cancels or reinstates depending on the
                    // voided flag, and Delete uses DeleteReceiptListener.
                    deleteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (receiptView instanceof ReceiptView) {
                                ReceiptView rView = (ReceiptView) receiptView;
                                ((ReceiptView) receiptView).deleteReceipt(rView.getReceipt().getFullReceiptNo(), rView.getReceipt().voided, rView.receiptId, hostActivity);
                            } else if (receiptView instanceof com.allelio.cashreceipt.view.ReceiptView2) {
                                String receiptNo = ((com.allelio.cashreceipt.view.ReceiptView2) receiptView).getReceipt().getFullReceiptNo();
                                boolean cancelled = ((com.allelio.cashreceipt.view.ReceiptView2) receiptView).receipt.voided;
                                // The id comes from the fragment, not from the receipt object, and
                                // each listener keeps its own copy.
                                long receiptId = ReceiptFragment.this.receiptId;
                                // The dialog is built from getActivity() and getContext() rather
                                // than from hostActivity.
                                AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
                                alert.setIcon(R.mipmap.icon);
                                alert.setTitle(HtmlUtils.fromHtml(String.format(getContext().getResources().getString(R.string.html_fmt_receipt_no), receiptNo)));
                                DialogInterface.OnClickListener dismissListener = new DismissListener(ReceiptFragment.this);
                                alert.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getResources().getString(R.string.Leave), dismissListener);
                                DialogInterface.OnClickListener cancelListener;
                                String caption;
                                // A receipt that is not yet voided offers Cancel; a voided one
                                // offers Reinstate instead.
                                if (!cancelled) {
                                    alert.setMessage(HtmlUtils.fromHtml(getContext().getResources().getString(R.string.html_cancel_delete)));
                                    caption = getContext().getResources().getString(R.string.Cancel);
                                    cancelListener = new CancelReceiptListener(ReceiptFragment.this, receiptId);
                                } else {
                                    alert.setMessage(HtmlUtils.fromHtml(getContext().getResources().getString(R.string.html_reinstate_delete)));
                                    caption = getContext().getResources().getString(R.string.Reinstate);
                                    cancelListener = new ReinstateReceiptListener(ReceiptFragment.this, receiptId);
                                }
                                alert.setButton(AlertDialog.BUTTON_NEUTRAL, caption, cancelListener);
                                DialogInterface.OnClickListener deleteListener = new DeleteReceiptListener(ReceiptFragment.this, receiptId);
                                alert.setButton(AlertDialog.BUTTON_POSITIVE, getContext().getResources().getString(R.string.Delete), deleteListener);
                                alert.show();
                            }
                            return true;
                        }
                    });

                    break;

            }
        }
        // super is called in every case, including when no items were built.
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only a ReceiptPreviewPanel, as built by onCreateView, is inspected; otherwise
        // receiptView and the fields stay null.
        if (view instanceof ReceiptPreviewPanel) {
            receiptView = ((ReceiptPreviewPanel) view).getReceiptView();
            // Each lookup tries the c_ id first and falls back to the plain id, so either layout
            // works.
            referenceText = receiptView.findViewById(R.id.c_receipt_ref);
            if (referenceText == null) {
                referenceText = receiptView.findViewById(R.id.receipt_ref);
            }
            if (receiptMode == 200) {
                // itemCostText stays null when the layout has no item cost field; updateSearchItem
                // uses that to choose between tables.
                itemCostText = receiptView.findViewById(R.id.c_item_cost);
                receivedForEdit = receiptView.findViewById(R.id.c_received_for_edit);
                if (receivedForEdit == null) {
                    receivedForEdit = receiptView.findViewById(R.id.received_for_edit);
                }
                receivedFromEdit = receiptView.findViewById(R.id.c_received_from_edit);
                if (receivedFromEdit == null) {
                    receivedFromEdit = receiptView.findViewById(R.id.received_from_edit);
                }
            }
        }

    }

    /**
     * Saves only while ExpiryDate.refreshDates(false) reports true; otherwise it shows a dialog
     * with the expiry text and the app version name and saves nothing. On the saving path it
     * validates the receipt again, shows a busy overlay from the host layout, and takes the new id
     * from ReceiptView.save().
     */
    void saveReceipt() {

        // The breadcrumb grows a, b and c; for example, a StaleDataException thrown by save is
        // logged as "RFSR_ab_S".
        String info = "RFSR_";
        if (ExpiryDate.refreshDates(false)) {
            try {
                info += "a";
                if (receiptView instanceof ReceiptView) {
                    if (((ReceiptView) receiptView).validate(hostActivity)) {
                        View rootView;
                        View busy = null;
                        rootView = getView();
                        if (rootView != null) {
                            TextView busyText;
                            rootView = rootView.getRootView();
                            if (rootView != null) {
                                // The busy overlay and its text are looked up from the root view,
                                // so they belong to the host layout; both must exist for the
                                // overlay to be shown.
                                busy = rootView.findViewById(R.id.busy);
                                busyText = rootView.findViewById(R.id.busy_text);
                                if (busy != null && busyText != null) {
                                    busy.setVisibility(View.VISIBLE);
                                    busyText.setText(getString(R.string.Saving));
                                }
                            }
                        }
                        info += "b";
                        // The field is overwritten before the check, so a failed save leaves
                        // receiptId at the returned value.
                        receiptId = ((ReceiptView) receiptView).save();
                        // A result of zero or less is treated as a failed save: the busy overlay
                        // is hidden again, the save action stays visible and the host is not told.
                        if (receiptId > 0) {
                            if (saveItem != null) {
                                // Hiding save removes the menu path to saving the same receipt a
                                // second time.
                                saveItem.setVisible(false);
                            }
                            saveTimer = new Timer();
                            final String tag = info + "c";
                            // report the saved receipt to the host after a short delay
                            saveTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    try {
                                        hostActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    callbacks.onSaved(receiptId);
                                                } catch (IllegalStateException e) {
                                                    Crashlytics.log(tag + "_f");
                                                    Crashlytics.logException(e);
                                                } catch (NullPointerException e) {
                                                    Crashlytics.log(tag + "_e");
                                                    Crashlytics.logException(e);
                                                }
                                            }
                                        });
                                    } catch (IllegalStateException e) {
                                        Crashlytics.log(tag + "_g");
                                        Crashlytics.logException(e);
                                    } catch (NullPointerException e) {
                                        Crashlytics.log(tag + "_d");
                                        Crashlytics.logException(e);
                                    }
                                }
                            }, 1000);
                        } else if (busy != null) {
                            // After a failed save the overlay is hidden and the save action stays
                            // visible.
                            busy.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            } catch (IllegalStateException e) {
                Crashlytics.log(info + "_I");
                Crashlytics.logException(e);
            } catch (NullPointerException e) {
                Crashlytics.log(info + "_N");
                Crashlytics.logException(e);
            } catch (StaleDataException e) {
                Crashlytics.log(info + "_S");
                Crashlytics.logException(e);
            }
        } else {
            // The version name fills the expiry HTML pattern; when the package lookup fails, an
            // empty string is used.
            String AppVersion;
            try {
                PackageManager pm = hostActivity.getPackageManager();
                AppVersion = pm.getPackageInfo(hostActivity.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                AppVersion = "";
            }
            androidx.appcompat.app.AlertDialog alert = new androidx.appcompat.app.AlertDialog.Builder(hostActivity).create();
            // The title and message both come from ExpiryDate; the message is a format pattern
            // that takes the version name.
            alert.setTitle(ExpiryDate.describeDates());
            String message = String.format(ExpiryDate.buildExpiryHtml(), AppVersion);
            alert.setMessage(HtmlUtils.fromHtml(message));
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.show();
        }
    }

    /**
     * Called once the signing pad has put the drawn signature into SampleSignature; the receipt
     * is then saved as usual.
     */
    public void onSignatureSaved() {
        saveReceipt();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Works only in add mode. It restores searchField and the receipt's date and time from
        // saved state, then wires the focus and list listeners. It needs receivedForEdit,
        // receivedFromEdit and searchList already set by onViewCreated and onCreateView, since it
        // uses them directly.
        super.onActivityCreated(savedInstanceState);
        if (receiptMode == 200) {
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey(DATE_KEY)) {
                    searchField = savedInstanceState.getInt("searchable");
                } else {
                    searchField = 0;
                }
                if (savedInstanceState.containsKey(DATE_KEY)) {
                    // The date button is c_btn_date; failing that, it is btn_date2 when
                    // Settings.useReceiptTime is set and btn_date when not.
                    Button b = receiptView.findViewById(R.id.c_btn_date);
                    if (b == null) {
                        b = receiptView.findViewById(Settings.useReceiptTime ? R.id.btn_date2 : R.id.btn_date);
                    }
                    // Restored values go only into a ReceiptView's receipt and its button.
                    if (receiptView instanceof ReceiptView) {
                        ((ReceiptView) receiptView).getReceipt().date = savedInstanceState.getString(DATE_KEY);
                        b.setText(((ReceiptView) receiptView).getReceipt().date);
                    }
                }
                // Time is restored only when the saved state holds it, which onSaveInstanceState
                // writes only with Settings.useReceiptTime.
                if (savedInstanceState.containsKey(TIME_KEY)) {
                    Button b = receiptView.findViewById(R.id.c_btn_time);
                    if (b == null) {
                        b = receiptView.findViewById(R.id.btn_time);
                    }
                    if (receiptView instanceof ReceiptView) {
                        ((ReceiptView) receiptView).getReceipt().time = savedInstanceState.getString(TIME_KEY);
                        b.setText(((ReceiptView) receiptView).getReceipt().time);
                    }
                }
            } else {
                searchField = 0;
            }
            // One listener serves both fields, so any focus change re-runs updateSearchItem and
            // the search action and searchField follow the focused field.
            View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    updateSearchItem();
                }
            };
            receivedForEdit.setOnFocusChangeListener(listener);
            receivedFromEdit.setOnFocusChangeListener(listener);
            // Tapping a result copies the row's left text, and for items its right text, into the
            // fields. With code 100, a row holding a description and a cost fills received-for
            // with the description and the item cost with the cost, then focuses the cost.
            searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    TextView lhs = view.findViewById(R.id.left);
                    TextView rhs = view.findViewById(R.id.right);
                    String str = (lhs != null) ? lhs.getText().toString() : "";
                    String val = (rhs != null) ? rhs.getText().toString() : "";

                    // Collapsing first restores the page and focus through the collapse listener;
                    // the focus set below then takes over.
                    searchItem.collapseActionView();
                    switch (searchField) {
                        case 100:
                        case 200:
                            receivedForEdit.setText(str);
                            if (searchField == 100) {
                                itemCostText.setText(val);
                                itemCostText.requestFocus();
                            } else {
                                receivedForEdit.requestFocus();
                            }
                            break;

                        case 300:
                            receivedFromEdit.setText(str);
                            receivedFromEdit.requestFocus();
                            break;

                    }
                }
            });

            // A long press asks whether to remove that entry from its table. On confirm, it
            // deletes the entry and reruns the search with the field's current text, so the list
            // shows the removal.
            searchList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    TextView lhs = view.findViewById(R.id.left);
                    TextView rhs = view.findViewById(R.id.right);
                    // Result rows must contain both the left and the right view here.
                    final String str = lhs.getText().toString();
                    final String val = rhs.getText().toString();
                    androidx.appcompat.app.AlertDialog alert = new androidx.appcompat.app.AlertDialog.Builder(ReceiptFragment.this.hostActivity).create();
                    alert.setTitle(getString(R.string.SEARCH_LIST));
                    String message = String.format(getString(R.string.fmt_remove_search_item), str);
                    alert.setMessage(message);
                    alert.setButton(AlertDialog.BUTTON_NEGATIVE, ReceiptFragment.this.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.setButton(AlertDialog.BUTTON_POSITIVE, ReceiptFragment.this.getString(R.string.Delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Breadcrumb example: in the received-for branch, a missing field
                            // after the delete logs "RF_SL_OILCL_abd1_N".
                            String info = "RF_SL_OILCL_";
                            try {
                                dialog.dismiss();
                                info += "a";
                                ReceiptDatabase db = ReceiptDatabase.getInstance(ThisApp.getContext());
                                info += "b";
                                if (db != null) {
                                    SQLiteDatabase rdb = null;
                                    switch (searchField) {
                                        case 100:
                                            info += "c";
                                            // Item rows are deleted by description and cost
                                            // together; the received-for and received-from tables
                                            // are deleted by description alone.
                                            db.deleteRow("receipt_items", str, val);
                                            info += "1";
                                            String text = receivedForEdit.getText().toString().trim();
                                            info += "2";
                                            // After the delete, the search box is reset to the
                                            // field's current text and the list is rebuilt from
                                            // the same table.
                                            searchView.setQuery(text, false);
                                            info += "3";
                                            db = ReceiptDatabase.getInstance(ThisApp.getContext());
                                            rdb = db.getReadableDatabase();
                                            Cursor c = ReceiptDatabase.searchEntries(rdb, "receipt_items", (text == null) ? "@@@@" : text, null);
                                            if (c != null) {
                                                List<NamedValue> results = new ArrayList<>();

                                                if (c.getCount() > 0) {
                                                    c.moveToFirst();
                                                    while (!c.isAfterLast()) {
                                                        int index = c.getColumnIndex("description");
                                                        String lhs = "";
                                                        String rhs = "";
                                                        if (index != -1) {
                                                            lhs = c.getString(index);
                                                        }
                                                        index = c.getColumnIndex("cost");
                                                        if (index != -1) {
                                                            rhs = c.getString(index);
                                                        }
                                                        results.add(new NamedValue(lhs, rhs));
                                                        c.moveToNext();
                                                    }
                                                }

                                                if (!c.isClosed()) {
                                                    c.close();
                                                }

                                                SearchResultAdapter adapter = new SearchResultAdapter(ReceiptFragment.this.hostActivity, results);
                                                searchList.setAdapter(adapter);
                                                searchList.setTextFilterEnabled(true);
                                            } else {
                                                searchList.setAdapter(null);
                                            }
                                            info += "4";
                                            break;
                                        case 200:
                                            info += "d";
                                            db.deleteRow("received_for", str, null);
                                            info += "1";
                                            text = receivedForEdit.getText().toString().trim();
                                            info += "2";
                                            searchView.setQuery(text, false);
                                            info += "3";
                                            db = ReceiptDatabase.getInstance(ThisApp.getContext());
                                            rdb = db.getReadableDatabase();
                                            c = ReceiptDatabase.searchEntries(rdb, "received_for", (text == null) ? "@@@@" : text, null);
                                            if (c != null) {
                                                List<NamedValue> results = new ArrayList<>();

                                                if (c.getCount() > 0) {
                                                    c.moveToFirst();
                                                    while (!c.isAfterLast()) {
                                                        int index = c.getColumnIndex("description");
                                                        String lhs = "";
                                                        String rhs = "";
                                                        if (index != -1) {
                                                            lhs = c.getString(index);
                                                        }
                                                        index = c.getColumnIndex("cost");
                                                        if (index != -1) {
                                                            rhs = c.getString(index);
                                                        }
                                                        results.add(new NamedValue(lhs, rhs));
                                                        c.moveToNext();
                                                    }
                                                }

                                                if (!c.isClosed()) {
                                                    c.close();
                                                }

                                                SearchResultAdapter adapter = new SearchResultAdapter(ReceiptFragment.this.hostActivity, results);
                                                searchList.setAdapter(adapter);
                                                searchList.setTextFilterEnabled(true);
                                            } else {
                                                searchList.setAdapter(null);
                                            }
                                            info += "4";
                                            break;
                                        case 300:
                                            info += "e";
                                            db.deleteRow("received_from", str, null);
                                            info += "1";
                                            text = receivedFromEdit.getText().toString().trim();
                                            info += "2";
                                            searchView.setQuery(text, false);
                                            info += "3";
                                            db = ReceiptDatabase.getInstance(ThisApp.getContext());
                                            rdb = db.getReadableDatabase();
                                            c = ReceiptDatabase.searchEntries(rdb, "received_from", (text == null) ? "@@@@" : text, null);
                                            if (c != null) {
                                                List<NamedValue> results = new ArrayList<>();

                                                if (c.getCount() > 0) {
                                                    c.moveToFirst();
                                                    while (!c.isAfterLast()) {
                                                        int index = c.getColumnIndex("description");
                                                        String lhs = "";
                                                        String rhs = "";
                                                        if (index != -1) {
                                                            lhs = c.getString(index);
                                                        }
                                                        index = c.getColumnIndex("cost");
                                                        if (index != -1) {
                                                            rhs = c.getString(index);
                                                        }
                                                        results.add(new NamedValue(lhs, rhs));
                                                        c.moveToNext();
                                                    }
                                                }

                                                if (!c.isClosed()) {
                                                    c.close();
                                                }

                                                SearchResultAdapter adapter = new SearchResultAdapter(ReceiptFragment.this.hostActivity, results);
                                                searchList.setAdapter(adapter);
                                                searchList.setTextFilterEnabled(true);
                                            } else {
                                                searchList.setAdapter(null);
                                            }
                                            info += "4";
                                            break;

                                    }
                                }
                            } catch (IllegalStateException e) {
                                Crashlytics.log(info + "_I");
                                Crashlytics.logException(e);
                            } catch (NullPointerException e) {
                                Crashlytics.log(info + "_N");
                                Crashlytics.logException(e);
                            }
                        }
                    });
                    alert.show();
                    return true;
                }
            });
        }
    }

    /**
     * Saves the field code and the receipt's date; time is saved only when
     * Settings.useReceiptTime.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only add mode writes anything beyond the default state; view types other than
        // ReceiptView and ReceiptHolder save only the field code.
        if (receiptMode == 200) {
            outState.putInt("searchable", searchField);
            if (receiptView instanceof ReceiptView) {
                outState.putString(DATE_KEY, ((ReceiptView) receiptView).getReceipt().date);
                if (Settings.useReceiptTime) {
                    outState.putString(TIME_KEY, ((ReceiptView) receiptView).getReceipt().time);
                }
            } else if (receiptView instanceof ReceiptHolder) {
                outState.putString(DATE_KEY, ((ReceiptHolder) receiptView).getReceipt().date);
                if (Settings.useReceiptTime) {
                    outState.putString(TIME_KEY, ((ReceiptHolder) receiptView).getReceipt().time);
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the no-op set in place, a later callback call does nothing instead of reaching the
        // old host.
        callbacks = NO_OP_CALLBACKS;
        hostActivity = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 100 is the internet step and 200 the storage step, and a grant moves on to
        // the next step. Exactly one result must come back granted, so an empty result from an
        // interrupted request shows the refusal toast.
        switch (requestCode) {
            // internet permission
            case 100:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkStoragePermission();
                } else {
                    Toast.makeText(this.hostActivity, getString(R.string.share_receipt_internet_no_permission), Toast.LENGTH_LONG).show();
                }
                break;

            // storage permission
            case 200:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareReceiptImage();
                } else {
                    Toast.makeText(this.hostActivity, getString(R.string.share_receipt_storage_no_permission), Toast.LENGTH_LONG).show();
                }
                break;

            default:
                // Any other request code goes to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Needs hostActivity, so the fragment must be attached. Add mode records "receipt_add" as
        // the screen and puts focus back on the field for searchField, with 100 and 200 both
        // meaning the received-for field. Preview mode records "receipt_preview".
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this.hostActivity.getApplicationContext());
        switch (receiptMode) {
            case 200:
                firebaseAnalytics.setCurrentScreen(this.hostActivity, "receipt_add", null);
                switch (searchField) {
                    case 100:
                    case 200:
                        if (receivedForEdit != null) {
                            receivedForEdit.requestFocus();
                        }
                        break;

                    case 300:
                        if (receivedFromEdit != null) {
                            receivedFromEdit.requestFocus();
                        }
                        break;

                }
                break;

            case 300:
                firebaseAnalytics.setCurrentScreen(this.hostActivity, "receipt_preview", null);
                break;

        }
    }

    @Override
    public void onPause() {
        // Cancelled before super.onPause, so a pending onSaved report is dropped once the page
        // pauses; a later save schedules a new timer.
        if (saveTimer != null) {
            saveTimer.cancel();
            saveTimer = null;
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
