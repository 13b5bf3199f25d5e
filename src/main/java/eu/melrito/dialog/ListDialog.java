package eu.melrito.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import cz.solledor.nil.dialog.BaseDialog;

/**
 * Single-choice list with checkedIndex preselected. A pick reports its index as the button to the
 * listener; the dialog stays open until the receiver dismisses it.
 */
public class ListDialog extends BaseDialog {

    public static ListDialog newInstance(int dialogId, String[] items, int checkedIndex, OnButtonClickListener listener) {
        Bundle b = newInstace(listener);
        b.putInt("id", dialogId);
        b.putStringArray("items", items);
        b.putInt("checkedIndex", checkedIndex);
        ListDialog f = new ListDialog();
        f.setArguments(b);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle b = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(b.getStringArray("items"), b.getInt("checkedIndex"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.dialogOnBtnClickListener(b.getInt("id"), ListDialog.this, which);
                        }
                    }
                })
                .create();
    }
}
