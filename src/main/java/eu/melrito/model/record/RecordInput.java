/*
 * Holds one recorded trip segment with its start and end positions, length, duration and point
 * count. It builds a selectable list row whose checkbox reports clicks to the owning TripFragment
 * with the row's group and child positions. Records are built from a JSON row, whose fourth slot
 * is a nested array handed to setValues, or from a Parcel. The row's checkbox gets a touch area
 * widened to the left once its parent has been laid out.
 */
package eu.melrito.model.record;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.solledor.nil.widget.CheckBox;

import eu.melrito.fragments.TripFragment;
import eu.melrito.model.Position;
import eu.melrito.model.unit.Unit;
import eu.melrito.util.Formater;
import eu.melrito.util.ParseUtil;
import eu.shared.Util.ScreenUtil;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import seven.solution.R;

public class RecordInput implements RecordAdapter, Parcelable
{
    public Integer id;
    /**
     * These default Position objects are replaced by both constructors.
     */
    public Position positionFrom = new Position();
    public Position positionTo = new Position();
    public Double length;
    public Integer duration;
    public Integer pointsCount;
    /**
     * Receives checkbox clicks from rows built by getView.
     */
    public TripFragment tripFragment;

    /**
     * Position 0 is not read. Position 1 is the id, positions 2 and 3 are arrays that ParseUtil
     * turns into positions, and position 4 is the values array.
     */
    public RecordInput(JSONArray array, TripFragment tripFragment) throws JSONException {
        this.id = array.getInt(1);
        this.positionFrom = ParseUtil.parsePosition(array.getJSONArray(2));
        this.positionTo = ParseUtil.parsePosition(array.getJSONArray(3));
        this.setValues(array.getJSONArray(4)); //Values
        this.tripFragment = tripFragment;
    }

    /**
     * Expects length, duration and point count at positions 0, 1 and 2. Being final, it cannot be
     * overridden, so the call from the constructor always runs this class's code.
     */
    public final void setValues(JSONArray array) throws JSONException
    {
        this.length = array.getDouble(0);
        this.duration = array.getInt(1);
        this.pointsCount = array.getInt(2); //Points count
    }

    /**
     * Returns the id as text, unlike the Integer id getters of the other records; it throws
     * NullPointerException if id is null.
     */
    public String getId() {
        return id.toString();
    }

    /**
     * The passed view is ignored, and a new row is inflated each time. The checked argument sets
     * the checkbox state, and groupPosition and childPosition are captured for the click callback.
     * Times use the second-precision format for this context and the timezone from the unit's
     * settings.
     */
    public View getView(final Context context, final Unit unit, View v, boolean checked, final int groupPosition, final int childPosition)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        v = inflater.inflate(R.layout.component_trip_item_car, null);

        final RecordCarTripViewHolder subViews = new RecordCarTripViewHolder();
        subViews.tripId = v.findViewById(R.id.tripid);
        subViews.rowConsumption = v.findViewById(R.id.rowConsumption);
        subViews.timeTo = v.findViewById(R.id.timeto);
        subViews.info = v.findViewById(R.id.distance);
        subViews.pointsCount = v.findViewById(R.id.max_speed);
        subViews.timeFrom = v.findViewById(R.id.timefrom);
        subViews.positionTo = v.findViewById(R.id.positionto);
        subViews.positionFrom = v.findViewById(R.id.positionfrom);

        // The consumption row is always hidden for this record type.
        subViews.rowConsumption.setVisibility(LinearLayout.GONE);
        subViews.timeTo.setText(cz.solledor.nil.util.Formater.time(this.positionTo.time, cz.solledor.nil.util.Formater.getFormat(context, Formater.TIME_SECOND), unit.getSetting().timezone));
        subViews.positionTo.setText(this.positionTo.name);
        subViews.tripId.setValue(this.id.toString());
        subViews.tripId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tripFragment.onTripSelect(v, groupPosition, childPosition);
            }
        });
        subViews.tripId.setChecked(checked);

        final CheckBox checkBox = subViews.tripId;
        // The post call defers the work until after the parent's pending layout, so getHitRect
        // returns the checkbox's laid-out bounds. The parent then routes touches in the widened
        // rectangle to the checkbox.
        final View parent = (View) subViews.tripId.getParent();
        // Widen the checkbox touch area to the left by 35dp
        parent.post( new Runnable() {
            @Override
            public void run() {
                Rect delegateArea = new Rect();
                View delegate = checkBox;
                delegate.getHitRect(delegateArea);
                delegateArea.left = (int) (delegateArea.left - ScreenUtil.dpToPx(context, 35.0));
                TouchDelegate expandedArea = new TouchDelegate(delegateArea, delegate);
                parent.setTouchDelegate(expandedArea);
            }
        });

        // Shows the duration interval, a slash, then the raw length, for example 12.4, and the
        // unit's distance label; the length is not rounded here.
        subViews.info.setText(cz.solledor.nil.util.Formater.interval(duration) + " / " + this.length + " " + unit.getMeasuringUnit().distance);
        subViews.pointsCount.setText(context.getString(R.string.input_count_of_points) + " "+ this.pointsCount.toString());
        subViews.timeFrom.setText(cz.solledor.nil.util.Formater.time(this.positionFrom.time, cz.solledor.nil.util.Formater.getFormat(context, Formater.TIME_SECOND), unit.getSetting().timezone));
        subViews.positionFrom.setText(this.positionFrom.name);


        v.setBackgroundColor(Color.parseColor("#EFEFEF"));

        return v;
    }

    public static class RecordCarTripViewHolder {
        public CheckBox tripId;
        public LinearLayout rowConsumption;
        public TextView timeTo;
        public TextView info;
        public TextView pointsCount;
        public TextView timeFrom;
        public TextView positionTo;
        public TextView positionFrom;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor: id, both positions, length, duration, then point
        // count.
        dest.writeInt(this.id);
        dest.writeParcelable(this.positionFrom, 0);
        dest.writeParcelable(this.positionTo, 0);
        dest.writeDouble(this.length);
        dest.writeInt(this.duration);
        dest.writeInt(this.pointsCount);
    }

    public RecordInput(Parcel in){
        this.id = in.readInt();
        this.positionFrom = in.readParcelable(Position.class.getClassLoader());
        this.positionTo = in.readParcelable(Position.class.getClassLoader());
        this.length = in.readDouble();
        this.duration = in.readInt();
        this.pointsCount = in.readInt();
    }
    public static final Parcelable.Creator<RecordInput> CREATOR = new Parcelable.Creator<RecordInput>() {
        public RecordInput createFromParcel(Parcel in) {
            return new RecordInput(in);
        }
        public RecordInput[] newArray(int size) {
            return new RecordInput[size];
        }
    };
}
