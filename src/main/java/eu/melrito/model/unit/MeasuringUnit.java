/*
 * Holds four unit labels as strings (distance, volume, speed and consumption) and copies them
 * through a Parcel in a fixed order.
 */
package eu.melrito.model.unit;

import android.os.Parcel;
import android.os.Parcelable;

public class MeasuringUnit implements Parcelable {

    public String distance;
    public String volume;
    public String speed;
    public String consumption;

    public MeasuringUnit() {
    }

    /**
     * Reads the strings in exactly the order writeToParcel writes them. Any of them may be null,
     * since writeString and readString carry null.
     */
    public MeasuringUnit(Parcel in){
        distance = in.readString();
        volume = in.readString();
        speed = in.readString();
        consumption = in.readString();
    }

    public static final Parcelable.Creator<MeasuringUnit> CREATOR = new Parcelable.Creator<MeasuringUnit>() {
        public MeasuringUnit createFromParcel(Parcel in) {
            return new MeasuringUnit(in);
        }

        public MeasuringUnit[] newArray(int size) {
            return new MeasuringUnit[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(distance);
        out.writeString(volume);
        out.writeString(speed);
        out.writeString(consumption);
    }

}
