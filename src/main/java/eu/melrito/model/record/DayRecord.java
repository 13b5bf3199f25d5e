/*
 * Wraps one row of a day's record list. An integer type decides which record class sits in object
 * and how the row is drawn. Rows come either from a JSON array whose first element is the type, or
 * from the constructors for synthetic rows (date title, summary, message). getView dispatches on
 * the same type. The parcel format writes type first so the reading constructor can pick the
 * matching class loader.
 */
package eu.melrito.model.record;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import eu.melrito.fragments.TripFragment;
import eu.melrito.model.unit.Unit;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

public class DayRecord implements RecordAdapter, Parcelable {
    /**
     * Types 1 to 9 come from JSON. 1000 is a date title, 1001 a summary and 1002 a text message.
     * Types 1 and 8 both hold a RecordCarTrip.
     */
    public Integer type;
    /**
     * getView casts this according to type, so type and object must agree.
     */
    public Parcelable object = null;
    /**
     * Stored as 1 or 0 rather than a boolean so it can go through writeInt. isSelected() and
     * setSelected convert it.
     */
    public int isSelected = 0;

    /**
     * Reads the type from index 0 and passes the whole array to the matching record class. A type
     * outside 1 to 9 leaves object null, and getView then has no case for it.
     */
    public DayRecord(JSONArray record, TripFragment tripFragment) throws JSONException {
        type = record.getInt(0);
        switch (type) {
            case 1 :
                object = new RecordCarTrip(record, tripFragment);
                break;
            case 2 :
                object = new RecordTrackerTrip(record, tripFragment);
                break;
            case 3 :
                object = new RecordFueling(record);
                break;
            case 4 :
                object = new RecordExpense(record);
                break;
            case 5 :
                object = new RecordTrackerEvents(record);
                break;
            case 6 :
                object = new RecordNotice(record, tripFragment);
                break;
            case 7 :
                object = new RecordInput(record, tripFragment);
                break;
            case 8 :
                object = new RecordCarTrip(record, tripFragment);
                ((RecordCarTrip) object).setFlag(1);
                break;
            case 9 :
                object = new RecordCorrection(record, tripFragment);
                break;
        }
    }

    /**
     * Builds a date title for a single day. DayList puts one at the head of each day's group.
     */
    public DayRecord(long time) {
        type = 1000;
        object = new RecordDateTitle(time);
    }

    /**
     * A title covering a range of days, which DayList uses for the no-data placeholder.
     */
    public DayRecord(long date_start, long date_end) {
        type = 1000;
        object = new RecordDateTitle(date_start, date_end);
    }

    /**
     * A plain message row, which DayList uses for "no data found" and the summary heading.
     */
    public DayRecord(String text) {
        type = 1002;
        object = new RecordMessage(text);
    }

    /**
     * Wraps a summary that is already built. DayRecordList.getSummary finds it again by type 1001.
     */
    public DayRecord(RecordSummary recordSummary) {
        type = 1001;
        object = recordSummary;
    }

