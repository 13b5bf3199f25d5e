/*
 * Holds a user-defined place: its id, name and description, address parts, chosen POI type id,
 * display mode and radius, plus poiList with the POI options to choose from. Fields are public and
 * also reachable through getters and setters. As a Parcelable it writes ten scalar fields and then
 * the typed list, and the Parcel constructor must read them back in exactly that sequence.
 */
package eu.melrito.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * User's own point (place) with its address, POI type, display mode and radius, and the POI types
 * to choose from.
 */
public class UserPoint implements Parcelable {
    public int id;
    public String name;
    public String description;
    public String city;
    public String street;
    public String streetNumber;
    public String zip;
    public int poiId;
    public int showMode;
    public int radius;
    /**
     * Starts empty so that addToPoiList and readTypedList always have a list to fill; getPoiList
     * returns this same instance, so changes a caller makes to it show up here.
     */
    public ArrayList<UserPointValue> poiList = new ArrayList<>();

    public UserPoint() {
    }

    /**
     * Read order must match writeToParcel.
     */
    public UserPoint(Parcel in) {
        id = in.readInt();
        name = in.readString();
        description = in.readString();
        city = in.readString();
        street = in.readString();
        streetNumber = in.readString();
        zip = in.readString();
        poiId = in.readInt();
        showMode = in.readInt();
        radius = in.readInt();
        // Fills the existing list using UserPointValue.CREATOR; it stays the last read because
        // writeTypedList is the last write.
        in.readTypedList(poiList, UserPointValue.CREATOR);
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public int getPoiId() {
        return poiId;
    }

    public void setPoiId(int poiId) {
        this.poiId = poiId;
    }

    public int getShowMode() {
        return showMode;
    }

    public void setShowMode(int showMode) {
        this.showMode = showMode;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public ArrayList<UserPointValue> getPoiList() {
        return poiList;
    }

    /**
     * Appends the values to the POI list.
     */
    public void addToPoiList(ArrayList<UserPointValue> values) {
        // Values are not de-duplicated, so adding the same list twice doubles its entries; a null
        // argument makes addAll throw NullPointerException.
        poiList.addAll(values);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order: id, name, description, city, street, streetNumber, zip, poiId, showMode,
        // radius, then poiList; a new field must go in at the same place in the Parcel
        // constructor, or every later read gets the wrong value.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(city);
        dest.writeString(street);
        dest.writeString(streetNumber);
        dest.writeString(zip);
        dest.writeInt(poiId);
        dest.writeInt(showMode);
        dest.writeInt(radius);
        dest.writeTypedList(poiList);
    }

    public static final Parcelable.Creator<UserPoint> CREATOR = new Parcelable.Creator<UserPoint>() {
        public UserPoint createFromParcel(Parcel in) {
            return new UserPoint(in);
        }

        public UserPoint[] newArray(int size) {
            return new UserPoint[size];
        }
    };
}
