/*
 * Holds one contract row parsed from a positional JSON array and lets it travel between Android
 * components as a Parcelable. The JSON constructor fills its fields from indexes 0 to 7, and the
 * caller supplies the assignment flag. writeToParcel and the Parcel constructor carry the same
 * nine fields in the same order, so a contract comes back out of a parcel with the same field
 * values.
 */
package eu.melrito.model;

import android.os.Parcel;
import android.os.Parcelable;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

public class Contract implements Parcelable {
    public int id;
    public String name;
    public String label;
    public String description;
    public String firmFrom;
    public String firmTo;
    public int historyId;
    public String historyTag;
    public boolean isAssigned;

    /**
     * A missing index or a wrong type makes getInt or getString throw JSONException, which goes to
     * the caller, so no half-filled Contract is returned. The assigned flag is not part of the
     * array.
     */
    public Contract(JSONArray json, boolean isAssigned) throws JSONException {
        // parse JSON
        id = json.getInt(0);
        name = json.getString(1);
        label = json.getString(2);
        description = json.getString(3);
        firmFrom = json.getString(4);
        firmTo = json.getString(5);
        historyId = json.getInt(6);
        historyTag = json.getString(7);
        this.isAssigned = isAssigned;
    }

    @Override
    public String toString() {
        // E.g. name "Basic" and label "A1" give "Basic A1".
        return name + " " + label;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, and the boolean arrives as
     * an int where 1 means true.
     */
    public Contract(Parcel in) {
        id = in.readInt();
        name = in.readString();
        label = in.readString();
        description = in.readString();
        firmFrom = in.readString();
        firmTo = in.readString();
        historyId = in.readInt();
        historyTag = in.readString();
        isAssigned = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(label);
        dest.writeString(description);
        dest.writeString(firmFrom);
        dest.writeString(firmTo);
        dest.writeInt(historyId);
        dest.writeString(historyTag);
        dest.writeInt(isAssigned ? 1 : 0);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String getFirmFrom() {
        return firmFrom;
    }

    public String getFirmTo() {
        return firmTo;
    }

    public int getHistoryId() {
        return historyId;
    }

    public String getHistoryTag() {
        return historyTag;
    }

    public boolean isAssigned() {
        return isAssigned;
    }

    public static final Parcelable.Creator<Contract> CREATOR =
            new Parcelable.Creator<Contract>() {
                public Contract createFromParcel(Parcel in) {
                    return new Contract(in);
                }

                public Contract[] newArray(int size) {
                    return new Contract[size];
                }
            };
}
