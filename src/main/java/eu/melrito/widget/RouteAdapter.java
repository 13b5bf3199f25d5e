/*
 * Shows a list of route plans as rows in a list view, each row showing only the plan's title. Each
 * getView call inflates a new row, and item ids are simply list positions.
 */
package eu.melrito.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.melrito.model.unit.RoutePlan;

import java.util.List;

import seven.solution.R;

public class RouteAdapter extends BaseAdapter{
    public Context context;
    /**
     * The list is held by reference, so count and items always reflect its current contents.
     */
    public List<RoutePlan> rpList;

    public RouteAdapter(Context context, List<RoutePlan> rpList) {
        this.context = context;
        this.rpList = rpList;
    }


    @Override
    public int getCount() {
        return rpList.size();
    }

    @Override
    public RoutePlan getItem(int position) {
        return rpList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed only so the row root gets matching layout params; attachToRoot
        // false leaves adding the row to the list view. The recycled convertView is not used.
        View rowView = inflater.inflate(R.layout.component_route_item, parent, false);

        TextView txtTitle = (TextView) rowView.findViewById(R.id.title);
        txtTitle.setText(getItem(position).getTitle());

        return rowView;
    }
}
