/*
 * Represents one tracker trip or parking row parsed from a server JSON array, with start and end
 * positions, point counts and border crossings, and renders it in a trip list. The row's checkbox
 * forwards clicks to the TripFragment given at construction, along with the row's group and child
 * positions. Type 1 rows show a length and the ride colour; other types use the parking colour.
 * Fields are parceled in a fixed order, but tripFragment is not parceled.
 */
package eu.melrito.model.record;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.TextView;

import cz.solledor.nil.util.Formater;
import cz.solledor.nil.widget.CheckBox;

import eu.melrito.fragments.TripFragment;
import eu.melrito.model.Border;
import eu.melrito.model.Position;
import eu.melrito.model.unit.Unit;
import eu.melrito.util.ParseUtil;
import eu.shared.Util.ScreenUtil;

import java.util.ArrayList;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import seven.solution.R;

/**
 * Zaznam jizdy nebo parkovani trackeru zobrazeny v seznamu jizd
 */
public class RecordTrackerTrip implements RecordAdapter, Parcelable {

    public Integer type;

    public Double length;

    public Integer cntValid;

    public Integer cntInvalid;

    /**
     * Defaults to true; the JSON constructor does not change it.
     */
    public Boolean finished = true;

    public Position positionFrom = new Position();

    public Position positionTo = new Position();

    public ArrayList<Border> borderList = new ArrayList<>();

    /**
     * Not written to the Parcel, so an instance rebuilt from a Parcel has it null.
     */
    public TripFragment tripFragment;

    /**
     * Reads index 1 as info, 2 and 3 as start and end positions, 4 as values and 5 as the border
     * list; index 0 is not read.
     */
    public RecordTrackerTrip(JSONArray data, TripFragment tripFragment) throws JSONException {
        setInfo(data.getJSONArray(1));
        positionFrom = ParseUtil.parsePosition(data.getJSONArray(2));
        positionTo = ParseUtil.parsePosition(data.getJSONArray(3));
        setValues(data.getJSONArray(4));
        setBorderList(data.getJSONArray(5));
        this.tripFragment = tripFragment;
    }

    public final void setInfo(JSONArray data) throws JSONException {
        type = data.getInt(0);
    }

    public final void setValues(JSONArray data) throws JSONException {
        length = data.getDouble(0);
        cntValid = data.getInt(1);
        cntInvalid = data.getInt(2);
    }

    public final void setBorderList(JSONArray data) throws JSONException {
        // Appends to borderList, so each call adds its borders after any already present.
        for (int i = 0, ien = data.length(); i < ien; i++) {
            JSONArray border = data.getJSONArray(i);
            Border tripBorder = new Border();
            tripBorder.type = border.getInt(0);
            tripBorder.position.time = border.getInt(1);
            tripBorder.position.name = border.getString(2);
            // A flag of 0 marks the position as defined; any other value marks it undefined.
            tripBorder.position.defined = border.getInt(3) == 0;
            tripBorder.lat = border.getDouble(4);
            tripBorder.lng = border.getDouble(5);
            tripBorder.from = border.getString(6);
            tripBorder.to = border.getString(7);
            borderList.add(tripBorder);
        }
    }

    /**
     * Joins the start and end times, e.g. 1000 and 1600 give "1000-1600"; getView sets this string
     * as the checkbox value.
     */
    public String getId() {
        return positionFrom.time.toString() + "-" + positionTo.time.toString();
    }

    public Position getPositionFrom() {
        return positionFrom;
    }

    public Position getPositionTo() {
        return positionTo;
    }

    public ArrayList<Border> getBorderList() {
        return borderList;
    }

    public Integer getColor() {

        // Type 1 maps to -4 and every other type to -5.
        if (this.type == 1) {
            return -4;
        }
        return -5;

    }

    /**
     * Barvy pozadi radku v detailu jizdy
     */
    public static final int TRACKER_TRIP_RIDE_COLOR = Color.rgb(201, 230, 176);

    public static final int TRACKER_TRIP_PARKING_COLOR = Color.rgb(250, 243, 228);

