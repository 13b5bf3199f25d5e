/*
 * Shows user point values by name, in both the closed view and the drop-down list of a selection
 * widget. Both use the same row layout and reuse the recycled view when there is one.
 */
package eu.melrito.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.melrito.model.UserPointValue;

import java.util.ArrayList;

import seven.solution.R;

public class UserPointValueAdapter extends ArrayAdapter<UserPointValue> {

    public UserPointValueAdapter(Context context, ArrayList<UserPointValue> values) {
        // Resource 0 is passed because both view methods inflate their own layout, and the base
        // adapter's default inflation is never used.
        super(context, 0, values);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserPointValue value = getItem(position);
        // A recycled row is reused as is, and only its name text changes.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_user_point_poi, parent, false);
        }

        TextView poiName = (TextView) convertView.findViewById(R.id.item_poi_name);
        poiName.setText(value.getName());

        return convertView;
    }

    /**
     * Mirrors getView, so each drop-down entry looks the same as the selected item and shows only
     * the name.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        UserPointValue value = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_user_point_poi, parent, false);
        }

        TextView poiName = (TextView) convertView.findViewById(R.id.item_poi_name);
        poiName.setText(value.getName());

        return convertView;
    }
}
