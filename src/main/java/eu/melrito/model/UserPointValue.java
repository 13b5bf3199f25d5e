/*
 * Pairs a string id with a name and makes the pair Parcelable. writeToParcel and the Parcel
 * constructor both use the order id, then name.
 */
package eu.melrito.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UserPointValue implements Parcelable {
	public String id = null;
	public String name = null;

	public UserPointValue(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Must read id before name to mirror writeToParcel. Null values survive the round trip because
	 * writeString and readString carry null.
	 */
	public UserPointValue(Parcel parcel) {
		id = parcel.readString();
		name = parcel.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "UserPointPoi{" +
				"id='" + id + '\'' +
				", name='" + name + '\'' +
				'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<UserPointValue> CREATOR= new Parcelable.Creator<UserPointValue>()
	{
		@Override
		public UserPointValue createFromParcel(Parcel source)
		{
			return new UserPointValue(source);
		}

		@Override
		public UserPointValue[] newArray(int size)
		{
			return new UserPointValue[size];
		}
	};
}
