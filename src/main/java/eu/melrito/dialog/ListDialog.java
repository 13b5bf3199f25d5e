/*
 * Builds a single-choice list dialog whose items, preselected index and dialog id travel in the
 * fragment arguments, so they are read back from there whenever the dialog is built. newInstance
 * packs them through arguments, onCreateDialog takes the builder from builder and creates the
 * dialog, and each tap sends the dialog id, this dialog and the tapped index to the listener.
 */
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
        ListDialog f = new ListDialog();
        f.setArguments(arguments(dialogId, items, checkedIndex, listener));
        return f;
    }

    /**
     * Protected and static so a subclass can reuse the same Bundle layout; newInstace(listener)
     * supplies the base Bundle, and id, items and checkedIndex are added to it under fixed keys.
     */
    protected static Bundle arguments(int dialogId, CharSequence[] items, int checkedIndex, OnButtonClickListener listener) {
        Bundle b = newInstace(listener);
        b.putInt("id", dialogId);
        b.putCharSequenceArray("items", items);
        b.putInt("checkedIndex", checkedIndex);
        return b;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return builder().create();
    }

    /**
     * Separate from onCreateDialog so a subclass can add a title or buttons before create is
     * called; the final Bundle b is read again when a tap arrives, so the id comes from the
     * arguments at that moment.
     */
    protected AlertDialog.Builder builder() {
        final Bundle b = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(b.getCharSequenceArray("items"), b.getInt("checkedIndex"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener a tap reports nothing.
                        if (listener != null) {
                            // which is the tapped row's position, for example 2 for the third
                            // item, passed where a button code would otherwise go.
                            listener.dialogOnBtnClickListener(b.getInt("id"), ListDialog.this, which);
                        }
                    }
                });
    }
}
