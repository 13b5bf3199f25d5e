/*
 * Shows a unit's sensor data in a vertical RecyclerView inside a title-less dialog, sized like
 * MenuDialog to the screen's short side and capped at 450 dp. Its own static lastId stops a second
 * dialog with the same id from showing while one is open, and it is reset on dismiss. The unit
 * comes in as a parcelable argument and is read back in onCreate, before the view is built.
 */
package eu.melrito.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.solledor.nil.dialog.BaseDialog;

import eu.melrito.model.unit.Unit;
import eu.melrito.widget.SensorDataAdapterExtended;
import eu.shared.Util.ScreenUtil;

import seven.solution.R;

public class SensorDataDialog extends BaseDialog {
    public Unit unit;
    public int dialogId;
    /**
     * Separate from MenuDialog.lastId, so a menu and a sensor dialog with equal ids don't block
     * each other.
     */
    public static int lastId = -1;

    public static SensorDataDialog newInstance(int id, Unit unit) {
        // No listener is passed, since the base helper gets an empty string, and nothing in this
        // class calls a listener.
        Bundle b = newInstace("");
        b.putInt("id", id);
        b.putParcelable("unit", unit);
        SensorDataDialog f = new SensorDataDialog();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        unit = b.getParcelable("unit");
        dialogId = b.getInt("id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.dialog_sensor_data, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        view.setLayoutManager( new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // unit has to be non-null here: it comes from the arguments in onCreate, and a missing
        // parcel makes the getSensorData call throw.
        view.setAdapter( new SensorDataAdapterExtended(unit.getSensorData()));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Uses the same short-side rule as MenuDialog, so the dialog width is the same in either
        // orientation.
        if (ScreenUtil.isLandScape(getActivity())) {
            params.width = ScreenUtil.getDisplaySize(getActivity()).y;
        } else {
            params.width = ScreenUtil.getDisplaySize(getActivity()).x;
        }
        if (ScreenUtil.pxToDp(getActivity(), params.width) > 450) {
            params.width = (int) ScreenUtil.dpToPx(getActivity(), 450.0);
        }
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        dialogId = getArguments().getInt("id");
        // Ignored when a dialog with the same id is already showing.
        if (dialogId != lastId) {
            lastId = dialogId;
            super.show(manager, tag);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Resetting lets the next show call succeed, whatever its id.
        lastId = -1;
        super.onDismiss(dialog);
    }
}
