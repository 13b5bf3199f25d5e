/*
 * Holds a block of tracker events with a time span, built from a server JSON array or restored
 * from a Parcel, and renders it as one row. The row shows either a start and end time or a single
 * time, the number of events, and an icon that is visible only when some event has type 3.
 */
package eu.melrito.model.record;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cz.solledor.nil.util.Formater;

import eu.melrito.model.TrackerEvent;
import eu.melrito.model.unit.Unit;

import java.util.ArrayList;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import seven.solution.R;

/**
 * Zablonu zaznamu pro zobrazeni udalosti trackeru v detailu jizdy
 */
public class RecordTrackerEvents implements RecordAdapter, Parcelable {

    public ArrayList<TrackerEvent> eventList;

    public Integer timeFrom;
    
    public Integer timeTo;

    /**
     * Expects index 1 as start time, 2 as end time and 3 as an array whose items are each a
     * JSONArray passed to TrackerEvent; index 0 is not read.
     */
    public RecordTrackerEvents(JSONArray data) throws JSONException {
        eventList = new ArrayList<>();
        this.timeFrom = data.getInt(1);
        this.timeTo = data.getInt(2);
        JSONArray events = data.getJSONArray(3);
        for(int i = 0, ien = events.length() ; i < ien; i++ ){
            JSONArray event = events.getJSONArray(i);
            this.eventList.add(new TrackerEvent(event));
        }
    }

    /**
     * Returns the list itself, not a copy.
     */
    public ArrayList<TrackerEvent> getEvents() {
        return eventList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor: timeFrom, timeTo, then the event list.
        dest.writeInt(this.timeFrom);
        dest.writeInt(this.timeTo);
        dest.writeList(this.eventList);
    }

    public static final Parcelable.Creator<RecordTrackerEvents> CREATOR = new Parcelable.Creator<RecordTrackerEvents>() {

        @Override
        public RecordTrackerEvents createFromParcel(Parcel in) {
            return new RecordTrackerEvents(in);
        }

        @Override
        public RecordTrackerEvents[] newArray(int size) {
            return new RecordTrackerEvents[size];
        }

    };

    public RecordTrackerEvents(Parcel in) {
        this.timeFrom = in.readInt();
        this.timeTo = in.readInt();
        // The TrackerEvent class loader is needed so the list items can be recreated.
        this.eventList = in.readArrayList(TrackerEvent.class.getClassLoader());
    }
    
    /**
     * Stops at the first event of type 3; an empty list returns false.
     */
    public final boolean containSos(){
        for(TrackerEvent event: eventList){
            if(event.getType() == 3){
                return true;
            }
        }
        return false;
    }
    
    @SuppressLint("InflateParams")
    public View getView(Context context, Unit unit, View v) {
        LayoutInflater li = LayoutInflater.from(context);
        View result = li.inflate(R.layout.component_trip_item_tracker_events, null);

        TextView timeFrom = result.findViewById(R.id.time_from);
        TextView timeTo = result.findViewById(R.id.time_to);
        TextView count = result.findViewById(R.id.count);
        ImageView sos = result.findViewById(R.id.sos);

        // Equal times mean a single moment, so only the timeTo field is filled, with timeFrom's
        // value, and the timeFrom field keeps its layout text.
        if(this.timeTo != null && this.timeFrom.intValue() != this.timeTo.intValue()){
            // Times use the app's TIME format in the unit's time zone.
            timeFrom.setText(Formater.time(this.timeFrom, Formater.getFormat(context, eu.melrito.util.Formater.TIME), unit.getSetting().timezone));
            timeTo.setText(Formater.time(this.timeTo, Formater.getFormat(context, eu.melrito.util.Formater.TIME), unit.getSetting().timezone));
        }else{
            timeTo.setText(Formater.time(this.timeFrom, Formater.getFormat(context, eu.melrito.util.Formater.TIME), unit.getSetting().timezone));
        }
        // The count is the number of parsed events.
        count.setText(String.valueOf(eventList.size()));
        if(containSos()){
            sos.setVisibility(View.VISIBLE);
        }else{
            sos.setVisibility(View.GONE);
        }
        return result;
    }
}
