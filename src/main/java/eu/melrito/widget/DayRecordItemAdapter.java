/*
 * Shows a list of days as an expandable list. Each day is a DayRecordList whose first record is
 * drawn as the group header and whose remaining records are the children. Records draw themselves
 * through their own getView, given the context, unit and positions, while the adapter maps
 * positions and handles the header's select-all toggle. Until setData stores a DayList, every
 * count is zero and every lookup returns null.
 */
package eu.melrito.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import eu.melrito.fragments.TripFragment;
import eu.melrito.model.record.DayList;
import eu.melrito.model.record.DayRecord;
import eu.melrito.model.record.DayRecordList;
import eu.melrito.model.unit.Unit;

import seven.solution.R;

public class DayRecordItemAdapter extends BaseExpandableListAdapter {

    public Context context;

    public Unit unit;

    public DayList dayList;

    public DayRecordItemAdapter(TripFragment fragment, Unit unit) {
        this.context = fragment.getActivity();
        this.unit = unit;
    }

    /**
     * Only stores the reference; the caller must notify the adapter before the shown rows change.
     */
    public void setData(DayList dayList) {
        this.dayList = dayList;
    }

    public DayList getData() {
        return dayList;
    }

    @Override
    public int getGroupCount() {
        if (this.dayList != null) {
            return this.dayList.size();
        }
        return 0;
    }

    // the first record of each day is shown as the group header, so children start at index 1
    @Override
    public int getChildrenCount(int groupPosition) {
        if (this.dayList != null) {
            // A day with three records has two children; the count relies on each day holding at
            // least its header record.
            return this.dayList.get(groupPosition).size()-1;
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        if (this.dayList != null) {
            return this.dayList.get(groupPosition);
        }
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (this.dayList != null) {
            // Child i is record i+1 of the day, matching the offset in getChildrenCount, so child
            // 0 is the day's second record.
            return this.dayList.get(groupPosition).get(childPosition+1);
        }
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        DayRecordList group = (DayRecordList) this.getGroup(groupPosition);

        // The header record renders with child position 0 and may rebind convertView; the
        // select-all button is looked up in the result and may be absent, hence the null check.
        View v = group.get(0).getView(this.context, this.unit, convertView, groupPosition, 0, parent);

        ImageView btn = (ImageView) v.findViewById(R.id.selectAllButton);
        if (btn != null) {
            // The icon mirrors the group's select-all flag: minus when all are selected, plus
            // otherwise.
            if (group.isSelectedAll()) {
                btn.setImageDrawable(this.context.getResources().getDrawable(R.drawable.minus_white));
            } else {
                btn.setImageDrawable(this.context.getResources().getDrawable(R.drawable.plus_white));
            }

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The group index comes from the button's tag, which every bind sets to the
                    // group position of the header shown.
                    int position = (Integer)view.getTag();

                    DayRecordList group = (DayRecordList) DayRecordItemAdapter.this.getGroup(position);
                    boolean selected = group.isSelectedAll();
                    // The header record is not among the children, so the toggle flips the group
                    // flag and the selected state of records 1 onward only; notifyDataSetChanged
                    // then redraws the icon and the child rows.
                    int childCount = DayRecordItemAdapter.this.getChildrenCount(position);

                    if (selected) {
                        group.setSelectedAll(false);
                        for (int i = 0; i < childCount; i++) {
                            DayRecord child = (DayRecord) DayRecordItemAdapter.this.getChild(position, i);
                            child.setSelected(false);
                        }
                    } else {
                        group.setSelectedAll(true);
                        for (int i = 0; i < childCount; i++) {
                            DayRecord child = (DayRecord) DayRecordItemAdapter.this.getChild(position, i);
                            child.setSelected(true);
                        }
                    }
                    DayRecordItemAdapter.this.notifyDataSetChanged();
                }
            });

            btn.setTag(groupPosition);
        }

        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        DayRecord child = (DayRecord) this.getChild(groupPosition, childPosition);

        // Each record builds or rebinds its own row view for the given positions.
        return child.getView(this.context, this.unit, convertView, groupPosition, childPosition, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
