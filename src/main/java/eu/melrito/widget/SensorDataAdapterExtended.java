/*
 * Binds sensor readings into recycler rows that show an icon, the value with its unit, the sensor
 * name and a time difference. onCreateViewHolder inflates the extended row layout, and the holder
 * finds its four views once. onBindViewHolder then fills them for each position. The icon comes
 * from SensorIconManager by icon key and is tinted when the reading carries a colour string.
 */
package eu.melrito.widget;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import eu.melrito.model.unit.SensorData;
import eu.melrito.util.SensorIconManager;

import java.util.ArrayList;

import seven.solution.R;

public class SensorDataAdapterExtended extends RecyclerView.Adapter<SensorDataAdapterExtended.SensorDataViewHolder> {

    /**
     * The reference is final, but the list's contents can change; count and positions are read
     * from it on every call.
     */
    public final ArrayList<SensorData> sensorDataList;

    public SensorDataAdapterExtended(ArrayList<SensorData> sensorDataList) {
        this.sensorDataList = sensorDataList;
    }

    @NonNull
    @Override
    public SensorDataViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.component_sensor_data_extended_item, parent, false);
        return new SensorDataViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull SensorDataViewHolder holder, int position) {
        SensorData sensorData = sensorDataList.get(position);

        // The unit is always appended after a space, so value 21 with unit "°C" gives "21 °C", and
        // an empty unit still leaves "21 ".
        String valueWithUnit = sensorData.getValue() + " " + sensorData.getUnit();
        holder.value.setText(valueWithUnit);

        // For an unknown icon the row shows no image. The filter is cleared first, so a recycled
        // holder keeps no tint of an earlier sensor.
        holder.icon.clearColorFilter();
        if (!sensorData.isUnknownIcon()) {
            int resource = SensorIconManager.getResource(sensorData.getIcon());
            holder.icon.setImageResource(resource);

            // An empty colour leaves the drawable's own colours. Any other string must be one
            // Color.parseColor accepts, such as "#FF0000", or the bind throws
            // IllegalArgumentException.
            if (!sensorData.getColor().equals("")) {
                // SRC_IN keeps the icon's shape (its alpha) and paints it entirely in the given
                // colour.
                holder.icon.setColorFilter(Color.parseColor(sensorData.getColor()),
                        PorterDuff.Mode.SRC_IN);
            }
        } else {
            // Dropping the drawable stops a recycled holder from still showing the previous
            // sensor's icon.
            holder.icon.setImageDrawable(null);
        }

        // Both texts are set on every bind, so recycled rows never keep old names or times.
        holder.title.setText(sensorData.getName());
        holder.time.setText(sensorData.getTimeDiff());
    }

    @Override
    public int getItemCount() {
        return sensorDataList.size();
    }

    /**
     * Caches the row's views at creation, so binding does no view lookups.
     */
    public static class SensorDataViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView value;
        public TextView title;
        public TextView time;

        public SensorDataViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.sensor_icon);
            value = itemView.findViewById(R.id.sensor_value);
            title = itemView.findViewById(R.id.sensor_title);
            time = itemView.findViewById(R.id.sensor_time);
        }
    }
}
