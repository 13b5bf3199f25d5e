/*
 * Keeps journey types in a map keyed by id and carries that map through an Android Parcel.
 * writeToParcel writes all keys as one list and all values as a second list, and the Parcel
 * constructor reads the two lists back in that order and pairs them by index. add replaces any
 * existing type that has the same id.
 */
package eu.melrito.manager;

import android.os.Parcel;
import android.os.Parcelable;

import eu.melrito.model.JourneyType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JourneyTypeManager implements Parcelable {
	public HashMap<Integer, JourneyType> journeyTypeList;

    public static final Parcelable.Creator<JourneyTypeManager> CREATOR= new Parcelable.Creator<JourneyTypeManager>() {
		@Override
		public JourneyTypeManager createFromParcel(Parcel source) {
			return new JourneyTypeManager(source);
		}
		 
		@Override
		public JourneyTypeManager[] newArray(int size) {
			return new JourneyTypeManager[size];
		}
	};

    public JourneyTypeManager() {

    	journeyTypeList = new HashMap<Integer, JourneyType>();
    }

	public JourneyTypeManager(Parcel source) {
		List<Integer> keysList = new ArrayList<Integer>();
		List<JourneyType> valuesList = new ArrayList<JourneyType>();
		source.readList   (keysList,   Integer.class.getClassLoader());
		source.readList   (valuesList, JourneyType.class.getClassLoader());

    	journeyTypeList = new HashMap<Integer, JourneyType>();
    	// Pairs entry i of the keys with entry i of the values; both lists were filled in one
    	// pass, so the indexes line up.
    	for (int i = 0;i < keysList.size(); i++) {
    		journeyTypeList.put(keysList.get(i), valuesList.get(i));
    	}
	}

	public Map<Integer, JourneyType> getJourneyTypeList() {
		return journeyTypeList;
	}

	public void add(JourneyType journeyType) {
		// A duplicate id overwrites the earlier entry.
		journeyTypeList.put(journeyType.getId(), journeyType);
	}
	public JourneyType getJourneyType (Integer id) {
		return journeyTypeList.get(id);
	}

	@Override
	public String toString() {
		return journeyTypeList.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if(!(journeyTypeList == null)) {
			// Keys and values are written as two parallel lists
			List<Integer> keysList = new ArrayList<Integer>();
			List<JourneyType> valuesList = new ArrayList<JourneyType>();
			// One pass over the entry set fills both lists, so each key and its value stay at the
			// same index.
			for(Map.Entry<Integer, JourneyType> e:journeyTypeList.entrySet()) {
				keysList.add  (e.getKey());
				valuesList.add(e.getValue());
			}

			// Keys go first and values second; the Parcel constructor reads them in this same
			// order.
			dest.writeList(keysList);
			dest.writeList(valuesList);
		}
	}

}
