/*
 * Holds the latest readings and copies them through a Parcel: twelve string fields, then two
 * distances written with writeValue, then time as a plain int. The Parcel constructor and
 * writeToParcel must list the fields in the same order, because a Parcel carries no field names
 * and one shifted entry would misassign every later value.
 */
package eu.melrito.model.unit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Snapshot of the latest readings. Measured values travel as strings; the two distances, which
 * may be null, as values and time as an int.
 */
public class LastMeter implements Parcelable {

    public String altitude;
    public String temperature;
    public String temperaturePt100;
    public String pressure;
    public String light;
    public String humidity;
    public String temperatureIn;
    public String temperatureOut;
    public String temperatureSet;
    public String pressureIn;
    public String pressureOut;
    public String batteryVoltage;
    public Integer totalDistance;
    public Integer monthDistance;
    /**
     * Defaults to 0. It is unboxed when written, so it must not be set to null.
     */
    public Integer time=0;

    public LastMeter() {
    }

    public LastMeter(Parcel in){
        altitude = in.readString();
        temperature = in.readString();
        temperaturePt100 = in.readString();
        pressure = in.readString();
        light = in.readString();
        humidity = in.readString();
        temperatureIn = in.readString();
        temperatureOut = in.readString();
        temperatureSet = in.readString();
        pressureIn = in.readString();
        pressureOut = in.readString();
        batteryVoltage = in.readString();
        // readValue with the Integer class loader restores either null or an Integer from the type
        // tag that writeValue stored, which readInt could not do.
        totalDistance = (Integer) in.readValue(Integer.class.getClassLoader());
        monthDistance = (Integer) in.readValue(Integer.class.getClassLoader());
        time = in.readInt();
    }

    public static final Parcelable.Creator<LastMeter> CREATOR = new Parcelable.Creator<LastMeter>() {
        public LastMeter createFromParcel(Parcel in) {
            return new LastMeter(in);
        }

        public LastMeter[] newArray(int size) {
            return new LastMeter[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(altitude);
        out.writeString(temperature);
        out.writeString(temperaturePt100);
        out.writeString(pressure);
        out.writeString(light);
        out.writeString(humidity);
        out.writeString(temperatureIn);
        out.writeString(temperatureOut);
        out.writeString(temperatureSet);
        out.writeString(pressureIn);
        out.writeString(pressureOut);
        out.writeString(batteryVoltage);
        // writeValue puts a type tag before each value, so null distances survive the round trip.
        // Any change here must be mirrored in the Parcel constructor.
        out.writeValue(totalDistance);
        out.writeValue(monthDistance);
        out.writeInt(time);
    }

}
