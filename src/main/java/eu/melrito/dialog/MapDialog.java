/*
 * Shows the map settings dialog: an inflated layout whose map_area check box is preset from the
 * stored "map.area" flag, false when it has never been set, with OK and cancel buttons under it.
 * One shared click listener reports either button, and nothing in this class writes the flag back.
 */
package eu.melrito.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import cz.solledor.nil.dialog.BaseDialog;
import cz.solledor.nil.util.Configuration;

import seven.solution.R;

/**
 * Trip map settings: whether areas are shown. Reports as dialog 29 with -1 (OK) or -2 (cancel);
 * the receiver reads the map_area check box through getDialog() and stores it itself.
 */
public class MapDialog extends BaseDialog {

    public static MapDialog newInstance(OnButtonClickListener listener) {
        Bundle b = newInstace(listener);
        MapDialog f = new MapDialog();
        f.setArguments(b);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null parent is passed because the view has no container yet; setView hands it to the
        // AlertDialog.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_map, null);
        ((CheckBox) view.findViewById(R.id.map_area)).setChecked(Configuration.getBoolean(getActivity(), "map.area", false));

        // Shared by both buttons; which tells them apart as DialogInterface.BUTTON_POSITIVE or
        // BUTTON_NEGATIVE.
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // The dialog id is fixed here, unlike ListDialog, which takes its id from the
                    // arguments.
                    listener.dialogOnBtnClickListener(29, MapDialog.this, which);
                }
            }
        };
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_map_setting)
                .setView(view)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .create();
    }
}
