/*
 * Represents one car trip: it is built from a server JSON array or rebuilt from a Parcel, and it
 * renders itself as a row in a trip list. The JSON constructor fills the fields in a fixed order
 * through the setInfo, setValues, setBorderList, setWorkList and setRiderBehavior steps. getView
 * reuses or inflates a row and clears the work rows added on an earlier pass. It then fills the
 * fixed fields, appends work and border rows, and picks colours from flag, finished and the
 * group's journey type. writeToParcel and the Parcel constructor must keep the same field order.
 */
package eu.melrito.model.record;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import cz.solledor.nil.util.Configuration;
import cz.solledor.nil.widget.CheckBox;

import eu.melrito.fragments.TripFragment;
import eu.melrito.model.Border;
import eu.melrito.model.Group;
import eu.melrito.model.JourneyType;
import eu.melrito.model.Position;
import eu.melrito.model.Work;
import eu.melrito.model.unit.RiderBehavior;
import eu.melrito.model.unit.Unit;
import eu.melrito.util.AppState;
import eu.melrito.util.Formater;
import eu.melrito.util.ParseUtil;
import eu.shared.Util.ScreenUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import seven.solution.R;

/**
 * Exposes public fields as well as getters, so callers can change the values directly; the boxed
 * fields must be non-null before getView or writeToParcel unboxes them.
 */
public class RecordCarTrip implements RecordAdapter, Parcelable {
    public Integer id;
    public Integer type;
    public Integer timeBetween;
    public Position positionFrom = new Position();
    public Position positionTo = new Position();
    public Double length;
    public Integer duration;
    public ArrayList<Border> borderList = new ArrayList<>();
    public ArrayList<Work> workList = new ArrayList<>();
    public Integer maxSpeed;
    public String driverName;
    public double consumption;
    public double fuelCosts;
    public RiderBehavior riderBehavior;
    /**
     * A flag value equal to this marks the trip as highlighted: red text, a pink row, and the
     * journey-type colour moved onto the checkbox.
     */
    private static final int PLUS_FLAG = 1;
    public Boolean canView;
    public Boolean finished;
    public Integer flag = 0;
    public int rideId;
    public TripFragment tripFragment;

    /**
     * Index 0 of the array is never read. Indices 1 to 7 hold, in order, the info block, the start
     * position, the end position, the values block, the borders, the work stops and the rider
     * behaviour. A missing or wrongly typed entry throws JSONException.
     */
    public RecordCarTrip(JSONArray array, TripFragment tripFragment) throws JSONException {
        setInfo(array.getJSONArray(1));
        positionFrom = ParseUtil.parsePosition(array.getJSONArray(2));
        positionTo = ParseUtil.parsePosition(array.getJSONArray(3));
        setValues(array.getJSONArray(4));
        setBorderList(array.getJSONArray(5));
        setWorkList(array.getJSONArray(6));
        setRiderBehavior(array.getJSONArray(7));
        this.tripFragment = tripFragment;
    }

    /**
     * Expects [id, type, canView, finished]. Only 1 counts as true for the two flags, so [42, 3,
     * 1, 0] gives a viewable, unfinished trip.
     */
    public final void setInfo(JSONArray info) throws JSONException {
        id = info.getInt(0);
        type = info.getInt(1);
        canView = (info.getInt(2) == 1);
        finished = (info.getInt(3) == 1);
    }

    /**
     * Expects eight entries in this order. For example, [12.5, 900, 88, "name", 7, 1.3, 2.1, 0]
     * gives length 12.5, duration 900, maxSpeed 88 and timeBetween 0.
     */
    public final void setValues(JSONArray values) throws JSONException {
        length = values.getDouble(0);
        duration = values.getInt(1);
        maxSpeed = values.getInt(2);
        driverName = values.getString(3);
        rideId = values.getInt(4);
        consumption = values.getDouble(5);
        fuelCosts = values.getDouble(6);
        timeBetween = values.getInt(7);
    }

    /**
     * Appends to the existing list rather than replacing it, so calling this twice duplicates the
     * borders.
     */
    public final void setBorderList(JSONArray listBorders) throws JSONException {

        int count = listBorders.length();

        for (int i = 0; i < count; i++) {
            JSONArray borders = listBorders.getJSONArray(i);
            Border border = new Border();
            border.type = borders.getInt(0);
            border.position.time = borders.getInt(1);
            border.position.name = borders.getString(2);
            // Here defined is true when the flag is 0, the opposite of the work-stop parsing
            // below, where 1 means defined.
            border.position.defined = (borders.getInt(3) == 0);
            border.lat = borders.getDouble(4);
            border.lng = borders.getDouble(5);
            border.from = borders.getString(6);
            border.to = borders.getString(7);
            borderList.add(border);
        }
    }

