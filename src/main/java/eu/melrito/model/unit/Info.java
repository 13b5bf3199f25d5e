/*
 * Carries a battery level and an SOS value through a Parcel as two ints, using -1 on the wire to
 * mark a missing value.
 */
package eu.melrito.model.unit;

import android.os.Parcel;
import android.os.Parcelable;

public class Info implements Parcelable {

    public Integer batteryLevel = -1;
    public Integer sos = 0;

    public Info() {}

    public Info(Parcel in){
        batteryLevel = in.readInt();
        // A -1 read back becomes null, so a level of -1 set locally, which is also the default,
        // returns as null after a round trip.
        if(this.batteryLevel == -1){
            this.batteryLevel = null;
        }

        this.sos = in.readInt();
        // A missing sos is restored as 0 rather than null.
        if(this.sos == -1){
            this.sos = 0;
        }
    }

    public static final Parcelable.Creator<Info> CREATOR = new Parcelable.Creator<Info>() {
        public Info createFromParcel(Parcel in) {
            return new Info(in);
        }

        public Info[] newArray(int size) {
            return new Info[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Unboxing a null field throws here, and the catch writes -1 in its place.
        try{
            out.writeInt(batteryLevel);
        }
        catch (NullPointerException e){
            out.writeInt(-1);
        }
        try{
            out.writeInt(sos);
        }
        catch (NullPointerException e){
            out.writeInt(-1);
        }
    }

}
