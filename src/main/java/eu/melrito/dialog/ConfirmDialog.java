/*
 * Builds a yes/no AlertDialog from the id, title and message kept in the fragment arguments, so
 * these are read back each time the dialog is created. The bundle is started by the inherited
 * newInstace(listener), and clicks go to the inherited listener field. Both buttons share one
 * click listener, which forwards the framework's button code unchanged.
 */
package eu.melrito.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import cz.solledor.nil.dialog.BaseDialog;

/**
 * Yes/no question. Either button reports dialogId with Dialog.BUTTON_POSITIVE (-1) or
 * BUTTON_NEGATIVE (-2) to the listener; the dialog closes after the click in any case.
 */
public class ConfirmDialog extends BaseDialog {

    /**
     * Title-less variant: it passes a null title on to the full factory.
     */
    public static ConfirmDialog newInstance(int dialogId, String message, OnButtonClickListener listener) {
        return newInstance(dialogId, null, message, listener);
    }

    public static ConfirmDialog newInstance(int dialogId, String title, String message, OnButtonClickListener listener) {
        Bundle b = newInstace(listener);
        b.putInt("id", dialogId);
        b.putString("title", title);
        b.putString("message", message);
        ConfirmDialog f = new ConfirmDialog();
        f.setArguments(b);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final so that the anonymous click listener can still read the id when a button is
        // pressed later.
        final Bundle b = getArguments();
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // which is the code the framework passes for the pressed button (-1 or -2
                    // here), so one listener object serves both buttons.
                    listener.dialogOnBtnClickListener(b.getInt("id"), ConfirmDialog.this, which);
                }
            }
        };
        // A null title leaves the dialog without a title bar.
        return new AlertDialog.Builder(getActivity())
                .setTitle(b.getString("title"))
                .setMessage(b.getString("message"))
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .create();
    }
}
