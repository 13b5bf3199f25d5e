/*
 * Feeds an expandable list from a list of string arrays, where each array is one group and its
 * entries are that group's child rows. Group headers take their titles from two string resources
 * by position, and any group past index 1 gets an empty title. Child rows reuse the recycled view
 * and only change its text, while group headers are inflated anew on every call. A group whose
 * array is empty gets a disabled header.
 */
package eu.melrito.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import seven.solution.R;

public class PurposeAdapter extends BaseExpandableListAdapter {
    /**
     * The list index is the group position and each array's length is that group's child count, so
     * the data is used exactly as passed, without a copy.
     */
    public ArrayList<String[]> predefinedList;
    public Context context;

    public PurposeAdapter(Context context, ArrayList<String[]> predefinedList) {
        this.context = context;
        this.predefinedList = predefinedList;
    }


    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return predefinedList.get(groupPosition)[childPosition];
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the index within the group, so children of different groups share ids; for
        // example, the first child of every group has id 0.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final String childText = (String) getChild(groupPosition, childPosition);

        // The row layout's root must be a TextView, because a recycled row is cast straight to one
        // and only its text is replaced.
        TextView text = (TextView) convertView;
        if (text == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            text = (TextView) inflater.inflate(R.layout.expendable_purpose_child, null);
        }

        text.setText(childText);
        return text;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return predefinedList.get(groupPosition).length;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Titles are fixed by position: group 0 is the predefined title and group 1 the history
        // title. With three arrays, the third header would show "".
        switch (groupPosition){
            case 0:
                return context.getString(R.string.purpose_predefined);
            case 1:
                return context.getString(R.string.purpose_history);
            default:
                return "";
        }
    }

    @Override
    public int getGroupCount() {
        // The count comes from the data list, not from how many titles getGroup knows.
        return predefinedList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        // The recycled convertView is ignored, so each header is a new view and needs no reset of
        // its enabled state.
        TextView lblListHeader = (TextView) LayoutInflater.from(context).inflate(R.layout.expendable_purpose_group,null);
        lblListHeader.setText(headerTitle);

        // An empty array, for example a history with no entries, leaves a greyed, disabled header.
        if(predefinedList.get(groupPosition).length==0){
            lblListHeader.setEnabled(false);
        }

        return lblListHeader;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
