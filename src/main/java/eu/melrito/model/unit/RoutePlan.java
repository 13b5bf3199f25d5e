/*
 * Pairs a route plan id with its title and makes them Parcelable. The id is kept as an Integer but
 * written as a plain int, and the title follows as a string; the Parcel constructor reads both
 * back in that order.
 */
package eu.melrito.model.unit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Route plan of a unit.
 */
public class RoutePlan implements Parcelable {
    public Integer id;
    public String title;

    /**
     * The int argument is autoboxed into the Integer field.
     */
    public RoutePlan(int id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads the int that writeToParcel wrote and autoboxes it into id, then reads the title.
     */
    public RoutePlan(Parcel in) {
        id = in.readInt();
        title = in.readString();
    }

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
    }

    public static final Parcelable.Creator<RoutePlan> CREATOR = new Parcelable.Creator<RoutePlan>() {
        public RoutePlan createFromParcel(Parcel in) {
            return new RoutePlan(in);
        }

        public RoutePlan[] newArray(int size) {
            return new RoutePlan[size];
        }
    };
}
