package eu.melrito.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import seven.solution.R;

public class TrackerEvent implements Parcelable {
	public Integer timestamp = null;
	public Integer type = null;

	/**
	 * Expects [timestamp, type]. A missing or non-integer element throws JSONException.
	 */
	public TrackerEvent(JSONArray jsonTrackerEvent) throws JSONException {
		timestamp = jsonTrackerEvent.getInt(0);
		type = jsonTrackerEvent.getInt(1);
	}

	/**
	 * Reads timestamp then type, matching writeToParcel.
	 */
	public TrackerEvent(Parcel parcel) {
		timestamp = parcel.readInt();
		type = parcel.readInt();
	}

	public Integer getTimestamp() {
		return timestamp;
	}

	public Integer getType() {
		return type;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Both fields are unboxed here, so they must be non-null. Both constructors always set
		// them.
		dest.writeInt(timestamp);
		dest.writeInt(type);
	}

	/**
	 * Get tracker event icon drawable.
	 *
	 * @param context Context which is used to get the right resources.
	 * @return Tracker event icon or null. Will be null if the icon is not available for the tracker event type.
	 */
	public Drawable getIcon(Context context) {
		Drawable icon = null;

		// Icon resources are named ic_tracker_event_<type>, so type 3 looks up ic_tracker_event_3.
		// If no resource matches, the id is 0, that lookup throws, and null is returned.
		String iconName = "ic_tracker_event_" + type.toString();
		int iconResId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());

		try {
			icon = context.getResources().getDrawable(iconResId);
		} catch (Resources.NotFoundException e) {
		}

		return icon;
	}

	/**
	 * Get tracker event description string.
	 *
	 * @param context Context which is used to get the right resources.
	 * @return description Tracker event description text. Will be the unknown type text if no string exists for the tracker event type.
	 */
	public String getDescription(Context context) {
		String description = "";

		// Looks up the string tracker_event_<type>. A type with no string gives id 0, which throws
		// and falls back to the unknown-type text.
		String stringName = "tracker_event_" + type.toString();
		int resId = context.getResources().getIdentifier(stringName, "string", context.getPackageName());

		try {
			description = context.getString(resId);
		} catch (Resources.NotFoundException e) {
			description = context.getString(R.string.tracker_event_unknown_type);
		}

		return description;
	}

	public static final Parcelable.Creator<TrackerEvent> CREATOR= new Parcelable.Creator<TrackerEvent>()
	{
		@Override
		public TrackerEvent createFromParcel(Parcel source)
		{
			return new TrackerEvent(source);
		}

		@Override
		public TrackerEvent[] newArray(int size)
		{
			return new TrackerEvent[size];
		}
	};
}
