/*
 * Holds a unit's settings (three colour ints, a timezone, a tank value, a currency, a fuel type, a
 * maximum speed and a motoHours flag) and copies them through a Parcel field by field in a fixed
 * order.
 */
package eu.melrito.model.unit;

import android.os.Parcel;
import android.os.Parcelable;

public class Setting implements Parcelable {
    public Integer lineColor;
    public Integer pointDefColor;
    public Integer pointNotDefColor;
    public String timezone;
    public Double tankValue;
    public String currency;
    public Integer fuelType;
    public Integer maxSpeed;
    public boolean motoHours;

    public Setting() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. The boolean travels as 1 or 0, and any
     * other int reads back as false.
     */
    public Setting(Parcel in){
        lineColor = in.readInt();
        pointDefColor = in.readInt();
        pointNotDefColor = in.readInt();

        timezone = in.readString();
        tankValue = in.readDouble();
        currency = in.readString();
        fuelType = in.readInt();
        maxSpeed = in.readInt();
        motoHours = in.readInt() == 1;
    }

    public static final Parcelable.Creator<Setting> CREATOR = new Parcelable.Creator<Setting>() {
        public Setting createFromParcel(Parcel in) {
            return new Setting(in);
        }

        public Setting[] newArray(int size) {
            return new Setting[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Each boxed field is unboxed here, so lineColor, pointDefColor, pointNotDefColor,
        // tankValue, fuelType and maxSpeed must all be non-null before writing, including on a
        // Setting made with the empty constructor.
        out.writeInt(lineColor);
        out.writeInt(pointDefColor);
        out.writeInt(pointNotDefColor);

        out.writeString(timezone);
        out.writeDouble(tankValue);
        out.writeString(currency);
        out.writeInt(fuelType);
        out.writeInt(maxSpeed);
        out.writeInt(motoHours ? 1 : 0);
    }
}
