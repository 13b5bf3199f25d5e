/*
 * Holds one notification parsed from a positional JSON array, with a selection flag that starts
 * false, and passes it between components as a Parcelable. The JSON constructor reads indexes 0 to
 * 6. The parcel holds those seven values plus the selection flag, written and read in the same
 * order.
 */
package eu.melrito.model;

import android.os.Parcel;
import android.os.Parcelable;

import eu.melrito.NotificationInterface;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

public class MessageNotification implements NotificationInterface, Parcelable {

	public int objectId;
	public int state;
	public int timestamp;
	public int type;

	public String title;
	public String text;
	public String image;

	public boolean selected;

	public MessageNotification(JSONArray notifJSONArray) {
		// A JSONException is printed and swallowed, so the object is still created. Fields read
		// before the failure keep their values, and the rest stay 0, null or false.
		try {
			objectId = notifJSONArray.getInt(0);
			state = notifJSONArray.getInt(1);
			timestamp = notifJSONArray.getInt(2);
			type = notifJSONArray.getInt(3);
			title = notifJSONArray.getString(4);
			text = notifJSONArray.getString(5);
			image = notifJSONArray.getString(6);
			selected = false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public MessageNotification(Parcel in) {
		objectId = in.readInt();
		state = in.readInt();
		timestamp = in.readInt();
		type = in.readInt();
		title = in.readString();
		text = in.readString();
		image = in.readString();
		// The selection flag is parcelled as 1 or 0, so it survives a round trip.
		selected = in.readInt() == 1;
	}

	public int getObjectId() {
		return objectId;
	}

	/**
	 * The description is the text from index 5.
	 */
	public String getDescription() {
		return text;
	}

	public String getImage() {
		return image;
	}

	public int getTime() {
		return timestamp;
	}

	public int getState() {
		return state;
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
		dest.writeInt(objectId);
		dest.writeInt(state);
		dest.writeInt(timestamp);
		dest.writeInt(type);
		dest.writeString(title);
		dest.writeString(text);
		dest.writeString(image);
		dest.writeInt(selected ? 1 : 0);
	}

    public static final Parcelable.Creator<MessageNotification> CREATOR =
            new Parcelable.Creator<MessageNotification>() {
        public MessageNotification createFromParcel(Parcel in) {
            return new MessageNotification(in);
        }

        public MessageNotification[] newArray(int size) {
            return new MessageNotification[size];
        }
    };
}
