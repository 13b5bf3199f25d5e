/*
 * Holds one alert notice read from a JSON array and passes it between components as a Parcelable.
 * The JSON constructor reads ten positional values and looks up the associated object by objectId
 * in the supplied map. The Parcel constructor reads those fields, then the associated object and
 * the selection flag, in exactly the order writeToParcel writes them. The booleans defined and
 * selected travel as 1 or 0.
 */
package eu.melrito.model;

import android.os.Parcel;
import android.os.Parcelable;

import eu.melrito.BaseNotice;
import eu.melrito.NotificationInterface;

import java.util.HashMap;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

public class AlertNotification extends BaseNotice implements NotificationInterface {
	public int objectType;
	public int objectId;
	public int state;
	public int timestamp;
	public String position;
	public boolean defined;
	public double lat;
	public double lng;
	public String text;
	public NotificationAssocObject assocObject;
	public boolean selected;

	public static final Parcelable.Creator<AlertNotification> CREATOR = new Parcelable.Creator<AlertNotification>() {
		 @Override
		 public AlertNotification createFromParcel(Parcel source) {
		     return new AlertNotification(source);
		 }
		 
		 @Override
		 public AlertNotification[] newArray(int size) {
		     return new AlertNotification[size];
		 }
	};

	public AlertNotification(JSONArray json, HashMap<Integer, NotificationAssocObject> assocObjectList) {
		// A JSONException stops reading at the failing element: earlier fields keep their values,
		// later ones stay at their defaults, and the caller gets no exception.
		try {
			objectType = json.getInt(0);
			objectId = json.getInt(1);
			state = json.getInt(2);
			timestamp = json.getInt(3);
			type = json.getInt(4);
			position = json.getString(5);
			// Only the value 1 means defined; 0 or any other number gives false.
			defined = json.getInt(6) == 1;
			lat = json.getDouble(7);
			lng = json.getDouble(8);
			text = json.getString(9);
			
			// This is null when the map has no entry for objectId. A null map throws a
			// NullPointerException out of the constructor, because only JSONException is caught.
			assocObject = assocObjectList.get(objectId);
			
			selected = false;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public AlertNotification(Parcel source) {
		objectType = source.readInt();  
		objectId = source.readInt();
		state = source.readInt();
		timestamp = source.readInt();
		type = source.readInt();
		position = source.readString();
		defined = (source.readInt() == 1);
		lat = source.readDouble();
		lng = source.readDouble();
		text = source.readString();
		assocObject = source.readParcelable(NotificationAssocObject.class.getClassLoader());
		selected = (source.readInt() == 1);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public int getObjectId() {
		return objectId;
	}
	
	public String getDescription() {
		return text;
	}
	
	@Override 
	public String getPosition() {
		return position;
	}
	
	@Override
	public Double getLat()	{
		return lat;
	}
	
	@Override
	public Double getLng() {
		return lng;
	}
	
	@Override
	public int getTime() {
		return timestamp;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public int getState() {
		return state;
	}
	
	public void setIsSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Only the exact point 0,0 counts as no position; if either coordinate is non-zero it is
	 * valid, so lat 0 with lng 14.4 passes.
	 */
	public boolean hasValidPosition() {
		return ((lat != 0) || (lng != 0));
	}
	
	public void setState(int state) {
		this.state = state;
	}
	
	public boolean isDefined() {
		return defined;
	}

	public NotificationAssocObject getAssocObject() {
		return assocObject;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the Parcel constructor field by field, since a parcel is read back
		// by position.
		dest.writeInt(objectType);
		dest.writeInt(objectId);
		dest.writeInt(state);
		dest.writeInt(timestamp);
		dest.writeInt(type);
		dest.writeString(position);
		dest.writeInt(defined ? 1 : 0);
		dest.writeDouble(lat);
		dest.writeDouble(lng);
		dest.writeString(text);
		dest.writeParcelable(assocObject, 0);
		dest.writeInt(selected ? 1 : 0);
	}
}
