/*
 * Gives a car-trip record a separate type, with no added fields or behaviour. Its own CREATOR
 * makes parcelled correction records come back as RecordCorrection rather than as a plain
 * RecordCarTrip.
 */
package eu.melrito.model.record;

import android.os.Parcel;
import android.os.Parcelable;

import eu.melrito.fragments.TripFragment;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

public class RecordCorrection extends RecordCarTrip {

	public static final Parcelable.Creator<RecordCorrection> CREATOR = new Parcelable.Creator<RecordCorrection>() {
		@Override
		public RecordCorrection createFromParcel(Parcel in) {
			return new RecordCorrection(in);
		}

		@Override
		public RecordCorrection[] newArray(int size) {
			return new RecordCorrection[size];
		}
	};
	
	public RecordCorrection(JSONArray array, TripFragment tripFragment) throws JSONException {
		super(array, tripFragment);
	} 
	
	public RecordCorrection(Parcel in) {
		super(in);
	}
	
	
}
