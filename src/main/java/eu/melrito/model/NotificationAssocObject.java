/*
 * Holds an object tied to a notification, with an id, a permission bit set, a title, a time zone
 * and two colors, and passes it between components as a Parcelable. Colors are converted with
 * Formater.toRGBColor only when parsed from JSON; the Parcel constructor takes the stored values
 * as they are. hasPermission tests the requested bits against the stored set.
 */
package eu.melrito.model;

import android.os.Parcel;
import android.os.Parcelable;

import cz.solledor.nil.util.Formater;

import eu.melrito.model.unit.Permission;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

public class NotificationAssocObject implements Parcelable, Permission {
	
	public int id;
	public int permission;
	public int pointDefColor;
	public int pointColor;
	public String title;
	public String timezone;

	public NotificationAssocObject(JSONArray jsonArray) {
		// Indexes 0 to 5 hold the id, permission, title, time zone, default point color and point
		// color. A JSONException is printed, and the fields not yet read keep their defaults.
		try {
			id = jsonArray.getInt(0);
			permission = jsonArray.getInt(1);
			title = jsonArray.getString(2);
			timezone = jsonArray.getString(3);
			pointDefColor = Formater.toRGBColor(jsonArray.getInt(4));
			pointColor = Formater.toRGBColor(jsonArray.getInt(5));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    public NotificationAssocObject(Parcel in) {
        id = in.readInt();
        permission = in.readInt();
        title = in.readString();
        timezone = in.readString();
        pointDefColor = in.readInt();
        pointColor = in.readInt();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(permission);
        dest.writeString(title);
        dest.writeString(timezone);

        dest.writeInt(pointDefColor);
        dest.writeInt(pointColor);
    }

    public int getId() {
		return id;
	}

	public String getTimezone() {
		return timezone;
	}
	public String getTitle() {
		return title;
	}

	public int getPointDefColor() {
		return pointDefColor;
	}

	public int getPointColor() {
		return pointColor;
	}

	public boolean hasPermission(int numberPermission) {
		// True when any requested bit is set: permission 5 with mask 4 gives 4, so true, while
		// mask 2 gives 0, so false.
		return (numberPermission & permission) > 0;
	}

    public static final Parcelable.Creator<NotificationAssocObject> CREATOR =
            new Parcelable.Creator<NotificationAssocObject>() {
                public NotificationAssocObject createFromParcel(Parcel in) {
                    return new NotificationAssocObject(in);
                }

                public NotificationAssocObject[] newArray(int size) {
                    return new NotificationAssocObject[size];
                }
            };
}
