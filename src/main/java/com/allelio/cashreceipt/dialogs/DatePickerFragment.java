/*
 * Date picker dialog that writes the chosen date, as text, onto a date button of the receipt shown
 * in the Main activity. The dialog opens on today. On confirmation the date is formatted, and the
 * button is reached through the activity's current receipt list fragment, its receipt fragment and
 * that fragment's view. The chain stops quietly at any missing link.
 */
package com.allelio.cashreceipt.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.crashlytics.android.Crashlytics;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.activities.Main;
import com.allelio.cashreceipt.model.Settings;
import com.allelio.cashreceipt.settings.ReceiptListFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.IllegalFormatConversionException;
import java.util.Locale;

public final class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        // The dialog opens on today. MONTH is zero-based.
        return new DatePickerDialog(requireActivity(), this, year, month, calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public final void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Only the date fields change, so the time of day stays the current one. Month is
        // zero-based, so month 0 formats as Jan under an English locale.
        calendar.set(year, month, dayOfMonth);
        try {
            String format = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(calendar.getTime());
            // The host must be the Main activity; any other host fails this cast.
            Main activity = (Main) getActivity();
            if (activity != null) {
                ReceiptListFragment currentReceiptsFragment = activity.getCurrentReceiptsFragment();
                if (currentReceiptsFragment != null && currentReceiptsFragment.receiptFragment != null && currentReceiptsFragment.receiptFragment.receiptView != null) {
                    // Settings.useReceiptTime picks btn_date2 instead of btn_date, and c_btn_date
                    // is tried when that first lookup finds nothing.
                    Button dateButton = (Button) currentReceiptsFragment.receiptFragment.receiptView.findViewById(Settings.useReceiptTime ? R.id.btn_date2 : R.id.btn_date);
                    if (dateButton == null) {
                        dateButton = (Button) currentReceiptsFragment.receiptFragment.receiptView.findViewById(R.id.c_btn_date);
                    }
                    if (dateButton != null) {
                        dateButton.setText(format);
                    }
                }
            }
        } catch (IllegalFormatConversionException e) {
            Crashlytics.log("RDP_oDS_I");
            Crashlytics.logException(e);
        }
    }
}
