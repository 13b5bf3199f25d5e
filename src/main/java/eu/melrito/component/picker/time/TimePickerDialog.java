package eu.melrito.component.picker.time;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * 24-hour time picker preset to the local time of timeMillis. The listener may be set after
 * show(), since it is read only when the user confirms. It is not kept across a recreation of the
 * dialog.
 */
public class TimePickerDialog extends DialogFragment {
    public OnTimeSetListener onTimeSetListener;

    public static TimePickerDialog getInstance(long timeMillis) {
        Bundle b = new Bundle();
        b.putLong("timeMillis", timeMillis);
        TimePickerDialog f = new TimePickerDialog();
        f.setArguments(b);
        return f;
    }

    public void setOnTimeSetListener(OnTimeSetListener listener) {
        this.onTimeSetListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(getArguments().getLong("timeMillis"));
        return new android.app.TimePickerDialog(getActivity(), new android.app.TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (onTimeSetListener != null) {
                    onTimeSetListener.onTimeSet(hourOfDay, minute);
                }
            }
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
    }
}
