package eu.melrito.dialog;

import android.app.Dialog;
import android.os.Bundle;

import seven.solution.R;

/**
 * Picks the unit the realtime map follows: a ListDialog with its title. Entry 0 is the caller's
 * "without centring" item. A pick reports its index as the button; the receiver dismisses the dialog.
 */
public class CenterUnitDialog extends ListDialog {

    public static CenterUnitDialog newInstance(int dialogId, CharSequence[] items, int checkedIndex, OnButtonClickListener listener) {
        CenterUnitDialog f = new CenterUnitDialog();
        f.setArguments(arguments(dialogId, items, checkedIndex, listener));
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return builder().setTitle(R.string.dialog_title_center_unit).create();
    }
}