    /**
     * Appends like setBorderList. An empty array leaves workList empty, so addWork adds no rows.
     */
    public final void setWorkList(JSONArray listWorkStops) throws JSONException {
        //time, name, defined, lat, lng, duration
        int count = listWorkStops.length();

        for (int i = 0; i < count; i++) {

            JSONArray workStopArray = listWorkStops.getJSONArray(i);

            Work workStop = new Work();
            workStop.position.time = workStopArray.getInt(0);
            workStop.position.name = workStopArray.getString(1);
            workStop.position.defined = (workStopArray.getInt(2) == 1);
            workStop.lat = workStopArray.getDouble(3);
            workStop.lng = workStopArray.getDouble(4);
            // The duration is kept as the server's text and is shown as is, without formatting.
            workStop.duration = workStopArray.getString(5);

            workList.add(workStop);
        }

    }

    public final void setRiderBehavior(JSONArray riderBehaviorArray) {
        riderBehavior = new RiderBehavior(riderBehaviorArray);
    }

    /**
     * @return the id
     */
    public String getId() {
        // Throws NullPointerException if id was never set.
        return id.toString();
    }

    /**
     * @return the type
     */
    public Integer getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(Integer type) {
        this.type = type;
    }

    /**
     * @return the positionFrom
     */
    public Position getPositionFrom() {
        return positionFrom;
    }

    /**
     * @return the positionTo
     */
    public Position getPositionTo() {
        return positionTo;
    }

    /**
     * @return the length
     */
    public Double getLength() {
        return length;
    }

    /**
     * @return the duration
     */
    public Integer getDuration() {
        return duration;
    }

    /**
     * @return the borderList
     */
    public ArrayList<Border> getBorderList() {
        return borderList;
    }

    /**
     * @return the workList
     */
    public ArrayList<Work> getWorkList() {
        return workList;
    }

    /**
     * @return the maxSpeed
     */
    public Integer getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * @param driverName the driverName to set
     */
    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    /**
     * @return the driverName
     */
    public String getDriverName() {
        return driverName;
    }

    /**
     * @return the riderBehavior
     */
    public RiderBehavior getRiderBehavior() {
        return riderBehavior;
    }

    /**
     * @return the fuelCosts
     */
    public double getFuelCosts() {
        return fuelCosts;
    }

