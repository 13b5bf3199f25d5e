package eu.melrito.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import cz.solledor.nil.dialog.BaseDialog;

import eu.melrito.model.Group;
import eu.melrito.util.AppState;
import eu.melrito.widget.GroupPreferenceAdapter;

import java.util.ArrayList;

import seven.solution.R;

/**
 * Recent groups as a single-choice list, in the given order, with the actual group checked (the
 * first one when it is not among them). Neutral (-3) asks for the full group list, negative (-2)
 * applies the checked group; the receiver reads the checked position from
 * getListView().getCheckedItemPosition().
 */
public class GroupDialog extends BaseDialog {

    public static GroupDialog newInstance(int dialogId, ArrayList<Group> groups, OnButtonClickListener listener) {
        Bundle b = newInstace(listener);
        b.putInt("id", dialogId);
        b.putParcelableArrayList("groups", groups);
        GroupDialog f = new GroupDialog();
        f.setArguments(b);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle b = getArguments();
        ArrayList<Group> groups = b.getParcelableArrayList("groups");

        // The receiver walks the list up to the checked position, so one entry is always checked.
        int checked = 0;
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).getId().equals(AppState.getActualGroup().getId())) {
                checked = i;
                break;
            }
        }

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.dialogOnBtnClickListener(b.getInt("id"), GroupDialog.this, which);
                }
            }
        };
        // A tap on a row only checks it; the list has no click listener of its own.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_group)
                .setSingleChoiceItems(new GroupPreferenceAdapter(getActivity(), groups), checked, null)
                .setNeutralButton(R.string.dialog_group_all, onClick)
                .setNegativeButton(R.string.dialog_group_select, onClick)
                .create();
    }
}
