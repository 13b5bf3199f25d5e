/*
 * Describes one journey type, with an id, a name, two colors and whether it may be changed, and
 * passes it between components as a Parcelable. The public constructor converts both colors
 * through Formater.toRGBColor. The Parcel constructor takes the stored values as they are, so
 * parcelling does not convert the colors a second time.
 */
package eu.melrito.model;

import android.os.Parcel;
import android.os.Parcelable;

import cz.solledor.nil.util.Formater;

public class JourneyType implements Parcelable {
    public Integer id;
    public String name;
    public Integer backgroundColor;
    public Integer tripColor;
    public Boolean canChange;

    public JourneyType(Integer id, String name, Integer backgroundColor, Integer tripColor, Boolean canChange) {
        this.id = id;
        this.name = name;

        this.backgroundColor = Formater.toRGBColor(backgroundColor);
        this.tripColor = Formater.toRGBColor(tripColor);
        this.canChange = canChange;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Integer and Boolean fields are unboxed here, so each must be non-null, and canChange is
     * written as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(backgroundColor);
        dest.writeInt(tripColor);
        dest.writeInt(canChange ? 1 : 0);
    }

    /**
     * The order must match writeToParcel: id, name, background color, trip color, then the flag.
     */
    public JourneyType(Parcel in) {
        id = in.readInt();
        name = in.readString();
        backgroundColor = in.readInt();
        tripColor = in.readInt();
        canChange = in.readInt() == 1;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getTripColor() {
        return tripColor;
    }

    public Boolean getCanChange() {
        return canChange;
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    public static final Parcelable.Creator<JourneyType> CREATOR =
            new Parcelable.Creator<JourneyType>() {
                public JourneyType createFromParcel(Parcel in) {
                    return new JourneyType(in);
                }

                public JourneyType[] newArray(int size) {
                    return new JourneyType[size];
                }
            };
}
