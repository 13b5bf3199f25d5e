/*
 * Shows a form for a history tag with save, cancel and an optional scan button; each button only
 * reports to the listener, and the receiver decides what happens next. Errors from the receiver go
 * in through setError and are kept in jsonError, which is written to the saved state. onCreate
 * reads them back, and onCreateView shows them again after a recreation. getHistoryTag and
 * setHistoryTag use the field created in onCreateView, so they need the view to exist.
 */
package eu.melrito.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cz.solledor.nil.dialog.BaseDialog;
import cz.solledor.nil.util.Configuration;
import cz.solledor.nil.util.SerializableJSONArray;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import seven.solution.R;

/**
 * Assigns the selected contract by its history tag, typed or scanned. Reports as dialog 35: -1
 * assign (the dialog stays open until the reply, see setError), -2 cancel, R.id.btn_barcode_reader
 * to start a scan whose result comes back through setHistoryTag.
 */
public class ContractAssignDialog extends BaseDialog {
    public View rootView;
    public EditText historyTag;
    public TextView errors;
    public JSONArray jsonError;

    public static ContractAssignDialog newInstance(OnButtonClickListener listener) {
        Bundle b = newInstace(listener);
        ContractAssignDialog f = new ContractAssignDialog();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only has effect before the dialog is created, which is why it is called here in
        // onCreate.
        setStyle(STYLE_NORMAL, R.style.myCoolDialog);

        if (savedInstanceState != null) {
            // The key matches the one in onSaveInstanceState; if the entry is missing, jsonError
            // stays null and the error box stays hidden.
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
        rootView = inflater.inflate(R.layout.dialog_contract_assign, container, false);
        historyTag = (EditText) rootView.findViewById(R.id.history_tag);

        // As in PurposeDialog, the scan button is shown only when there is a camera.
        if (Configuration.hasCamera()) {
            rootView.findViewById(R.id.btn_barcode_reader).setVisibility(View.VISIBLE);
        }

        rootView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.dialogOnBtnClickListener(35, ContractAssignDialog.this, Dialog.BUTTON_NEGATIVE);
                }
            }
        });

        rootView.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.dialogOnBtnClickListener(35, ContractAssignDialog.this, Dialog.BUTTON_POSITIVE);
                }
            }
        });

        // The click listener is attached even when the button stays hidden. The receiver gets
        // R.id.btn_barcode_reader as the button code, which differs from -1 and -2.
        rootView.findViewById(R.id.btn_barcode_reader).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.dialogOnBtnClickListener(35, ContractAssignDialog.this, R.id.btn_barcode_reader);
                }
            }
        });

        errors = (TextView) rootView.findViewById(R.id.errors);

        // getDialog() is available here because DialogFragment creates the dialog before it
        // creates the view.
        getDialog().setTitle(R.string.option_contract_assign);
        // Errors restored in onCreate are shown again; otherwise the box stays hidden until the
        // first setError.
        if (jsonError != null) {
            setError(jsonError);
        } else {
            rootView.findViewById(R.id.errors_box).setVisibility(View.GONE);
        }

        return rootView;
    }

    public String getHistoryTag() {
        // Returns the raw text as typed or scanned: it is not trimmed, and it is empty when
        // nothing was entered.
        return historyTag.getText().toString();
    }

    public void setHistoryTag(String tag) {
        historyTag.setText(tag);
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
                // The last message gets no trailing separator; for example, ["a","b"] gives a,
                // then a blank line, then b.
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
