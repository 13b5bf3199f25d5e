/*
 * Lists tracker events as rows that show a time, an icon and a description. The time is formatted
 * with the seconds format in the timezone from the unit's settings, so one unit's setting applies
 * to every row. Rows reuse the recycled view when there is one, and the holder gives direct access
 * to the row's three views.
 */
package eu.melrito.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.melrito.model.TrackerEvent;
import eu.melrito.model.unit.Unit;
import eu.melrito.util.Formater;

import java.util.ArrayList;

import seven.solution.R;

public class TrackerEventAdapter extends BaseAdapter {

    /**
     * Holds the three views of one event row, so binding does not have to repeat view lookups.
     */
    public static class ViewHolder {

        public TextView time;
        public ImageView icon;
        public TextView desc;
    }

    public Context context;
    /**
     * Only the unit's timezone setting is read, when each row's time is formatted.
     */
    public Unit unit;
    public ArrayList<TrackerEvent> list;

    public TrackerEventAdapter(Context context, Unit unit, ArrayList<TrackerEvent> list) {
        this.context = context;
        this.unit = unit;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public TrackerEvent getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Looks up the time, icon and description views in an inflated event row.
     */
    public final ViewHolder getHolder(View parent) {
        ViewHolder holder = new ViewHolder();
        holder.time = (TextView) parent.findViewById(R.id.time);
        holder.icon = (ImageView) parent.findViewById(R.id.icon);
        holder.desc = (TextView) parent.findViewById(R.id.desc);

        return holder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewHolder holder;
        // A new row is inflated without a parent, so the layout root's params are not resolved
        // against the list.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.component_tracker_event, null);

            holder = getHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A recycled view without a holder tag gets its views looked up again, so binding
            // still works, only with extra lookups.
            if (holder == null) {
                holder = getHolder(convertView);
            }
        }

        TrackerEvent trackerEvent = getItem(position);

        // The timestamp is shown with the format that getFormat returns for TIME_SECOND, converted
        // to the unit's timezone.
        holder.time.setText(cz.solledor.nil.util.Formater.time(trackerEvent.getTimestamp(),
                cz.solledor.nil.util.Formater.getFormat(context, Formater.TIME_SECOND),
                unit.getSetting().timezone));

        // The icon and description are resolved through the context, so they follow the app's
        // resources.
        holder.icon.setImageDrawable(trackerEvent.getIcon(context));

        holder.desc.setText(trackerEvent.getDescription(context));

        return convertView;
    }
}
