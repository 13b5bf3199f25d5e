/*
 * Wraps one description string for a trip purpose and makes it Parcelable, so it can be passed
 * between components. The single string is written by writeToParcel and read back by the Parcel
 * constructor, which CREATOR calls.
 */
package eu.melrito.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Purpose of a trip.
 */
public class Purpose implements Parcelable {
    public String description;

    public Purpose(String description) {
        this.description = description;
    }

    /**
     * Reads the only field; a null written by writeString comes back as null.
     */
    public Purpose(Parcel in) {
        description = in.readString();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
    }

    /**
     * Used by the framework to rebuild Purpose objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Purpose> CREATOR = new Parcelable.Creator<Purpose>() {
        public Purpose createFromParcel(Parcel in) {
            return new Purpose(in);
        }

        public Purpose[] newArray(int size) {
            return new Purpose[size];
        }
    };
}