    /**
     * Inflates a fresh row on each call; checked sets the checkbox state, and the two positions
     * are passed back to the fragment on click.
     */
    public View getView(final Context context, Unit unit, boolean checked, final int groupPosition, final int childPosition) {
        LayoutInflater li = LayoutInflater.from(context);
        View result = li.inflate(R.layout.component_trip_item_tracker, null);

        final RecordTrackerTripViewHolder viewHolder = new RecordTrackerTripViewHolder();
        final View checkBox;
        viewHolder.tripId = result.findViewById(R.id.tripid);
        viewHolder.timeTo = result.findViewById(R.id.timeto);
        viewHolder.timeFrom = result.findViewById(R.id.timefrom);
        viewHolder.positionTo = result.findViewById(R.id.positionto);
        viewHolder.positionFrom = result.findViewById(R.id.positionfrom);

        viewHolder.timeTo.setText(Formater.time(positionTo.time, Formater.getFormat(context, eu.melrito.util.Formater.TIME), unit.getSetting().timezone));
        viewHolder.positionTo.setText(positionTo.name);

        // Without permission 512 the checkbox is hidden but still takes its space, since INVISIBLE
        // keeps it in the layout.
        if(!unit.hasPermission(512)){
            viewHolder.tripId.setVisibility(View.INVISIBLE);
        }

        viewHolder.poinstType = result.findViewById(R.id.pointstype);

        // Only type 1 rows get a length text, e.g. 12.5 and "km" give "12.5 km".
        if (type == 1) {
            viewHolder.length = result.findViewById(R.id.length);
            String text = length + " " + unit.getMeasuringUnit().distance;
            viewHolder.length.setText(text);
        }
        viewHolder.tripId.setValue(getId());
        checkBox = viewHolder.tripId;
        viewHolder.tripId.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                tripFragment.onTripSelect(view, groupPosition, childPosition);
            }

        });
        viewHolder.tripId.setChecked(checked);
        final View parent = (View) viewHolder.tripId.getParent();  // check box's parent
        // Enlarge the check box's touch area to the left
        parent.post(() -> {
            // Runs after layout through post, when the checkbox hit rectangle is known; the parent
            // then routes touches up to 35 dp left of the box to the checkbox.
            Rect rect = new Rect();
            checkBox.getHitRect(rect);
            rect.left -= ScreenUtil.dpToPx(context, 35.0);
            parent.setTouchDelegate(new TouchDelegate(rect, checkBox));
        });

        // Shows the valid point count in the default colour and the invalid count in red, e.g.
        // "120 / 3".
        viewHolder.poinstType.setText(Html.fromHtml(cntValid + " / " + "<font color='red'>" + cntInvalid + "</font>"));

        // Start time and place stay empty only for type 0 rows whose start and end times are
        // equal.
        if (type != 0 || positionFrom.time.intValue() != positionTo.time.intValue()) {
            viewHolder.timeFrom.setText(Formater.time(positionFrom.time, Formater.getFormat(context, eu.melrito.util.Formater.TIME), unit.getSetting().timezone));
            viewHolder.positionFrom.setText(positionFrom.name);
        }

        // Border.addBorder receives the parsed border list and the inflated row.
        Border.addBorder(borderList, 0, context, unit, result, 3);

        // Barva pozadi podle toho, zda jde o jizdu nebo parkovani
        result.setBackgroundColor(type == 1 ? TRACKER_TRIP_RIDE_COLOR : TRACKER_TRIP_PARKING_COLOR);

        return result;
    }

    public static class RecordTrackerTripViewHolder {
        public TextView timeFrom;
        public TextView poinstType;
        public TextView timeTo;
        public TextView positionTo;
        public TextView positionFrom;
        public TextView length;
        public CheckBox tripId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor; finished is stored as 1 or 0 and read back
        // as true only for 1.
        dest.writeInt(this.type);
        dest.writeInt(this.finished ? 1 : 0);
        dest.writeParcelable(this.positionFrom, 0);
        dest.writeParcelable(this.positionTo, 0);
        dest.writeDouble(this.length);
        dest.writeInt(this.cntValid);
        dest.writeInt(this.cntInvalid);
        dest.writeList(this.borderList);
    }

    public static final Parcelable.Creator<RecordTrackerTrip> CREATOR = new Parcelable.Creator<RecordTrackerTrip>() {

        public RecordTrackerTrip createFromParcel(Parcel in) {
            return new RecordTrackerTrip(in);
        }

        public RecordTrackerTrip[] newArray(int size) {
            return new RecordTrackerTrip[size];
        }

    };

    public RecordTrackerTrip(Parcel in) {
        this.type = in.readInt();
        this.finished = in.readInt() == 1;
        this.positionFrom = in.readParcelable(Position.class.getClassLoader());
        this.positionTo = in.readParcelable(Position.class.getClassLoader());
        this.length = in.readDouble();
        this.cntValid = in.readInt();
        this.cntInvalid = in.readInt();
        // The Border class loader is needed so the list items can be recreated.
        this.borderList = in.readArrayList(Border.class.getClassLoader());
    }
}
