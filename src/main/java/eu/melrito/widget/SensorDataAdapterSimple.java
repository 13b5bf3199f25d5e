/*
 * Binds sensor readings into compact recycler rows that show only an icon and the value.
 * onCreateViewHolder inflates the simple row layout, the holder caches both views, and
 * onBindViewHolder fills them for each position. The icon comes from SensorIconManager and is
 * tinted with the reading's colour when one is given.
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

public class SensorDataAdapterSimple extends RecyclerView.Adapter<SensorDataAdapterSimple.SensorDataViewHolder> {

    /**
     * The list is held by reference; its current size and order decide the rows shown.
     */
    public final ArrayList<SensorData> sensorDataList;

    public SensorDataAdapterSimple(ArrayList<SensorData> sensorDataList) {
        this.sensorDataList = sensorDataList;
    }

    @NonNull
    @Override
    public SensorDataViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.component_sensor_data_simple_item, parent, false);
        return new SensorDataViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull SensorDataViewHolder holder, int position) {
        SensorData sensorData = sensorDataList.get(position);

        String valueWithUnit;
        // The unit is joined only when present: value "5" with unit "km" gives "5 km", and with
        // unit "" it gives just "5", with no trailing space.
        if (sensorData.getUnit().equals("")) {
            valueWithUnit = sensorData.getValue();
        } else {
            valueWithUnit = sensorData.getValue() + " " + sensorData.getUnit();
        }
        holder.value.setText(valueWithUnit);

        // For an unknown icon the row shows no image. The filter is cleared first, so a recycled
        // holder keeps no tint of an earlier sensor.
        holder.icon.clearColorFilter();
        if (!sensorData.isUnknownIcon()) {
            int resource = SensorIconManager.getResource(sensorData.getIcon());
            holder.icon.setImageResource(resource);

            // A non-empty colour must parse with Color.parseColor, for example "#00FF00", or
            // binding throws.
            if (!sensorData.getColor().equals("")) {
                // SRC_IN fills the icon's opaque area with the colour while keeping its outline.
                holder.icon.setColorFilter(Color.parseColor(sensorData.getColor()),
                        PorterDuff.Mode.SRC_IN);
            }
        } else {
            // Clearing the image keeps a recycled holder from showing an earlier sensor's icon.
            holder.icon.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        return sensorDataList.size();
    }

    /**
     * Finds the two views once when the holder is created, so each bind only sets values.
     */
    public static class SensorDataViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView value;

        public SensorDataViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.sensor_icon);
            value = itemView.findViewById(R.id.sensor_value);
        }
    }
}
