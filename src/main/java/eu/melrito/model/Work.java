/*
 * Describes one work stop of a trip: a Position, a latitude and longitude, and a duration kept as
 * text. getLatLng builds a maps LatLng from the two doubles on each call. As a Parcelable it
 * writes the nested Position first, then the coordinates and the duration, and the Parcel
 * constructor reads them in the same order.
 */
package eu.melrito.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.m4b.maps.model.LatLng;

/**
 * Work stop of a car trip: its position (time, name, defined), coordinates and duration text.
 */
public class Work implements Parcelable {
    /**
     * Starts as an empty Position; the Parcel constructor replaces it with whatever was written.
     */
    public Position position = new Position();
    public double lat;
    public double lng;
    public String duration;

    public Work() {
    }

    /**
     * Read order must match writeToParcel.
     */
    public Work(Parcel in) {
        // Position's class loader is passed so that the nested Parcelable's class can be found
        // while reading.
        position = in.readParcelable(Position.class.getClassLoader());
        lat = in.readDouble();
        lng = in.readDouble();
        duration = in.readString();
    }

    /**
     * Returns a new object on each call, so changing it leaves lat and lng untouched.
     */
    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(position, flags);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeString(duration);
    }

    public static final Parcelable.Creator<Work> CREATOR = new Parcelable.Creator<Work>() {
        public Work createFromParcel(Parcel in) {
            return new Work(in);
        }

        public Work[] newArray(int size) {
            return new Work[size];
        }
    };
}
