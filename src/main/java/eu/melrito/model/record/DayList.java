/*
 * Builds and holds the per-day record groups for a span of days, walking backwards one day at a
 * time from a start time. setData turns a JSON array of days into DayRecordList groups, each
 * headed by a date title. It then adds either a "no data" group or, for some types, an overall
 * summary group. The whole structure is Parcelable and nests DayRecordList and DayRecord objects.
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

import seven.solution.R;

public class DayList implements Parcelable {
    public ArrayList<DayRecordList> list = new ArrayList<>();
    public long time = 0;
    /**
     * Set only when setData found no non-empty day and inserted the placeholder group. It travels
     * through the parcel as 0 or 1.
     */
    public boolean isEmpty = false;

    public DayList(long time) {
        this.time = time;
    }

    public DayList(Parcel parcel) {
        Log.d("test", "dayList");

        // The field order must match writeToParcel: time, group count, the groups, then isEmpty.
        // The count lets readTypedArray fill an array of the right length.
        time = parcel.readLong();

        DayRecordList[] days = new DayRecordList[parcel.readInt()];
        parcel.readTypedArray(days, DayRecordList.CREATOR);
        Collections.addAll(list, days);

        isEmpty = parcel.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(time);
        dest.writeInt(list.size());
        dest.writeTypedArray(list.toArray(new DayRecordList[list.size()]), flags);
        dest.writeInt( ((isEmpty)? 1:0 ));
    }

    /**
     * data holds one JSON array per day, newest first. Each index moves this.time back 86400
     * seconds. With start T and three days, the groups are dated T, T-86400 and T-172800, and
     * this.time ends at T-259200. A day with an empty array adds no group.
     */
    public void setData(JSONArray data, int type, TripFragment tripFragment) throws JSONException {
        long time = this.time;
        RecordSummary dayRecordList_summary = new RecordSummary(true);
        int size = data.length();
        long lastTime = time;
        for (int i = 0; i < size; i++) {

            JSONArray sub_array = data.getJSONArray(i);
            if (sub_array.length() > 0) {
                DayRecordList dayRecordList = new DayRecordList(type);
                dayRecordList.add(new DayRecord(this.time));
                dayRecordList.setData(sub_array, tripFragment);

                // getSummary is non-null here because DayRecordList.setData appends a summary
                // record as the last entry for these same three types.
                if (type == 1 || type == 8 || type == 9) {
                    dayRecordList_summary.add(dayRecordList.getSummary());
                }

                list.add(dayRecordList);
            }
            // lastTime keeps the time of the day just handled, so after the loop it holds the
            // oldest day in the span.
            lastTime = this.time;
            this.time = this.time - (60 * 60 * 24);
        }

        // When no day had data, one placeholder group is added. Its title spans from the oldest
        // day to the start time kept in the local time, followed by the "no data found" message.
        if (list.isEmpty()) {
            DayRecordList dayRecordList = new DayRecordList(type);
            DayRecord dayRecord_title = new DayRecord(lastTime, time);
            DayRecord dayRecord_text = new DayRecord(tripFragment.getString(R.string.no_data_found));
            dayRecordList.add(dayRecord_title);
            dayRecordList.add(dayRecord_text);
            list.add(dayRecordList);
            isEmpty = true;
        } else {
            // The overall summary group is added only for types 1 and 8, and only when more than
            // one day was passed in, empty days included. Type 9 days feed the summary but never
            // get this group.
            if ((size > 1) && (type == 1 || type == 8)) {
                DayRecordList dayRecordList = new DayRecordList(type);
                DayRecord dayRecord_title = new DayRecord(tripFragment.getString(R.string.summary));
                DayRecord dayRecord_summary = new DayRecord(dayRecordList_summary);
                dayRecordList.add(dayRecord_title);
                dayRecordList.add(dayRecord_summary);
                list.add(dayRecordList);
            }
        }
    }

    public Iterator<DayRecordList> iterator() {
        return list.iterator();
    }

    public DayRecordList get(int position) {
        return list.get(position);
    }

    public int size() {
        return list.size();
    }

    public static final Parcelable.Creator<DayList> CREATOR= new Parcelable.Creator<DayList>()
    {
        @Override
        public DayList createFromParcel(Parcel source)
        {
            return new DayList(source);
        }

        @Override
        public DayList[] newArray(int size)
        {
            return new DayList[size];
        }
    };

    public boolean isEmpty() {
        return isEmpty;
    }
}
