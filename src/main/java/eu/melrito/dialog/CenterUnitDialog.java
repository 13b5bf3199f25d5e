package eu.melrito.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import cz.solledor.nil.dialog.BaseDialog;

import seven.solution.R;

/**
 * Picks the unit the realtime map follows. Entry 0 is the caller's "without centring" item. A pick
 * reports its index as the button; the receiver dismisses the dialog.
 */
public class CenterUnitDialog extends BaseDialog {

    public static CenterUnitDialog newInstance(int dialogId, CharSequence[] items, int checkedIndex, OnButtonClickListener listener) {
        Bundle b = newInstace(listener);
        b.putInt("id", dialogId);
        b.putCharSequenceArray("items", items);
        b.putInt("checkedIndex", checkedIndex);
        CenterUnitDialog f = new CenterUnitDialog();
        f.setArguments(b);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle b = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_center_unit)
                .setSingleChoiceItems(b.getCharSequenceArray("items"), b.getInt("checkedIndex"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.dialogOnBtnClickListener(b.getInt("id"), CenterUnitDialog.this, which);
                        }
                    }
                })
                .create();
    }
}
