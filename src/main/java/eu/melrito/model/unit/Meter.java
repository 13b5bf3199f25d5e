/*
 * Pairs an integer icon id with a display string for one reading and carries both through a
 * Parcel.
 */
package eu.melrito.model.unit;

import android.os.Parcel;
import android.os.Parcelable;

public class Meter implements Parcelable {

    public String value;
    public Integer iconId;

    public Meter(Integer iconId, String value) {
        this.iconId = iconId;
        this.value = value;
    }

    /**
     * Reads iconId first and value second, mirroring writeToParcel.
     */
    public Meter(Parcel in){
        iconId = in.readInt();
        value = in.readString();
    }

    public static final Parcelable.Creator<Meter> CREATOR = new Parcelable.Creator<Meter>() {
        public Meter createFromParcel(Parcel in) {
            return new Meter(in);
        }

        public Meter[] newArray(int size) {
            return new Meter[size];
        }
    };

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // iconId is unboxed here, so it must be non-null when parcelled.
        out.writeInt(iconId);
        out.writeString(value);
    }

}
