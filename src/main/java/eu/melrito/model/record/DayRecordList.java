/*
 * Holds the records of one day for one record type, together with a select-all flag. setData fills
 * it from JSON and, for types 1, 8 and 9, appends a running summary as the final record.
 * getSummary later returns that record to DayList for the total across days. It is Parcelable as a
 * type, a count and a typed array of DayRecord.
 */
package eu.melrito.model.record;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import eu.melrito.fragments.TripFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

public class DayRecordList implements Parcelable {
    public ArrayList<DayRecord> list = new ArrayList<>();
    public int type;
    /**
     * Not written to the parcel, so a restored list starts with it false.
     */
    public boolean isSelectedAll = false;

    public DayRecordList(int type) {
        this.type = type;
    }

    public DayRecordList(Parcel parcel) {
        Log.d("test", "dayRecordList");
        // Reads type, then the record count, which sizes the array that readTypedArray fills.
        type = parcel.readInt();

        DayRecord[] records = new DayRecord[parcel.readInt()];
        parcel.readTypedArray(records, DayRecord.CREATOR);
        Collections.addAll(list, records);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(list.size());
        dest.writeTypedArray(list.toArray(new DayRecord[list.size()]), 0);

    }

    /**
     * Every parsed record is fed to the summary, whatever its type, but the summary row is
     * appended only for types 1, 8 and 9. Records added before setData, such as the date title
     * DayList adds, stay in front.
     */
    public void setData(JSONArray data, TripFragment tripFragment) throws JSONException {
        int size = data.length();
        RecordSummary dayRecordList_summary = new RecordSummary(false);
        for (int i = 0; i < size; i++) {
            JSONArray sub_array = data.getJSONArray(i);
            DayRecord dayRecord = new DayRecord(sub_array, tripFragment);
            list.add(dayRecord);
            dayRecordList_summary.add(dayRecord);
        }

        if (type == 1 || type == 8 || type == 9) {
            DayRecord dayRecord_summary = new DayRecord(dayRecordList_summary);
            list.add(dayRecord_summary);
        }
    }

    public int size() {
        return list.size();
    }

    public void add(DayRecord dayRecord) {
        list.add(dayRecord);
    }

    public DayRecord get(int position) {
        return list.get(position);
    }

    public Iterator<DayRecord> iterator() {
        return list.iterator();
    }

    /**
     * Looks only at the last record, so it returns the summary only when setData appended one and
     * nothing was added after it. It needs at least one record and returns null when the last one
     * is not a summary.
     */
    public RecordSummary getSummary() {
        DayRecord dayRecord = list.get(list.size() - 1);
        if (dayRecord.getType() == 1001) {
            return (RecordSummary) dayRecord.getObject();
        }
        return null;
    }

    public static final Parcelable.Creator<DayRecordList> CREATOR= new Parcelable.Creator<DayRecordList>()
    {
        @Override
        public DayRecordList createFromParcel(Parcel source)
        {
            return new DayRecordList(source);
        }

        @Override
        public DayRecordList[] newArray(int size)
        {
            return new DayRecordList[size];
        }
    };


    public boolean isSelectedAll() {
        return isSelectedAll;
    }

    public void setSelectedAll(boolean selectedAll) {
        isSelectedAll = selectedAll;
    }


}
