/*
 * Shows a filter panel with two text fields and a date button, and passes every change to the
 * hosting activity through FilterCallbacks, which that activity must implement. newInstance stores
 * the starting filter values as arguments, and onViewCreated copies them into the views before it
 * adds the listeners. Each text watcher compares its trimmed text with the value the callbacks
 * hold and calls onFilterChanged only when a value is set or cleared. The date button and the
 * selected day, month and year are static so the nested DatePickerFragment can open at the last
 * date and write the chosen date back to the button, whose watcher then forwards it. Before attach
 * and after detach, the callbacks point at a no-op object.
 */
package com.allelio.cashreceipt.settings;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.ThisApp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.IllegalFormatConversionException;
import java.util.Locale;

public final class FilterFragment extends Fragment {
    
    private Button clearButton;
    
    /**
     * Static so DatePickerFragment, which holds no reference to this fragment, can write the
     * chosen date onto it. Only the most recently created view's button is held, and onDestroyView
     * releases it.
     */
    private static Button dateButton;
    /**
     * These three fields are set to today in onViewCreated and overwritten in onDateSet, so the
     * picker opens at the last chosen date. The month uses Calendar's zero-based numbering.
     */
    private static int selectedDay;
    private static int selectedMonth;
    private static int selectedYear;
    
    private EditText receivedFromEdit;
    private EditText receivedForEdit;
    
    /**
     * No-op callbacks used before onAttach and after onDetach. Listeners that fire while detached
     * reach nothing, and every getter returns null, which the watchers read as "filter not set".
     */
    private static final FilterCallbacks emptyCallbacks = new FilterCallbacks() {
        
        @Override public final String getReceivedFor() {
            return null;
        }
        
        @Override public final String getReceivedFrom() {
            return null;
        }
        
        @Override public final void setReceivedFor(String s) {}
        
        @Override public final void setReceivedFrom(String s) {}
        
        @Override public final void setReceivedOn(String s) {}
        
        @Override public final String getReceivedOn() {
            return null;
        }
        
        @Override public final void onFilterHide() {}
        
        @Override public final void onFilterChanged() {}
        
        @Override public final void onFilterMenuItemCreated(MenuItem item) {}
    };
    
    private FilterCallbacks callbacks = emptyCallbacks;
    
    //---------------------------------------------------------------------------------------------
    //STATIC
    //---------------------------------------------------------------------------------------------
    
    public static FilterFragment newInstance(String forText, String fromText, String onText) {
        // The keys "for", "from" and "on" must match the ones onViewCreated reads. A null value
        // means that filter starts empty.
        Bundle bundle = new Bundle();
        
        bundle.putString("for", forText);
        bundle.putString("from", fromText);
        bundle.putString("on", onText);
        
        FilterFragment fragment = new FilterFragment();
        
        fragment.setArguments(bundle);
        
        return fragment;
    }
    
