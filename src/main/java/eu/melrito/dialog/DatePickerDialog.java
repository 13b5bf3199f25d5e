/*
 * Wraps the platform date picker in a BaseDialog so that the chosen date reaches the shared
 * listener together with the caller's dialogId. The preset date and the id travel in the fragment
 * arguments and are read back in onCreateDialog.
 */
package eu.melrito.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import cz.solledor.nil.dialog.BaseDialog;

/**
 * Date picker preset to year, month (0-based, as Calendar.MONTH) and day. Confirming reports the
 * date through dialogOnDateSetListener and closes the dialog.
 */
public class DatePickerDialog extends BaseDialog {

    /**
     * The values go unchecked to the platform picker, so month must be 0-based, for example 0 for
     * January.
     */
    public static DatePickerDialog newInstance(int dialogId, int year, int month, int day, OnButtonClickListener listener) {
        Bundle b = newInstace(listener);
        b.putInt("id", dialogId);
        b.putInt("year", year);
        b.putInt("month", month);
        b.putInt("day", day);
        DatePickerDialog f = new DatePickerDialog();
        f.setArguments(b);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle b = getArguments();
        return new android.app.DatePickerDialog(getActivity(), new android.app.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                if (listener != null) {
                    // Reports the date now shown in the picker, not the preset one; month stays
                    // 0-based.
                    listener.dialogOnDateSetListener(b.getInt("id"), DatePickerDialog.this, year, month, day);
                }
            }
        }, b.getInt("year"), b.getInt("month"), b.getInt("day"));
    }
}
