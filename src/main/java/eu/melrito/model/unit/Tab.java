/*
 * Describes one tab received as a JSON array [type, description, objectId] and maps its type to a
 * relative mobile URL path. getUrl and isKnown cover the same eight types, so a tab is known
 * exactly when its URL is non-empty.
 */
package eu.melrito.model.unit;

import android.os.Parcel;
import android.os.Parcelable;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

public class Tab implements Parcelable {

    public int type;
    public String description;
    public int objectId;

    /**
     * Throws JSONException when any of the three positions is missing or of the wrong kind, so no
     * partial tab is built.
     */
    public Tab(JSONArray tab) throws JSONException {
        this.type = tab.getInt(0);
        this.description = tab.getString(1);
        this.objectId = tab.getInt(2);
    }

    /**
     * The field order must match writeToParcel.
     */
    public Tab(Parcel in){
        type = in.readInt();
        description = in.readString();
        objectId = in.readInt();
    }

    public static final Parcelable.Creator<Tab> CREATOR = new Parcelable.Creator<Tab>() {
        public Tab createFromParcel(Parcel in) {
            return new Tab(in);
        }

        public Tab[] newArray(int size) {
            return new Tab[size];
        }
    };

    public int getObjectId() {
        return objectId;
    }

    public int getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Types 1 to 7 and 9 have paths. Type 8 and any other value give an empty string.
     */
    public String getUrl(){
        switch (type){
            case 1:
                return "/cnt/mobile/carTripList";
            case 2:
                return "/cnt/mobile/trackerTripList";
            case 3:
                return "/cnt/mobile/noticeList";
            case 4:
                return "/cnt/mobile/inputList";
            case 6:
                return "/cnt/mobile/altitudeGraph";
            case 5:
                return "/cnt/mobile/speedGraph";
            case 7:
                return "/cnt/mobile/meterGraph";
            case 9:
                return "/cnt/mobile/chickenList";
            default:
                return "";
        }
    }

    /**
     * Must list the same types as getUrl, so that a known tab never gets an empty path.
     */
    public boolean isKnown(){
        return type == 1 || type == 2 || type == 3 || type == 4 || type == 6 || type == 7 || type == 5 || type == 9;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type);
        out.writeString(description);
        out.writeInt(objectId);
    }
}