    /**
     * @return the consumption
     */
    public double getConsumption() {
        return consumption;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    /**
     * Any flag value other than PLUS_FLAG, including the default 0, gives black.
     */
    public final int getTextColor() {
        if (this.flag == PLUS_FLAG) {
            return Color.RED;
        } else {
            return Color.BLACK;
        }
    }

    @SuppressLint("SetTextI18n")
    public View getView(final Context context, final Unit unit, View convertView, boolean checked, final int rowId, final int childId, ViewGroup parent) {
        RecordCarTripViewHolder holder;
        View rowView;
        Group group = AppState.getActualGroup();
        // The journey type chosen by this trip's type supplies the background colour used near the
        // end.
        JourneyType jType = group.getJourneyTypeManager().getJourneyType(type);
        final int textColor = getTextColor();

        if (convertView == null || convertView.getTag() == null || !convertView.getTag().getClass().equals(RecordCarTripViewHolder.class)) {
            holder = new RecordCarTripViewHolder();

            rowView = LayoutInflater.from(context).inflate(R.layout.component_trip_item_car, parent, false);

            holder.tripId = rowView.findViewById(R.id.tripid);
            holder.timeTo = rowView.findViewById(R.id.timeto);
            holder.distance = rowView.findViewById(R.id.distance);
            holder.timeBetween = rowView.findViewById(R.id.distance_time_between);
            holder.fuelCosts = rowView.findViewById(R.id.consumption);
            holder.averageSpeed = rowView.findViewById(R.id.average_speed);
            holder.maxSpeed = rowView.findViewById(R.id.max_speed);
            holder.driver = rowView.findViewById(R.id.driver);
            holder.timeFrom = rowView.findViewById(R.id.timefrom);
            holder.positionTo = rowView.findViewById(R.id.positionto);
            holder.positionFrom = rowView.findViewById(R.id.positionfrom);
            holder.acceleration = rowView.findViewById(R.id.score_rider_acceleration);
            holder.breaking = rowView.findViewById(R.id.score_rider_braking);
            holder.cornering = rowView.findViewById(R.id.score_rider_cornering);
            holder.acceleration_ic = rowView.findViewById(R.id.score_rider_acceleration_ic);
            holder.breaking_ic = rowView.findViewById(R.id.score_rider_braking_ic);
            holder.cornering_ic = rowView.findViewById(R.id.score_rider_cornering_ic);
            holder.linearLayoutProgress = rowView.findViewById(R.id.score_rider_linear_layout);
            holder.linearLayoutIcon = rowView.findViewById(R.id.score_rider_linear_layout_icon);
            holder.tripTable = rowView.findViewById(R.id.triptable);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
        }

        holder = (RecordCarTripViewHolder) rowView.getTag();
        // Work rows from the trip this view showed before are removed before addWork inserts this
        // trip's rows, so they do not pile up.
        removeDynamicData(holder);

        holder.timeTo.setText(cz.solledor.nil.util.Formater.time(
                this.positionTo.time,
                cz.solledor.nil.util.Formater.getFormat(context, Formater.TIME)
                , unit.getSetting().timezone));
        holder.timeTo.setTextColor(textColor);

        // Visibility is reset to VISIBLE first because a recycled row may have been hidden by an
        // earlier trip. Either the suppressed-information branch or the missing permission can
        // then hide the checkbox again.
        holder.tripId.setVisibility(View.VISIBLE);
        if (canView) {
            holder.positionTo.setText(positionTo.name);
        } else {
            holder.positionTo.setText(context.getString(R.string.suppressed_information));
            holder.tripId.setVisibility(View.INVISIBLE);
        }

        if (!unit.hasPermission(512)) {
            holder.tripId.setVisibility(View.INVISIBLE);
        }

        holder.tripId.setValue(id.toString());
        holder.tripId.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tripFragment.onTripSelect(v, rowId, childId);
            }
        });
        holder.tripId.setChecked(checked);

        // Enlarge the touch area of the checkbox to the left
        final CheckBox checkBox = holder.tripId;
        final View checkBoxParent = (View) checkBox.getParent();
        // The hit rectangle is read in a posted Runnable so that it is taken after layout, when
        // the checkbox has real bounds.
        checkBoxParent.post(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                checkBox.getHitRect(bounds);
                bounds.left -= ScreenUtil.dpToPx(context, 35.0);
                checkBoxParent.setTouchDelegate(new TouchDelegate(bounds, checkBox));
            }
        });

        // The decimal point is forced to '.' whatever the device locale, so 12.34 never shows as
        // "12,3".
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');

		/* format */
        DecimalFormat decDist = new DecimalFormat("0.0");
        decDist.setDecimalFormatSymbols(otherSymbols);
        DecimalFormat decConsumption = new DecimalFormat("0.00");
        decConsumption.setDecimalFormatSymbols(otherSymbols);

        // A zero or negative gap leaves the field empty. A positive gap is shown as an interval
        // followed by " / ", ahead of the distance text.
        if (timeBetween > 0)
            holder.timeBetween.setText(cz.solledor.nil.util.Formater.interval(timeBetween) + " / ");
        else
            holder.timeBetween.setText("");

        // Length is appended as a raw Double, for example "12.5", not through decDist.
        String s = cz.solledor.nil.util.Formater.interval(duration) + " / " + length + " " + unit.getMeasuringUnit().distance;
        holder.distance.setText(s);
        holder.distance.setTextColor(textColor);

        // Duration is in seconds, turned into hours by dividing by 3600. For example, 30 distance
        // units over 1800 s gives 30 / 0.5 = 60.0.
        s = decDist.format((length / (duration / 3600f))) + " " + unit.getMeasuringUnit().speed;
        holder.averageSpeed.setText(s);
        holder.averageSpeed.setTextColor(textColor);

        // -1 or less means no value and clears the field, so a recycled row does not keep another
        // trip's value. At or above the unit's speed limit the value is shown in red through an
        // HTML font tag.
        if (maxSpeed > -1) {
            if (maxSpeed >= unit.getSetting().maxSpeed)
                holder.maxSpeed.setText(Html.fromHtml("<font color='#FF0000'>   " + maxSpeed.toString() + " " + unit.getMeasuringUnit().speed + "</font>"));
            else
                holder.maxSpeed.setText("   " + maxSpeed.toString() + " " + unit.getMeasuringUnit().speed);
            holder.maxSpeed.setTextColor(textColor);
        } else {
            holder.maxSpeed.setText("");
        }

        // Consumption uses two decimals and cost uses one, for example 1.3 and 2.14 give "1.30"
        // plus the volume unit, then " / 2.1" plus the currency symbol.
        s = decConsumption.format(consumption) + unit.getMeasuringUnit().volume + " / " + decDist.format(fuelCosts) + group.getCurrencySymbol(unit.getSetting().currency);
        holder.fuelCosts.setText(s);
        holder.fuelCosts.setTextColor(textColor);

        holder.driver.setText(driverName);
        holder.timeFrom.setText(cz.solledor.nil.util.Formater.time(this.positionFrom.time,
                cz.solledor.nil.util.Formater.getFormat(context, Formater.TIME),
                unit.getSetting().timezone));
        holder.timeFrom.setTextColor(textColor);

        if (canView) {
            holder.positionFrom.setText(positionFrom.name);
        } else {
            holder.positionFrom.setText(context.getString(R.string.suppressed_information));
        }

        // Work rows must be added before the borders, because the border call is given the number
        // of work rows just inserted.
        addWork(context, unit, rowView);

        Border.addBorder(borderList, this.workList.size(), context, unit, rowView, 2);

        View backgroundView;
        // For a highlighted trip the row turns pink and only the checkbox takes the journey-type
        // colour below. Otherwise the whole row takes it.
        if (this.flag == PLUS_FLAG) {
            rowView.setBackgroundColor(Color.rgb(255, 193, 193));
            backgroundView = holder.tripId;
        } else {
            backgroundView = rowView;
        }

        Integer backgroundColor = jType.getBackgroundColor();
        if (this.finished) {
            backgroundView.setBackgroundColor(backgroundColor);
        } else {
            // An unfinished trip gets the journey colour 0.1 brighter in HSV value, for example
            // 0.6 becomes 0.7.
            float[] hsv = new float[3];
            Color.colorToHSV(backgroundColor, hsv);
            hsv[2] += 0.1;
            backgroundView.setBackgroundColor(Color.HSVToColor(hsv));
        }

        // The setting defaults to "icon". "nothing" hides both score layouts, "progressbar" shows
        // bars, and any other value shows coloured icons.
        String riderIcon = Configuration.getString(context, "trip.rider_score_icon_prorogress", "icon");

        if (riderBehavior.isSet() && !riderIcon.equals("nothing")) {

            if (riderIcon.equals("progressbar")) {

                holder.linearLayoutProgress.setVisibility(View.VISIBLE);
                holder.linearLayoutIcon.setVisibility(View.GONE);

                // Bars show 100 minus the score, so a score of 30 fills 70 percent. The secondary
                // progress is always 100.
                int accelerationProgress = 100 - riderBehavior.getAcceleration();
                holder.acceleration.setProgress(accelerationProgress);
                holder.acceleration.setSecondaryProgress(100);

                int breakingProgress = 100 - riderBehavior.getBreaking();
                holder.breaking.setProgress(breakingProgress);
                holder.breaking.setSecondaryProgress(100);

                int corneringProgress = 100 - riderBehavior.getCornering();
                holder.cornering.setProgress(corneringProgress);
                holder.cornering.setSecondaryProgress(100);

                holder.acceleration.invalidate();
                holder.breaking.invalidate();
                holder.cornering.invalidate();

            } else {

                holder.linearLayoutProgress.setVisibility(View.GONE);
                holder.linearLayoutIcon.setVisibility(View.VISIBLE);

                // The casts need each icon's background to be a GradientDrawable, or a
                // ClassCastException is thrown.
                GradientDrawable gradient = (GradientDrawable) holder.acceleration_ic.getBackground();
                gradient.setColor(riderBehavior.getAccelerationColor());

                gradient = (GradientDrawable) holder.breaking_ic.getBackground();
                gradient.setColor(riderBehavior.getBreakingColor());

                gradient = (GradientDrawable) holder.cornering_ic.getBackground();
                gradient.setColor(riderBehavior.getCorneringColor());

            }


        } else {

            holder.linearLayoutProgress.setVisibility(View.GONE);
            holder.linearLayoutIcon.setVisibility(View.GONE);

        }

        rowView.setTag(holder);

        return rowView;
    }

    /**
     * Only children tagged with the string "dynamic", which addWork sets, are removed. The views
     * are collected first and removed afterwards, so removals do not shift the indices during the
     * scan.
     */
    public final void removeDynamicData(RecordCarTripViewHolder holder) {
        int tripRowCount = holder.tripTable.getChildCount();
        ArrayList<View> toRemove = new ArrayList<>();

        Object tag;
        for (int i = 0; i < tripRowCount; i++) {
            tag = holder.tripTable.getChildAt(i).getTag();
            if (tag != null && tag.equals("dynamic")) {
                toRemove.add(holder.tripTable.getChildAt(i));
            }
        }
        for (View view : toRemove) {
            holder.tripTable.removeView(view);
        }
    }

    /**
     * Each stop is inflated as its own TableRow and inserted at index i + 2, after the first two
     * fixed children. This keeps the stops in list order between the fixed rows.
     */
    public final void addWork(Context context, Unit unit, View rowView) {
        if (workList.size() > 0) {
            LinearLayout tripTable = rowView.findViewById(R.id.triptable);
            LayoutInflater inflater = LayoutInflater.from(context);

            int count = workList.size();
            for (int i = 0; i < count; i++) {
                // It is inflated without a parent and attached later through addView.
                TableRow work = (TableRow) inflater.inflate(R.layout.trip_stop, null);
                RecordCarTrip.WorkViewHolder workHolder = new RecordCarTrip.WorkViewHolder();
                workHolder.time_duration = work.findViewById(R.id.time_duration);
                workHolder.position = work.findViewById(R.id.position);

                workHolder.time_duration.setTextColor(Color.BLACK);
                workHolder.position.setTextColor(Color.BLACK);

                work.setTag("dynamic");

                Work workStop = workList.get(i);
                String timeDuration = cz.solledor.nil.util.Formater.time(workStop.position.time,
                        cz.solledor.nil.util.Formater.getFormat(context, Formater.TIME), unit.getSetting().timezone) + " / "
                        + workStop.duration;
                workHolder.time_duration.setText(timeDuration);
                workHolder.position.setText(workStop.position.name);
                tripTable.addView(work, i + 2);
            }
        }
    }

    //Class for the dynamic content row
    public static class WorkViewHolder {
        public TextView time_duration;
        public TextView position;
    }

    /**
     * Throws NullPointerException if finished was never set.
     */
    public boolean isFinished() {
        return this.finished;
    }

    //Class for the Child Row
    public static class RecordCarTripViewHolder {
        public CheckBox tripId;
        public TextView timeTo;
        public TextView distance;
        public TextView timeBetween;
        public TextView fuelCosts;
        public TextView averageSpeed;
        public TextView maxSpeed;
        public TextView driver;
        public TextView timeFrom;
        public TextView positionTo;
        public TextView positionFrom;
        public ProgressBar acceleration;
        public ProgressBar breaking;
        public ProgressBar cornering;
        public ImageView acceleration_ic;
        public ImageView breaking_ic;
        public ImageView cornering_ic;
        public LinearLayout linearLayoutProgress;
        public LinearLayout linearLayoutIcon;
        public LinearLayout tripTable;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds instances through the Parcel constructor, which reads in the order writeToParcel
     * writes.
     */
    public static final Parcelable.Creator<RecordCarTrip> CREATOR = new Parcelable.Creator<RecordCarTrip>() {
        @Override
        public RecordCarTrip createFromParcel(Parcel in) {
            return new RecordCarTrip(in);
        }

        @Override
        public RecordCarTrip[] newArray(int size) {
            return new RecordCarTrip[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match the Parcel constructor field for field, or later reads pick up
        // the wrong values. tripFragment is not written.
        out.writeInt(id);
        out.writeInt(type);
        out.writeInt(canView ? 1 : 0);
        out.writeInt(finished ? 1 : 0);
        out.writeParcelable(positionFrom, 0);
        out.writeParcelable(positionTo, 0);
        out.writeDouble(length);
        out.writeInt(duration);
        out.writeList(borderList);
        out.writeList(workList);
        out.writeInt(maxSpeed);
        out.writeString(driverName);
        out.writeInt(rideId);
        out.writeDouble(consumption);
        out.writeDouble(fuelCosts);
        out.writeParcelable(riderBehavior, 0);
        out.writeInt(flag);
        out.writeInt(timeBetween);
    }

    /**
     * Fields come back in the order writeToParcel wrote them. The border and work lists are
     * rebuilt with their own class loaders.
     */
    public RecordCarTrip(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        canView = in.readInt() == 1;
        finished = in.readInt() == 1;
        positionFrom = in.readParcelable(Position.class.getClassLoader());
        positionTo = in.readParcelable(Position.class.getClassLoader());
        length = in.readDouble();
        duration = in.readInt();
        borderList = in.readArrayList(Border.class.getClassLoader());
        workList = in.readArrayList(Work.class.getClassLoader());
        maxSpeed = in.readInt();
        driverName = in.readString();
        rideId = in.readInt();
        consumption = in.readDouble();
        fuelCosts = in.readDouble();
        riderBehavior = in.readParcelable(RiderBehavior.class.getClassLoader());
        flag = in.readInt();
        timeBetween = in.readInt();
    }
}
