package eu.melrito.component.picker.date;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * Date picker preset to the local date of timeMillis. The listener may be set after show(), since
 * it is read only when the user confirms. It is not kept across a recreation of the dialog.
 */
public class DatePickerDialog extends DialogFragment {
    public OnDateSetListener onDateSetListener;

    public static DatePickerDialog getInstance(long timeMillis) {
        Bundle b = new Bundle();
        b.putLong("timeMillis", timeMillis);
        DatePickerDialog f = new DatePickerDialog();
        f.setArguments(b);
        return f;
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        this.onDateSetListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(getArguments().getLong("timeMillis"));
        return new android.app.DatePickerDialog(getActivity(), new android.app.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                if (onDateSetListener != null) {
                    onDateSetListener.onDateSet(year, month, day);
                }
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }
}
