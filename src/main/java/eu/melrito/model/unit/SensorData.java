/*
 * Holds one sensor reading of a unit as six strings, with value and colour kept as text rather
 * than parsed. isUnknownIcon looks up the drawable for the icon key through SensorIconManager and
 * compares it with the unknown-sensor drawable. Parcelling writes the six strings in field order,
 * and the Parcel constructor reads them back in that same order.
 */
package eu.melrito.model.unit;

import android.os.Parcel;
import android.os.Parcelable;

import eu.melrito.util.SensorIconManager;

import seven.solution.R;

/**
 * One sensor value of a unit, as the unit list sends it: name, value, unit, icon key, tint colour
 * and how long ago it was measured.
 */
public class SensorData implements Parcelable {
    public String name;
    public String value;
    public String unit;
    public String icon;
    public String color;
    public String timeDiff;

    public SensorData() {
    }

    /**
     * Read order must match writeToParcel.
     */
    public SensorData(Parcel in) {
        name = in.readString();
        value = in.readString();
        unit = in.readString();
        icon = in.readString();
        color = in.readString();
        timeDiff = in.readString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getTimeDiff() {
        return timeDiff;
    }

    public void setTimeDiff(String timeDiff) {
        this.timeDiff = timeDiff;
    }

    /**
     * True when SensorIconManager has no icon of its own for the key.
     */
    public boolean isUnknownIcon() {
        // Compares resource ids only, so any key that SensorIconManager.getResource maps to
        // ic_sensor_es_unknown counts as unknown.
        return SensorIconManager.getResource(icon) == R.drawable.ic_sensor_es_unknown;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order: name, value, unit, icon, color, timeDiff; a new field must go in at the
        // same place in the Parcel constructor, or every later read gets the wrong string.
        dest.writeString(name);
        dest.writeString(value);
        dest.writeString(unit);
        dest.writeString(icon);
        dest.writeString(color);
        dest.writeString(timeDiff);
    }

    /**
     * Used by the framework to rebuild SensorData objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<SensorData> CREATOR = new Parcelable.Creator<SensorData>() {
        public SensorData createFromParcel(Parcel in) {
            return new SensorData(in);
        }

        public SensorData[] newArray(int size) {
            return new SensorData[size];
        }
    };
}
