/*
 * Time picker dialog that writes the chosen time, as text, onto a time button of the receipt shown
 * in the Main activity. It opens on the current hour and minute. It reaches the button through the
 * same chain of fragments as the date picker and does nothing when any link is missing.
 */
package com.allelio.cashreceipt.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.app.TimePickerDialog;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.crashlytics.android.Crashlytics;
import com.allelio.cashreceipt.R;
import com.allelio.cashreceipt.activities.Main;
import com.allelio.cashreceipt.settings.ReceiptListFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.IllegalFormatConversionException;
import java.util.Locale;

public final class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        // The final false asks for a 12-hour clock, matching the hh:mm a text written back.
        return new TimePickerDialog(requireActivity(), this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int hour, int minute) {
        Calendar txdTime = Calendar.getInstance();
        // Keeps today's date and sets only hour and minute. Hour arrives in 0..23, so hour 14 and
        // minute 5 format as 02:05 PM under an English locale.
        txdTime.set(txdTime.get(Calendar.YEAR), txdTime.get(Calendar.MONTH), txdTime.get(Calendar.DAY_OF_MONTH), hour, minute);

        try {
            String format = new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(txdTime.getTime());
            // Needs Main as the host activity, or the cast throws.
            Main activity = (Main) getActivity();
            if (activity != null) {
                ReceiptListFragment currentReceiptsFragment = activity.getCurrentReceiptsFragment();
                if (currentReceiptsFragment != null && currentReceiptsFragment.receiptFragment != null && currentReceiptsFragment.receiptFragment.receiptView != null) {
                    // c_btn_time is tried when btn_time is not found in the view.
                    Button timeButton = (Button) currentReceiptsFragment.receiptFragment.receiptView.findViewById(R.id.btn_time);
                    if (timeButton == null) {
                        timeButton = (Button) currentReceiptsFragment.receiptFragment.receiptView.findViewById(R.id.c_btn_time);
                    }
                    if (timeButton != null) {
                        timeButton.setText(format);
                    }
                }
            }
        } catch (IllegalFormatConversionException e) {
            Crashlytics.log("RTP_oTS_I");
            Crashlytics.logException(e);
        }

    }
}
