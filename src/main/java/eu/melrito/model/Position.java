/*
 * Holds a named position with a time, an id, a defined flag and coordinates, all with non-null
 * defaults, and passes it between components as a Parcelable in a fixed field order.
 */
package eu.melrito.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Position implements Parcelable {
    /**
     * The defaults keep writeToParcel from unboxing null when a field is never set.
     */
    public Integer time = 0;
    public String name = "";
    public Integer id = 0;
    public Boolean defined = false;
    public double lat = 0;
    public double lng = 0;

    /**
     * Leaves out the defined flag.
     */
    @Override
    public String toString() {
        return "Position{" +
                "time=" + time +
                ", name='" + name + '\'' +
                ", id=" + id +
                ", lat=" + lat +
                ", lng=" + lng +
                '}';
    }

    public Position() {
    }

    /**
     * Reads time, name, id, flag, lat and lng, the order writeToParcel uses, and the flag arrives
     * as 1 or 0.
     */
    public Position(Parcel in) {
        time = in.readInt();
        name = in.readString();
        id = in.readInt();
        defined = in.readInt() == 1;
        lat = in.readDouble();
        lng = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(time);
        dest.writeString(name);
        dest.writeInt(id);
        dest.writeInt(defined ? 1 : 0);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
    }

    public static final Parcelable.Creator<Position> CREATOR =
            new Parcelable.Creator<Position>() {
                public Position createFromParcel(Parcel in) {
                    return new Position(in);
                }

                public Position[] newArray(int size) {
                    return new Position[size];
                }
            };
}
