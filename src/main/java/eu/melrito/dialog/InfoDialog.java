/*
 * Builds a one-button AlertDialog whose id, optional title and message are kept in the fragment
 * arguments and read back each time the dialog is created. The bundle is started by the inherited
 * newInstace(listener), and the click goes to the inherited listener field.
 */
package eu.melrito.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import cz.solledor.nil.dialog.BaseDialog;

/**
 * Message with a single OK button. OK closes the dialog by itself, so a null listener is allowed;
 * otherwise the listener gets dialogId and Dialog.BUTTON_POSITIVE (-1).
 */
public class InfoDialog extends BaseDialog {

    /**
     * Title-less variant: it passes a null title, which leaves the dialog without a title bar.
     */
    public static InfoDialog newInstance(int dialogId, String message, OnButtonClickListener listener) {
        return newInstance(dialogId, null, message, listener);
    }

    public static InfoDialog newInstance(int dialogId, String title, String message, OnButtonClickListener listener) {
        Bundle b = newInstace(listener);
        b.putInt("id", dialogId);
        b.putString("title", title);
        b.putString("message", message);
        InfoDialog f = new InfoDialog();
        f.setArguments(b);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final so that the OK handler can still read the id when the button is pressed later.
        final Bundle b = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(b.getString("title"))
                .setMessage(b.getString("message"))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // which is the code the framework passes for the pressed button, so
                            // the listener gets -1, the same value as ConfirmDialog's OK.
                            listener.dialogOnBtnClickListener(b.getInt("id"), InfoDialog.this, which);
                        }
                    }
                })
                .create();
    }
}
