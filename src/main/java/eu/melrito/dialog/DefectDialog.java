/*
 * Shows the defect form filled from the arguments and forwards save and cancel to the listener
 * under id 16 without closing itself. Errors passed to setError are kept in jsonError and saved
 * with the instance state. onCreate restores them, so onCreateView shows them again after a
 * recreation.
 */
package eu.melrito.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import cz.solledor.nil.dialog.BaseDialog;
import cz.solledor.nil.util.SerializableJSONArray;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import seven.solution.R;

/**
 * Edits a trip defect: type spinner (R.id.type, position = defect type) and description
 * (R.id.spz). Reports as dialog 16; save (-1) leaves the dialog open so that the receiver can show
 * the server's errors in it or dismiss it, cancel is -2.
 */
public class DefectDialog extends BaseDialog {
    public View rootView;
    public TextView errors;
    public JSONArray jsonError;

    /**
     * defectType is used as the spinner position, so it must be a valid index into the spinner's
     * entries.
     */
    public static DefectDialog newInstance(int defectType, String description, OnButtonClickListener listener) {
        Bundle b = newInstace(listener);
        b.putInt("defectType", defectType);
        b.putString("description", description);
        DefectDialog f = new DefectDialog();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only has effect before the dialog is created, which is why it is called here.
        setStyle(STYLE_NORMAL, R.style.myCoolDialog);

        // Errors shown before a recreation are shown again by onCreateView.
        if (savedInstanceState != null) {
            SerializableJSONArray a = (SerializableJSONArray) savedInstanceState.getSerializable("jsonError");
            if (a != null) {
                jsonError = a.getJSONArray();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        try {
            // Stored through the SerializableJSONArray wrapper; if wrapping throws, the errors are
            // not saved, but super still saves the rest of the state.
            b.putSerializable("jsonError", new SerializableJSONArray(jsonError));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.onSaveInstanceState(b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_defect, container, false);
        // The form is filled from the arguments each time the view is created.
        Bundle b = getArguments();
        ((Spinner) rootView.findViewById(R.id.type)).setSelection(b.getInt("defectType"));
        ((TextView) rootView.findViewById(R.id.spz)).setText(b.getString("description"));

        rootView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Cancel only reports -2 as well; closing is up to the receiver.
                    listener.dialogOnBtnClickListener(16, DefectDialog.this, Dialog.BUTTON_NEGATIVE);
                }
            }
        });

        rootView.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.dialogOnBtnClickListener(16, DefectDialog.this, Dialog.BUTTON_POSITIVE);
                }
            }
        });

        errors = (TextView) rootView.findViewById(R.id.errors);

        // getDialog() is available here because DialogFragment creates the dialog before it
        // creates the view.
        getDialog().setTitle(R.string.dialog_title_defect);
        // Shows the restored errors again; otherwise the box stays hidden until the first
        // setError.
        if (jsonError != null) {
            setError(jsonError);
        } else {
            rootView.findViewById(R.id.errors_box).setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Needs onCreateView to have run. Messages are separated by a blank line, as in PurposeDialog;
     * an entry that cannot be read as a string is skipped.
     */
    public void setError(JSONArray jObj) {
        this.jsonError = jObj;
        // Clears earlier messages, so each call replaces the shown errors instead of adding to
        // them.
        errors.setText("");
        rootView.findViewById(R.id.errors_box).setVisibility(View.VISIBLE);
        for (int i = 0; i < jObj.length(); i++) {
            try {
                // A separator is added only after an entry that could be read. If the last entry
                // cannot be read, the text ends with the previous entry's blank line; for example,
                // ["a"] gives just a.
                if (i == jObj.length() - 1) {
                    errors.append(jObj.getString(i));
                } else {
                    errors.append(jObj.getString(i) + "\n");
                    errors.append("\n");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
