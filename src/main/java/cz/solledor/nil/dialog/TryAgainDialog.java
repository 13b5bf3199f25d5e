package cz.solledor.nil.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import cz.solledor.nil.BaseFragment;

import seven.solution.R;

/**
 * Shown by the base classes when a request failed. "Try again" hands the request id to the
 * listener's onTryAgain; the listener must implement OnTryAgainListener. A fragment with no
 * onTryAgain of its own takes both buttons as its dialog 2 instead, the id the forms give this
 * question where they ask it themselves.
 */
public class TryAgainDialog extends BaseDialog {

    public static final int ID = 2;

    public interface OnTryAgainListener {
        void onTryAgain(int requestId);
    }

    public static String getTag(int requestId) {
        return "try_again_" + requestId;
    }

    public static TryAgainDialog newInstance(int requestId, OnButtonClickListener listener) {
        Bundle b = newInstace(listener);
        b.putInt("requestId", requestId);
        TryAgainDialog f = new TryAgainDialog();
        f.setArguments(b);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int requestId = getArguments().getInt("requestId");
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error_occured_loading_title)
                .setMessage(R.string.error_msg)
                .setPositiveButton(R.string.framework_try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (takesAsDialog()) {
                            report(which);
                        } else if (listener instanceof OnTryAgainListener) {
                            ((OnTryAgainListener) listener).onTryAgain(requestId);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        report(which);
                    }
                })
                .create();
    }

    public final void report(int button) {
        if (takesAsDialog()) {
            listener.dialogOnBtnClickListener(ID, this, button);
        }
    }

    /** Whether the listener is a fragment that answers the retry as dialog 2, not in onTryAgain. */
    private boolean takesAsDialog() {
        try {
            return listener instanceof BaseFragment
                    && listener.getClass().getMethod("onTryAgain", int.class).getDeclaringClass() == BaseFragment.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
