package cz.solledor.nil.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;

/**
 * Base of the app's dialogs. A dialog reports its buttons to the listener handed to newInstace:
 * the activity or fragment that opened it. The listener cannot travel in the arguments, so the
 * arguments carry a key into a process-wide table and the listener's class name; after the
 * activity is recreated the dialog finds the new instance of that class in the same activity.
 */
public abstract class BaseDialog extends DialogFragment {

    /**
     * Receiver of a dialog's buttons.
     */
    public interface OnButtonClickListener {

        /**
         * dialogId is the id the dialog was created with, button a Dialog.BUTTON_* value, a list
         * index or a view id.
         */
        void dialogOnBtnClickListener(int dialogId, DialogFragment dialog, int button);

        /**
         * A date chosen in a date dialog; month is 0-based as in Calendar.
         */
        void dialogOnDateSetListener(int dialogId, DialogFragment dialog, int year, int month, int dayOfMonth);
    }

    private static final String ARG_LISTENER_KEY = "base_dialog_listener";
    private static final String ARG_LISTENER_CLASS = "base_dialog_listener_class";

    private static final SparseArray<WeakReference<OnButtonClickListener>> LISTENERS = new SparseArray<>();
    private static int nextListenerKey = 1;

    protected OnButtonClickListener listener;

    /**
     * Arguments for a new dialog that reports to listener (may be null).
     */
    public static Bundle newInstace(OnButtonClickListener listener) {
        Bundle b = new Bundle();
        if (listener != null) {
            int key = nextListenerKey++;
            LISTENERS.put(key, new WeakReference<>(listener));
            b.putInt(ARG_LISTENER_KEY, key);
            b.putString(ARG_LISTENER_CLASS, listener.getClass().getName());
        }
        return b;
    }

    /**
     * Arguments for a new dialog without a listener, carrying a message.
     */
    public static Bundle newInstace(String message) {
        Bundle b = new Bundle();
        b.putString("message", message);
        return b;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = findListener();
    }

    @Override
    public void onStart() {
        // After a recreation the listener's fragment may have been restored after this dialog.
        if (listener == null || !isAlive(listener)) {
            listener = findListener();
        }
        super.onStart();
    }

    @Override
    public void onDestroy() {
        Activity activity = getActivity();
        if (activity == null || !activity.isChangingConfigurations()) {
            Bundle b = getArguments();
            if (b != null && b.containsKey(ARG_LISTENER_KEY)) {
                LISTENERS.remove(b.getInt(ARG_LISTENER_KEY));
            }
        }
        super.onDestroy();
    }

    private OnButtonClickListener findListener() {
        Bundle b = getArguments();
        if (b == null || !b.containsKey(ARG_LISTENER_KEY)) {
            return null;
        }
        int key = b.getInt(ARG_LISTENER_KEY);
        WeakReference<OnButtonClickListener> ref = LISTENERS.get(key);
        OnButtonClickListener found = ref != null ? ref.get() : null;
        if (found != null && isAlive(found)) {
            return found;
        }

        // The listener of the previous activity instance is gone: look up its successor.
        String className = b.getString(ARG_LISTENER_CLASS);
        FragmentActivity activity = getActivity();
        OnButtonClickListener successor = null;
        if (activity != null && className != null) {
            if (activity.getClass().getName().equals(className) && activity instanceof OnButtonClickListener) {
                successor = (OnButtonClickListener) activity;
            } else {
                successor = findFragment(activity.getSupportFragmentManager(), className);
            }
        }
        if (successor != null) {
            LISTENERS.put(key, new WeakReference<>(successor));
            return successor;
        }
        return found;
    }

    private OnButtonClickListener findFragment(FragmentManager fm, String className) {
        for (Fragment f : fm.getFragments()) {
            if (f == null || f == this) {
                continue;
            }
            if (f.getClass().getName().equals(className) && f instanceof OnButtonClickListener) {
                return (OnButtonClickListener) f;
            }
            if (f.getHost() != null) {
                OnButtonClickListener child = findFragment(f.getChildFragmentManager(), className);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * An activity or fragment listener is alive while it belongs to this dialog's activity.
     */
    private boolean isAlive(OnButtonClickListener l) {
        if (l instanceof Activity) {
            return l == getActivity();
        }
        if (l instanceof Fragment) {
            Fragment f = (Fragment) l;
            return f.getActivity() != null && f.getActivity() == getActivity();
        }
        return true;
    }
}
