/*
 * Carries a defect's type number and description and can travel inside a Bundle or Intent as a
 * Parcelable. writeToParcel writes the int and then the string, the Parcel constructor reads them
 * back in that order, and CREATOR connects that constructor to the framework.
 */
package eu.melrito.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Defect reported for a trip: its type (position in the defect type list) and text.
 */
public class Defect implements Parcelable {
    public int type;
    public String description;

    public Defect(int type, String description) {
        this.type = type;
        this.description = description;
    }

    /**
     * Must read in the order writeToParcel writes: the int first, then the string; a null
     * description comes back as null.
     */
    public Defect(Parcel in) {
        type = in.readInt();
        description = in.readString();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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
        dest.writeInt(type);
        dest.writeString(description);
    }

    /**
     * Parcelable requires a public static field with this name to rebuild objects and arrays from
     * a Parcel.
     */
    public static final Parcelable.Creator<Defect> CREATOR = new Parcelable.Creator<Defect>() {
        public Defect createFromParcel(Parcel in) {
            return new Defect(in);
        }

        public Defect[] newArray(int size) {
            return new Defect[size];
        }
    };
}
