/*
 * Carries four strings (lat, lng, description and heading) and makes them Parcelable so they can
 * be passed through a Parcel between Android components. writeToParcel and the Parcel constructor
 * share one field order.
 */
package eu.melrito.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StreetView implements Parcelable {
	public String lat = null;
	public String lng = null;
	public String description = null;
	public String heading = null;

	public StreetView(String lat, String lng, String description, String heading) {
		this.lat = lat;
		this.lng = lng;
		this.description = description;
		this.heading = heading;
	}

	/**
	 * Reads the strings in the same order writeToParcel writes them. Changing one order without
	 * the other would swap fields on restore.
	 */
	public StreetView(Parcel parcel) {
		lat = parcel.readString();
		lng = parcel.readString();
		description = parcel.readString();
		heading = parcel.readString();
	}

	public String getLat() {
		return lat;
	}

	public String getLng() {
		return lng;
	}

	public String getDescription() {
		return description;
	}

	public String getHeading() {
		return heading;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(lat);
		dest.writeString(lng);
		dest.writeString(description);
		dest.writeString(heading);
	}

	/**
	 * Android looks up this static CREATOR field to rebuild StreetView objects and arrays from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<StreetView> CREATOR= new Parcelable.Creator<StreetView>()
	{
		@Override
		public StreetView createFromParcel(Parcel source)
		{
			return new StreetView(source);
		}

		@Override
		public StreetView[] newArray(int size)
		{
			return new StreetView[size];
		}
	};

	@Override
	public String toString() {
		return "StreetView{" +
				"lat='" + lat + '\'' +
				", lng='" + lng + '\'' +
				", description='" + description + '\'' +
				", heading='" + heading + '\'' +
				'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