    //---------------------------------------------------------------------------------------------
    //OVERRIDE LIFECYCLE
    //---------------------------------------------------------------------------------------------
    
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // From M onward only the Context overload is needed, and it always calls attachCallbacks.
        // On older versions this call may assign the same activity again, which leaves the state
        // unchanged.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            attachCallbacks(activity);
        }
    }
    
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        
        attachCallbacks(context);
    }
    
    private void attachCallbacks(Context context) {
        // A context that is not an Activity turns into null here. Null fails the instanceof check
        // below, so hosting this fragment outside a FilterCallbacks activity fails as soon as it
        // attaches.
        Activity activity = (context instanceof Activity) ? (Activity)context : null;
        
        if(!(activity instanceof FilterCallbacks)) {
            throw new IllegalStateException("Activity must implement the Callbacks interface.");
        }
        
        callbacks = (FilterCallbacks)activity;
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return
            inflater.inflate(R.layout.filter, container, false);
    }
    
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first makes the menu hold only the filter-hide item while this fragment adds
        // its options.
        menu.clear();
        
        MenuItem item = menu.add(0, R.id.m_filter_hide, 0, R.string.Filter);
        
        // The host gets the item before its action flags and click listener are set.
        callbacks.onFilterMenuItemCreated(item);
        
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        
            @Override
            public final boolean onMenuItemClick(MenuItem item) {
            
                // The host decides how to hide the filter. Returning true marks the click as
                // handled.
                callbacks.onFilterHide();
            
                return true;
            }
        });
    }
    
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        clearButton = (Button)view.findViewById(R.id.btn_clear);
        
        dateButton = (Button)view.findViewById(R.id.btn_date);
        
        receivedFromEdit = (EditText)view.findViewById(R.id.received_from);
        
        receivedForEdit = (EditText)view.findViewById(R.id.received_for);
        
        //--- Restore search text fields from the arguments
        
        if(getArguments()!=null) {
    
            // The watchers are added further down, so filling the fields here fires no watcher and
            // no onFilterChanged.
            receivedForEdit.setText(getArguments().getString("for"));
    
            receivedFromEdit.setText(getArguments().getString("from"));
    
            // A missing date shows the hint text instead. Every later check treats the hint the
            // same as an empty date.
            dateButton.setText(
                (getArguments().getString("on")==null) ?
                    getString(R.string.filter_4_date_hint):
                    getArguments().getString("on"));
        }
        
        //--- Set date picker variables
        
        Calendar calendar = Calendar.getInstance();
        
        // Runs on every view creation, so the picker restarts at today's date rather than keeping
        // an earlier pick.
        selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
        
        selectedMonth = calendar.get(Calendar.MONTH);
        
        selectedYear = calendar.get(Calendar.YEAR);
        
        //--- Listeners
        
        clearButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public final void onClick(View v) {
                
                // Setting null text fires each field's watcher. Each watcher clears its callback
                // value and calls onFilterChanged if a value was set, and putting back the date
                // hint clears receivedOn the same way. One tap can therefore cause up to three
                // onFilterChanged calls.
                receivedForEdit.setText(null);
                
                receivedFromEdit.setText(null);
                
                dateButton.setText(getString(R.string.filter_4_date_hint));
                
                clearButton.setVisibility(View.GONE);
            }
        });
        
        dateButton.addTextChangedListener(new TextWatcher() {
    
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        
            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {}
        
            @Override
            public final void afterTextChanged(Editable s) {
            
                boolean refresh = false;
            
                String text = s.toString().trim();
            
                // The hint is what the button shows when no date is chosen, so it counts as no
                // date.
                if(TextUtils.isEmpty(text) || text.equals(getString(R.string.filter_4_date_hint))) {
                
                    if(callbacks.getReceivedOn() != null) {
                        callbacks.setReceivedOn(null);
                    
                        refresh = true;
                    }
                }
                else {
                
                    // Unlike the text fields, there is no equality check here. Any text other than
                    // the hint is forwarded and triggers onFilterChanged, even when the same date
                    // is picked again.
                    callbacks.setReceivedOn(text);
                
                    refresh = true;
                
                    clearButton.setVisibility(View.VISIBLE);
                }
            
                if(refresh) {
                    callbacks.onFilterChanged();
                }
            }
        });
        
        dateButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public final void onClick(View v) {
                
                // getFragmentManager returns null once the fragment is detached, and the click
                // then does nothing.
                if(getFragmentManager() != null) {
                    new DatePickerFragment().show(getFragmentManager(), "datePicker");
                }
            }
        });
        
        receivedForEdit.addTextChangedListener(new TextWatcher() {
            
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {}
            
            @Override
            public final void afterTextChanged(Editable s) {
                
                boolean refresh = false;
                
                String text = s.toString().trim();
                
                // Example: with the stored value "abc", deleting all text trims to empty, so the
                // value becomes null and a refresh runs. If the stored value was already null,
                // nothing happens.
                if(TextUtils.isEmpty(text)) {
                    
                    if(callbacks.getReceivedFor() != null) {
                        callbacks.setReceivedFor(null);
                        
                        refresh = true;
                    }
                }
                else {
                    
                    // Example: typing a trailing space after "abc" still trims to "abc", which
                    // equals the stored value, so no refresh runs, but the clear button is still
                    // shown.
                    if(!text.equals(callbacks.getReceivedFor())) {
                        
                        callbacks.setReceivedFor(text);
                        
                        refresh = true;
                    }
                    
                    clearButton.setVisibility(View.VISIBLE);
                }
                
                if(refresh) {
                    callbacks.onFilterChanged();
                }
            }
        });
        
        // Follows the same rules as the received-for watcher, but for the received-from value.
        receivedFromEdit.addTextChangedListener(new TextWatcher() {
            
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {}
            
            @Override
            public final void afterTextChanged(Editable s) {
                
                boolean refresh = false;
                
                String text = s.toString().trim();
                
                if(TextUtils.isEmpty(text)) {
                    
                    if(callbacks.getReceivedFrom() != null) {
                        callbacks.setReceivedFrom(null);
                        
                        refresh = true;
                    }
                }
                else {
                    
                    if(!text.equals(callbacks.getReceivedFrom())) {
                        
                        callbacks.setReceivedFrom(text);
                        
                        refresh = true;
                    }
                    
                    clearButton.setVisibility(View.VISIBLE);
                }
                
                if(refresh) {
                    callbacks.onFilterChanged();
                }
            }
        });
    }
    
    @Override
    public final void onStart() {
        super.onStart();
        
        //show clear button if there are some text values
        
        String dateString = dateButton.getText().toString().trim();
        
        // The clear button shows only when at least one of the three filters has content, using
        // the same emptiness rules as the watchers. This runs on each start because the watchers
        // only update the button when text changes.
        if(
            TextUtils.isEmpty(receivedForEdit.getText().toString().trim()) &&
            TextUtils.isEmpty(receivedFromEdit.getText().toString().trim()) &&
            (TextUtils.isEmpty(dateString) ||
                dateString.equals(
                    getString(R.string.filter_4_date_hint)))) {
            clearButton.setVisibility(View.GONE);
        }
        else {
            clearButton.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public final void onDetach() {
        super.onDetach();
        
        // Drops the activity reference so a detached fragment cannot call into the activity.
        callbacks = emptyCallbacks;
    }
    
    @Override
    public final void onStop() {
        super.onStop();
    }
    
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        
        // The shared date button is released with this view, unless a newer view has taken it.
        if(dateButton == getView().findViewById(R.id.btn_date)) {
            dateButton = null;
        }
    }
    
    @Override
    public final void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public final void onPause() {
        super.onPause();
    }
    
    @Override
    public final void onResume() {
        super.onResume();
    }
    
    @Override
    public final void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }
    
    //---------------------------------------------------------------------------------------------
    //AUXILIARY INTERFACES
    //---------------------------------------------------------------------------------------------
    
    public interface FilterCallbacks {
    
        void onFilterHide();
    
        void onFilterChanged();
    
        String getReceivedFor();
    
        String getReceivedFrom();
    
        void setReceivedFor(String text);
    
        void setReceivedOn(String text);
    
        void setReceivedFrom(String text);
    
        void onFilterMenuItemCreated(MenuItem item);
    
        String getReceivedOn();
    }
    
    /**
     * The dialog reads and writes only the outer class's static date state. It has no
     * FilterFragment reference, so it can only reach the button currently stored in dateButton.
     */
    public static final class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        
        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            
            Context context = getContext();
            
            if(context == null) {
                // Uses the application context when the dialog is not attached, so a dialog can
                // still be built.
                context = ThisApp.getContext();
            }
            
            return
                new DatePickerDialog(
                    context,
                    this,
                    selectedYear,
                    selectedMonth,
                    selectedDay);
        }
    
        @Override
        public final void onDateSet(DatePicker view, int year, int month, int day) {
            
            // Stored before formatting so the next dialog opens at this date, even if formatting
            // fails below.
            selectedDay = day;
            
            selectedMonth = month;
            
            selectedYear = year;
            
            Calendar calendar = Calendar.getInstance();
            
            // The DatePicker reports the month zero-based, which matches what Calendar.set
            // expects.
            calendar.set(selectedYear, selectedMonth, selectedDay);
            
            try {
                // Produces a two-digit day, the default locale's abbreviated month name and a
                // four-digit year, joined by hyphens. The date watcher forwards this exact text to
                // setReceivedOn.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
                
                String selectedDate = sdf.format(calendar.getTime());
                
                // Changing the text fires the button's watcher. The watcher passes the date to
                // setReceivedOn, calls onFilterChanged and shows the clear button.
                dateButton.setText(selectedDate);
                
            } catch(IllegalFormatConversionException throwable) {
                // When formatting throws, the button keeps its previous text and the exception is
                // reported.
                Crashlytics.log("FF_DS_I");
                Crashlytics.logException(throwable);
            }
            
            Context context = ThisApp.getContext();
            
            // Runs after the try block, so the colour changes even when formatting failed.
            dateButton.setTextColor(ContextCompat.getColor(context, R.color.settings_content_text));
        }
    }
}