    /**
     * Reads the type first, then the nested record with the class loader of the class that type
     * holds, then the selection flag. This matches the order in writeToParcel.
     */
    public DayRecord(Parcel parcel) {
        type = parcel.readInt();
        switch (type) {
            case 1 :
                object = parcel.readParcelable(RecordCarTrip.class.getClassLoader());
                isSelected = parcel.readInt();

                break;
            case 8 :
                object = parcel.readParcelable(RecordCarTrip.class.getClassLoader());
                isSelected = parcel.readInt();

                break;
            case 2 :
                object = parcel.readParcelable(RecordTrackerTrip.class.getClassLoader());
                isSelected = parcel.readInt();

                break;
            case 3 :
                object = parcel.readParcelable(RecordFueling.class.getClassLoader());
                isSelected = parcel.readInt();

                break;
            case 4 :
                object = parcel.readParcelable(RecordExpense.class.getClassLoader());
                isSelected = parcel.readInt();
                break;
            case 5 :
                object = parcel.readParcelable(RecordTrackerEvents.class.getClassLoader());
                isSelected = parcel.readInt();
                break;
            case 6 :
                object = parcel.readParcelable(RecordNotice.class.getClassLoader());
                isSelected = parcel.readInt();
                break;
            case 7 :
                object = parcel.readParcelable(RecordInput.class.getClassLoader());
                isSelected = parcel.readInt();
                break;
            case 9 :
                object = parcel.readParcelable(RecordCorrection.class.getClassLoader());
                isSelected = parcel.readInt();
                break;
            case 1000:
                object = parcel.readParcelable(RecordDateTitle.class.getClassLoader());
                isSelected = parcel.readInt();

                break;
            case 1001:
                object = parcel.readParcelable(RecordSummary.class.getClassLoader());
                isSelected = parcel.readInt();
                break;
            case 1002:
                object = parcel.readParcelable(RecordMessage.class.getClassLoader());
                isSelected = parcel.readInt();

                break;
            default:
                isSelected = parcel.readInt();

                break;
        }
    }

    public Integer getType() {
        return type;
    }

    public Parcelable getObject() {
        return object;
    }

    /**
     * Hands off to the record type's own view builder. Car trip, correction, tracker trip, notice
     * and input rows also receive the selection state. Tracker trip and notice rows are built
     * without convertView. An unknown type returns convertView unchanged.
     */
    public View getView(Context activity, Unit unit, View convertView, int state, int position, ViewGroup rootView) {
        View returnView = convertView;
        switch (type) {
            case 1:
                returnView = ((RecordCarTrip) object).getView(activity, unit, convertView, (isSelected == 1), state, position, rootView);

                break;
            case 8:
                returnView = ((RecordCarTrip) object).getView(activity, unit, convertView, (isSelected == 1), state, position, rootView);

                break;
            case 9:
                returnView = ((RecordCorrection) object).getView(activity, unit, convertView, (isSelected == 1), state, position, rootView);
                break;
            case 2:
                returnView = ((RecordTrackerTrip) object).getView(activity, unit, (isSelected == 1), state, position);

                break;
            case 3:
                returnView = ((RecordFueling) object).getView(activity, unit, convertView);

                break;
            case 4:
                returnView = ((RecordExpense) object).getView(activity, unit, convertView);
                break;
            case 5:
                returnView = ((RecordTrackerEvents) object).getView(activity, unit, convertView);
                break;
            case 6:
                returnView = ((RecordNotice) object).getView(activity, (isSelected == 1), state, position);
                break;
            case 7:
                returnView = ((RecordInput) object).getView(activity, unit, convertView, (isSelected == 1), state, position);
                break;
            case 1000:
                returnView = ((RecordDateTitle) object).getView(activity, unit, convertView);
                break;
            case 1001:
                returnView = ((RecordSummary) object).getView(activity, unit, convertView);
                break;
            case 1002:
                returnView = ((RecordMessage) object).getView(activity, unit, convertView);
                break;
        }
        return returnView;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order type, object, isSelected is what the Parcel constructor expects.
        // writeParcelable records the object's class name so readParcelable can rebuild it.
        dest.writeInt(type);
        dest.writeParcelable(object, 0);
        dest.writeInt(isSelected);
    }

    public static final Parcelable.Creator<DayRecord> CREATOR= new Parcelable.Creator<DayRecord>()
    {
        @Override
        public DayRecord createFromParcel(Parcel source)
        {
            return new DayRecord(source);
        }

        @Override
        public DayRecord[] newArray(int size)
        {
            return new DayRecord[size];
        }
    };


    /**
     * True only when the stored flag is exactly 1.
     */
    public boolean isSelected() {
        return isSelected == 1;
    }

    public void setSelected(boolean selected) {
        // Maps true to 1 and false to 0, the only values the rest of the class writes.
        isSelected = (selected)? 1:0;
    }
}
