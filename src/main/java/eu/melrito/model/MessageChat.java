/*
 * Holds one chat message with its sender name, int timestamp, text and direction, and passes it
 * between components as a Parcelable.
 */
package eu.melrito.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageChat implements Parcelable {
    public String text;
    public int timestamp;
    public boolean isIncoming;
    public String userName;

    public MessageChat(String userName, int timestamp, String text, boolean isIncoming) {
        this.userName = userName;
        this.timestamp = timestamp;
        this.text = text;
        this.isIncoming = isIncoming;
    }

    /**
     * The read order is direction, timestamp, text, then user name. It matches writeToParcel
     * rather than the public constructor's argument order, and the direction travels as 1 or 0.
     */
    public MessageChat(Parcel in) {
        isIncoming = in.readInt() == 1;
        timestamp = in.readInt();
        text = in.readString();
        userName = in.readString();
    }

    public String getText() {
        return text;
    }

    public int getTime() {
        return timestamp;
    }

    public boolean isIncoming() {
        return isIncoming;
    }

    public String getUserName() {
        return userName;
    }

    public static final Parcelable.Creator<MessageChat> CREATOR =
            new Parcelable.Creator<MessageChat>() {
                public MessageChat createFromParcel(Parcel in) {
                    return new MessageChat(in);
                }

                public MessageChat[] newArray(int size) {
                    return new MessageChat[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this order must be mirrored in the Parcel constructor.
        dest.writeInt(isIncoming ? 1 : 0);
        dest.writeInt(timestamp);
        dest.writeString(text);
        dest.writeString(userName);
    }
}
