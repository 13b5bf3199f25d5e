/*
 * Shows branches as expandable groups with their units as children, and lets a text query narrow
 * the units. The constructor and each filter result call setUnitsToGroup, which appends every
 * shown unit to the branch with the same id and rebuilds visibleBranchList; every group and child
 * lookup reads that list. getChildView picks a tracker or car layout, binds it through a
 * UnitViewHolder, then fills it by licence state, setExtraInfo, setIcon and renderMeterList,
 * reading preferences on each bind. Selection flags live on Branch and Unit objects, and the
 * highlighted row lives in quickRtId. Clicks go to the UnitAdapterListener from setListener; with
 * none set they do nothing.
 */
package eu.melrito.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.solledor.nil.util.Configuration;
import cz.solledor.nil.widget.CheckBox;

import eu.melrito.fragments.HomeFragment;
import eu.melrito.model.Branch;
import eu.melrito.model.unit.LastMeter;
import eu.melrito.model.unit.Unit;
import eu.melrito.util.Formater;
import eu.shared.Util.ScreenUtil;
import eu.shared.Util.StringUtil;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apmem.tools.layouts.FlowLayout;

import seven.solution.R;

/**
 * The adapter for the view groups and units list.
 */
public class UnitItemAdapter extends BaseExpandableListAdapter implements Filterable {

    /**
     * Holds the views of a unit row
     */
    public static class UnitViewHolder {
        /**
         * Filled once per inflated row by getHolder and kept as that row's tag, so rebinding a
         * recycled row reuses the looked-up views instead of searching the tree again.
         */
        public TextView title;
        public TextView time;
        public TextView position;
        public ImageView icon;
        public CheckBox unitId;
        public TextView speed;
        public ImageView event;
        public TextView extra;
        public FlowLayout meterWrapper;
        public TextView ventilation;
        public TextView targetTemperature;
        public TextView temperatureBox1;
        public TextView temperatureBox2;
        public TextView temperatureBox3;
        public RecyclerView sensorData;
    }

    /**
     * Supplies the context and the expand-all flag read by expandAll.
     */
    public final HomeFragment fragment;
    public final Context context;
    /**
     * Branches shared with the caller; setUnitsToGroup appends units to them, and publishResults
     * empties them before regrouping.
     */
    public final CopyOnWriteArrayList<Branch> branchList;
    /**
     * The full, unfiltered unit list; every filter pass searches this list.
     */
    public final CopyOnWriteArrayList<Unit> unitList;
    /**
     * Units currently shown. It starts as the same list object as unitList and is replaced by each
     * filter result, which is unitList itself again for an empty query.
     */
    public CopyOnWriteArrayList<Unit> showUnitList;
    public final LayoutInflater inflater;
    /**
     * Only branches holding at least one shown unit, in the order their first unit appears in
     * showUnitList; group positions index this list.
     */
    public final ArrayList<Branch> visibleBranchList = new ArrayList<Branch>();
    /**
     * Id of the unit whose row is highlighted after a long press, or -1 when no row is.
     */
    public int quickRtId = -1;
    public UnitAdapterListener listener;
    public ArrayFilter filter;

    /**
     * The list view passed to the first getGroupView call; expandAll needs it and does nothing
     * until a group row has been built.
     */
    public ViewGroup vGroup;

    public UnitItemAdapter(HomeFragment fragment, CopyOnWriteArrayList<Branch> branchList, CopyOnWriteArrayList<Unit> unitList) {
        
        this.fragment = fragment;
        this.context = fragment.getActivity();

        this.branchList = branchList;
        this.unitList = unitList;
        // Groups all units at first; the inflater is assigned after this, which works only because
        // grouping does not inflate anything.
        this.showUnitList = unitList;

        this.setUnitsToGroup();
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Inflates one of two row layouts by unit kind, without a parent; getChildView relies on the
     * car layout's root id being unitlayout to tell them apart when recycling.
     */
    @SuppressLint("InflateParams")
    public final View getRowView(Unit unit) {
        View vi;
        if (unit.isTracker()) {
            vi = inflater.inflate(R.layout.component_unit_tracker_item, null);
        } else {
            vi = inflater.inflate(R.layout.component_unit_car_item, null);
        }
        return vi;
    }

    /**
     * Looks up every row child once; a layout lacking one of these ids leaves that holder field
     * null.
     */
    public final UnitViewHolder getHolder(View rowView) {
        final UnitViewHolder holder = new UnitViewHolder();

        holder.title = (TextView) rowView.findViewById(R.id.unittitle);
        holder.time = (TextView) rowView.findViewById(R.id.unittime);
        holder.position = (TextView) rowView.findViewById(R.id.unitposition);
        holder.icon = (ImageView) rowView.findViewById(R.id.movestatus);
        holder.unitId = (CheckBox) rowView.findViewById(R.id.rt);
        holder.speed = (TextView) rowView.findViewById(R.id.speed);
        holder.event = (ImageView) rowView.findViewById(R.id.event);
        holder.extra = (TextView) rowView.findViewById(R.id.extra);
        holder.meterWrapper = (FlowLayout) rowView.findViewById(R.id.meterWrapper);
        holder.ventilation = (TextView) rowView.findViewById(R.id.ventilation);
        holder.targetTemperature = (TextView) rowView.findViewById(R.id.targetTemperature);
        holder.temperatureBox1 = (TextView) rowView.findViewById(R.id.temperatureBox1);
        holder.temperatureBox2 = (TextView) rowView.findViewById(R.id.temperatureBox2);
        holder.temperatureBox3 = (TextView) rowView.findViewById(R.id.temperatureBox3);
        holder.sensorData = (RecyclerView) rowView.findViewById(R.id.sensor_data_list);
        
        return holder;
    }

    /**
     * Builds a new header row on every call instead of reusing convertView, so the click listener
     * and the tag are always fresh.
     */
    @Override
    @SuppressLint("InflateParams")
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        final Branch mBranch = (Branch) getGroup(groupPosition);

        final LayoutInflater infalInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = infalInflater.inflate(R.layout.component_list_group, null);
        // Only the first parent is kept; expandAll casts it to ExpandableListView.
        if (vGroup == null) {
            vGroup = parent;
        }
        TextView tv = (TextView) convertView.findViewById(R.id.lblListHeader);
        tv.setText(mBranch.getName());

        final ImageView selectAllBtn = (ImageView) convertView.findViewById(R.id.selectAllButton);

        // The icon shows minus when the branch is fully selected, plus otherwise, so it tells
        // which action a tap will take.
        if (((Branch) getGroup(groupPosition)).isSelectAll()) {
            selectAllBtn.setImageResource(R.drawable.minus_white);
        } else {
            selectAllBtn.setImageResource(R.drawable.plus_white);
        }

        selectAllBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The position is read from the tag at click time, set below, not from the
                // enclosing parameter.
                final int groupPosition = (Integer) v.getTag();

                // Toggles the branch flag and forces every child to match it, whatever each unit
                // held before; e.g. a branch with selectAll false and two of five units selected
                // ends with all five selected.
                boolean allSet = ((Branch) getGroup(groupPosition)).isSelectAll();
                final int childrenCount = getChildrenCount(groupPosition);
                if (allSet) {
                    ((Branch) getGroup(groupPosition)).setSelectAll(false);
                    for (int i = 0; i < childrenCount; i++) {
                        ((Unit) getChild(groupPosition, i)).setSelected(false);
                    }
                } else {
                    ((Branch) getGroup(groupPosition)).setSelectAll(true);
                    for (int i = 0; i < childrenCount; i++) {
                        ((Unit) getChild(groupPosition, i)).setSelected(true);
                    }
                }
                // Redraws all rows so the child checkboxes and this icon show the new state.
                UnitItemAdapter.this.notifyDataSetChanged();
            }
        });

        selectAllBtn.setTag(groupPosition);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup viewGroup) {

        // Reads from visibleBranchList through getChild, so positions follow the current filter.
        final Unit unit = (Unit) getChild(groupPosition, childPosition);

        // A recycled view is kept only when its root id fits the unit kind: unitlayout for
        // non-tracker units, any other id for trackers; otherwise a fresh row and holder replace
        // it.
        if (null == convertView || (unit.isTracker() && convertView.getId() == R.id.unitlayout)
                || (!unit.isTracker() && convertView.getId() != R.id.unitlayout)) {

            convertView = getRowView(unit);
            UnitViewHolder holder = getHolder(convertView);
            convertView.setTag(holder);
        }
        final UnitViewHolder holder = (UnitViewHolder) convertView.getTag();
        // A new listener is bound each time so the click reports the unit now shown, not the one
        // the recycled row held before.
        holder.unitId.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUnitClick(v, unit);
                }
            }
        });

        // Looked up on each bind because only some layouts hold this view; tracker rows leave it
        // untouched.
        TextView spz = (TextView)convertView.findViewById(R.id.extraSpz);
        if (spz != null && !unit.isTracker()) {
            // Shows the plate only when the home extra preference is the license plate option and
            // the licence is OK; any other value or default hides it.
            String extraSetting = Configuration.getString(context, "pref_home_extra", "nothing");
            if (extraSetting.equals("license plate") && unit.isLicenseOk()) {
                spz.setVisibility(View.VISIBLE);
                spz.setText(unit.getLicensePlate());
            } else {
                spz.setVisibility(View.GONE);
            }
        }
        
        holder.title.setText(unit.getTitle());

        holder.unitId.setValue(unit.getId().toString());
        // The tag carries the group position with a checkbox prefix, so every checkbox in one
        // branch shares the same tag.
        holder.unitId.setTag("checkbox" + groupPosition);
        holder.unitId.setChecked(unit.isSelected());
        // A fresh horizontal layout manager and adapter are set on every bind; with no sensor data
        // the list is hidden and keeps its old adapter.
        if (unit.getSensorData().isEmpty()) {
            holder.sensorData.setVisibility(View.GONE);
        } else {
            holder.sensorData.setVisibility(View.VISIBLE);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            holder.sensorData.setLayoutManager(layoutManager);
            holder.sensorData.setAdapter(new SensorDataAdapterSimple(unit.getSensorData()));
            holder.sensorData.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSensorClick(v, unit);
                    }
                }
            });
        }

        final CheckBox checkBox = holder.unitId;
        // The checkbox's direct parent receives the delegate; it holds one delegate, so each bind
        // replaces the earlier one.
        final View parent = (View)checkBox.getParent();

        parent.post(new Runnable() {

            // Post in the parent's message queue to make sure the parent
            // lays out its children before we call getHitRect()
            @Override
            public void run() {
                final Rect r = new Rect();
                // The widening is in dp, converted to pixels for this screen; e.g. if dpToPx
                // returns 70, a hit rect starting at x = 300 then starts at x = 230.
                final double multWidth = 35;
                checkBox.getHitRect(r);
                // Only the left edge moves, so taps just left of the checkbox toggle it while taps
                // on its other sides fall through to the row.
                r.left -= ScreenUtil.dpToPx(context, multWidth);
                parent.setTouchDelegate(new TouchDelegate(r, checkBox));
            }
        });

        // The long-press handler is attached only for units with an OK licence and permission 1;
        // a recycled row of any other unit loses it.
        if (unit.isLicenseOk() && unit.hasPermission(1)) {
            convertView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Long press toggles the highlight: with quickRtId -1, pressing unit 12 sets
                    // it to 12; pressing unit 12 again resets it to -1; pressing unit 5 moves it
                    // to 5, so at most one row is highlighted.
                    if (unit.getId() == quickRtId) {
                        quickRtId = -1;
                    } else {
                        quickRtId = unit.getId();
                    }
                    if (listener != null) {
                        listener.onQuickRealtimeClick(v, unit);
                    }
                    // The listener is called after quickRtId changes, so it already sees the new
                    // value; the redraw then moves the gray background.
                    UnitItemAdapter.this.notifyDataSetChanged();
                    return true;
                }
            });
        } else {
            // Also turns off long clickability, which setting a long-click listener had turned on
            // for a recycled row.
            convertView.setOnLongClickListener(null);
            convertView.setLongClickable(false);
        }
        // Every bind sets a background, so a recycled row never keeps another unit's highlight.
        if (quickRtId == unit.getId()) {
            convertView.setBackgroundColor(Color.rgb(227, 227, 227));
        } else {
            convertView.setBackgroundColor(Color.WHITE);
        }

        // States 0, 1, 4 and 99 clear the time, the position drawables and the event icon, show a
        // red message in place of the address, and hide the checkbox while keeping its space; any
        // other state shows the live data.
        switch (unit.getLicense()) {
            case 0: { // nepouziva sa
                holder.time.setText("");
                holder.position.setText(Html.fromHtml("<small><font color='red'>" + context.getString(R.string.licence_not_operation) + "</font></small>"));
                holder.position.setCompoundDrawables(null, null, null, null);
                holder.unitId.setVisibility(View.INVISIBLE);
                holder.event.setImageDrawable(null);
                break;
            }
            case 1: { // vypradala
                holder.time.setText("");
                holder.position.setText(Html.fromHtml("<small><font color='red'>" + context.getString(R.string.licence_already_expired) + "</font></small>"));
                holder.position.setCompoundDrawables(null, null, null, null);
                holder.unitId.setVisibility(View.INVISIBLE);
                holder.event.setImageDrawable(null);
                break;
            }
            case 4: {
                holder.time.setText("");
                holder.position.setText(Html.fromHtml("<small><font color='red'>" + context.getString(R.string.licence_frozen) + "</font></small>"));
                holder.position.setCompoundDrawables(null, null, null, null);
                holder.unitId.setVisibility(View.INVISIBLE);
                holder.event.setImageDrawable(null);
                break;
            }
            case 99: {
                holder.time.setText("");
                holder.position.setText(Html.fromHtml("<small><font color='red'>" + context.getString(R.string.unit_status_hidden) + "</font></small>"));
                holder.position.setCompoundDrawables(null, null, null, null);
                holder.unitId.setVisibility(View.INVISIBLE);
                holder.event.setImageDrawable(null);
                break;
            }
            default: {

                if (unit.isTracker()) {
                    // The SOS flag picks the event icon: 1 red, 2 or 3 gray, anything else no
                    // icon.
                    switch (unit.getInfo().sos) {
                        case 1: {
                            holder.event.setImageDrawable(context.getResources()
                                    .getDrawable(R.drawable.event_tracker_sos_red));
                            break;
                        }
                        case 2:
                        case 3: {
                            holder.event.setImageDrawable(context.getResources()
                                    .getDrawable(R.drawable.event_tracker_sos_gray));
                            break;
                        }
                        case 0:
                        default: {
                            holder.event.setImageDrawable(null);
                            break;
                        }
                    }

                    // A battery icon is drawn right of the position text only for a level from 0
                    // to 100; values out of that range, such as -1, drop it.
                    if (unit.getInfo().batteryLevel >= 0 && unit.getInfo().batteryLevel <= 100) {
                        Drawable img = unit.getBatteryImg();
                        holder.position.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
                    } else {
                        holder.position.setCompoundDrawables(null, null, null, null);
                    }
                } else if (unit.hasService()) {
                    // Service state 1 shows green, 2 orange, and 3 or any other value red.
                    switch (unit.getServiceState()) {
                        case 1: {
                            holder.event.setImageDrawable(context.getResources()
                                    .getDrawable(R.drawable.service_oilcan_green1));
                            break;
                        }
                        case 2: {
                            holder.event.setImageDrawable(context.getResources()
                                    .getDrawable(R.drawable.service_oilcan_orange));
                            break;
                        }
                        case 3:
                        default: {
                            holder.event.setImageDrawable(context.getResources()
                                    .getDrawable(R.drawable.service_oilcan_red2));
                        }
                    }
                } else {
                    holder.position.setCompoundDrawables(null, null, null, null);
                    holder.event.setImageDrawable(null);
                }

                // The position uses the not-defined color when no point is defined or the position
                // text is empty, even if a point is flagged.
                if (!unit.getDefPoint() || unit.getPosition().length() <= 0) {
                    holder.position.setTextColor(unit.getSetting().pointNotDefColor);
                } else {
                    holder.position.setTextColor(unit.getSetting().pointDefColor);
                }

                // A time of 0 means no fix yet: the time is cleared and a fixed message replaces
                // the address.
                if (unit.getTime() == 0) {
                    holder.time.setText("");
                    holder.position.setText(R.string.last_location_has_not_been_found_yet);
                } else {

                    // The timestamp is shown in the unit's own time zone with the date-time format
                    // from the settings.
                    holder.time.setText(cz.solledor.nil.util.Formater.time(unit.getTime(),
                            cz.solledor.nil.util.Formater.getFormat(context, Formater.DATE_TIME), unit.getSetting().timezone));
                    if (unit.getPosition().length() > 0) {
                        holder.position.setText(unit.getPosition());
                    } else {
                        holder.position.setText(context
                                .getString(R.string.suppressed_information));
                    }
                }
                // Within live states the checkbox shows only for units with permission 1; the
                // licence states above always hide it.
                if (unit.hasPermission(1)) {
                    holder.unitId.setVisibility(View.VISIBLE);
                } else {
                    holder.unitId.setVisibility(View.INVISIBLE);
                }
            }
        }

        // These run for every licence state, so even a unit with an expired or hidden licence gets
        // its extra text, icon, speed and meters.
        setExtraInfo(unit, holder);
        setIcon(unit, holder);

        // Replaced on each bind so the click reports the unit currently in the row.
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRowClick(v, unit);
                }
            }
        });

        renderMeterList(unit, holder);

        return convertView;
    }


    /**
     * Needs at least five meters and maps the first five by position: ventilation, target
     * temperature and three box temperatures; more are ignored. With four or fewer, e.g. four, the
     * whole wrapper is hidden and the old texts stay behind it.
     */
    public final void renderMeterList(Unit unit, UnitViewHolder holder) {
        if (unit.getMeterList().size() >= 5) {
            holder.meterWrapper.setVisibility(View.VISIBLE);
            holder.ventilation.setText(unit.getMeterList().get(0).getValue());
            holder.targetTemperature.setText(unit.getMeterList().get(1).getValue());
            holder.temperatureBox1.setText(unit.getMeterList().get(2).getValue());
            holder.temperatureBox2.setText(unit.getMeterList().get(3).getValue());
            holder.temperatureBox3.setText(unit.getMeterList().get(4).getValue());
        } else {
            holder.meterWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * nastavenie extra informacie
     *
     * @param unit The unit
     */
    public final void setExtraInfo(Unit unit, UnitViewHolder holder) {
        LastMeter info = unit.getLastMeter();

        // Read on every bind, so changing the preference takes effect on the next redraw without
        // rebuilding the adapter.
        String extra = Configuration.getString(context, "pref_home_extra", "nothing");

        // For trackers exactly one reading is shown, chosen by the preference and only when its
        // text is not empty; e.g. "temperature" with an empty temperature falls through to
        // clearing the text and icon.
        holder.extra.setCompoundDrawablePadding(2);

        if (unit.isTracker()) {
            if (extra.equals("altitude") && info.altitude.length() > 0) {
                holder.extra.setText(info.altitude);
                holder.extra.setCompoundDrawablesWithIntrinsicBounds(context.getResources()
                        .getDrawable(R.drawable.ic_altitude), null, null, null);
            } else if (extra.equals("temperature") && info.temperature.length() > 0) {
                holder.extra.setText(info.temperature);
                holder.extra.setCompoundDrawablesWithIntrinsicBounds(context.getResources()
                        .getDrawable(R.drawable.ic_temperature), null, null, null);
            } else if (extra.equals("temperaturePt100") && info.temperaturePt100.length() > 0) {
                holder.extra.setText(info.temperaturePt100);
                holder.extra.setCompoundDrawablesWithIntrinsicBounds(context.getResources()
                        .getDrawable(R.drawable.ic_pt100), null, null, null);
            } else if (extra.equals("pressure") && info.pressure.length() > 0) {
                holder.extra.setText(info.pressure);
                holder.extra.setCompoundDrawablesWithIntrinsicBounds(context.getResources()
                        .getDrawable(R.drawable.ic_realtime_pressure), null, null, null);
            } else if (extra.equals("light") && info.light.length() > 0) {
                holder.extra.setText(info.light);
                holder.extra.setCompoundDrawablesWithIntrinsicBounds(context.getResources()
                        .getDrawable(R.drawable.ic_light), null, null, null);
            } else if (extra.equals("humidity") && info.humidity.length() > 0) {
                holder.extra.setText(info.humidity);
                holder.extra.setCompoundDrawablesWithIntrinsicBounds(context.getResources()
                        .getDrawable(R.drawable.ic_humidity), null, null, null);
            } else if (extra.equals("calories")){
                holder.extra.setText("2.690 CAL");
                holder.extra.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else {
                holder.extra.setText("");
                holder.extra.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        } else {
            //set the extra setting value
            String distanceSetting = Configuration.getString(context, "pref_home_extra_distance", "total");

            // A null or zero distance leaves the text empty. With motoHours set, the value gets
            // the hours label; otherwise the unit's distance measure is appended, e.g. a value
            // printing as 1250 with measure km gives "1250 km".
            if (distanceSetting.equals("total") && info.totalDistance != null && info.totalDistance > 0) {

                //moto hours
                if (unit.getSetting().motoHours) {
                    String motoValue = unit.getLastMeter().totalDistance.toString() + " " + context.getString(R.string.distace_hour);
                    holder.extra.setText(motoValue);
                } else {
                    String motoValue = unit.getLastMeter().totalDistance.toString() + " " + unit.getMeasuringUnit().distance;
                    holder.extra.setText(motoValue);
                }

            } else if (distanceSetting.equals("month") && info.monthDistance != null && info.monthDistance > 0) {

                if (unit.getSetting().motoHours) {
                    String monthValue = unit.getLastMeter().monthDistance.toString() + " " + context.getString(R.string.distace_hour);
                    holder.extra.setText(monthValue);
                } else {
                    String monthValue = unit.getLastMeter().monthDistance.toString() + " " + unit.getMeasuringUnit().distance;
                    holder.extra.setText(monthValue);
                }
            } else {
                holder.extra.setText("");
            }
            // Non-tracker rows never show an icon beside this text, so one left by a recycled
            // tracker row is removed.
            holder.extra.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    /**
     * nastavenie ikony jednotky
     *
     * @param unit The unit
     */
    public final void setIcon(Unit unit, UnitViewHolder holder) {
        // States 1 and 2 are car icons, 101 to 104 and 108 tracker moving or stopped icons, each
        // with speed shown. States 105, 107, 109, 110 and 111 show a status icon with speed
        // hidden; any other state hides both.
        switch (unit.getState()) {
            case 1: {
                holder.icon.setImageDrawable(inflater.getContext().getResources()
                        .getDrawable(R.drawable.unit_car_stopped));
                holder.icon.setVisibility(View.VISIBLE);
                holder.speed.setVisibility(View.VISIBLE);
                break;
            }
            case 2: {
                holder.icon.setImageDrawable(inflater.getContext().getResources()
                        .getDrawable(R.drawable.unit_car_moves));
                holder.icon.setVisibility(View.VISIBLE);
                holder.speed.setVisibility(View.VISIBLE);
                break;
            }
            case 101:
            case 102:
            case 108: {
                holder.icon.setImageDrawable(inflater.getContext().getResources()
                        .getDrawable(R.drawable.unit_tracker_moves));
                holder.icon.setVisibility(View.VISIBLE);
                holder.speed.setVisibility(View.VISIBLE);
                break;
            }
            case 103:
            case 104: {
                holder.icon.setImageDrawable(inflater.getContext().getResources()
                        .getDrawable(R.drawable.unit_tracker_stopped));
                holder.icon.setVisibility(View.VISIBLE);
                holder.speed.setVisibility(View.VISIBLE);
                break;
            }
            case 111: {
                holder.icon.setImageDrawable(inflater.getContext().getResources()
                        .getDrawable(R.drawable.tracker_status_flying_on));
                holder.icon.setVisibility(View.VISIBLE);
                holder.speed.setVisibility(View.INVISIBLE);
                break;
            }
            case 110: {
                holder.icon.setImageDrawable(inflater.getContext().getResources()
                        .getDrawable(R.drawable.tracker_status_flying_off));
                holder.icon.setVisibility(View.VISIBLE);
                holder.speed.setVisibility(View.INVISIBLE);
                break;
            }
            case 105: {
                holder.icon.setImageDrawable(inflater.getContext().getResources()
                        .getDrawable(R.drawable.tracker_status_power_off));
                holder.icon.setVisibility(View.VISIBLE);
                holder.speed.setVisibility(View.INVISIBLE);
                break;
            }
            case 109: {
                holder.icon.setImageDrawable(inflater.getContext().getResources()
                        .getDrawable(R.drawable.tracker_status_power_off_maybe));
                holder.icon.setVisibility(View.VISIBLE);
                holder.speed.setVisibility(View.INVISIBLE);
                break;
            }
            case 107: {
                holder.icon.setImageDrawable(inflater.getContext().getResources()
                        .getDrawable(R.drawable.tracker_status_sleep));
                holder.icon.setVisibility(View.VISIBLE);
                holder.speed.setVisibility(View.INVISIBLE);
                break;
            }
            default: {
                holder.icon.setVisibility(View.INVISIBLE);
                holder.speed.setVisibility(View.INVISIBLE);
                break;
            }
        }

        // Speed text is written only when the speed is 0 or more, followed directly by the speed
        // unit with no space; -1 clears it, so a recycled row keeps no other unit's speed.
        if (unit.getSpeed() > -1) {
            // For example speed 45 with speed unit km/h prints as "45km/h"; the text is also
            // written when the speed view is hidden, so it is correct once a later state shows it.
            String speedText = unit.getSpeed().toString() + unit.getMeasuringUnit().speed;
            holder.speed.setText(speedText);
        } else {
            holder.speed.setText("");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Filterable#getFilter()
     */
    @Override
    public Filter getFilter() {
        // Created once and reused, so every filter call goes through the same instance.
        if (filter == null) {
            filter = new ArrayFilter();
        }
        return filter;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Counts the units grouped into the branch by setUnitsToGroup, which reflect the current
        // filter.
        return visibleBranchList.get(groupPosition).getUnitList().size();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are only positions and hasStableIds is false, so the list does not track rows across
        // data changes.
        return childPosition;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return visibleBranchList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return visibleBranchList.size();
    }

    /**
     * Expands every visible group only when the fragment asks for it and a group row has already
     * captured the list view; called after each filter result.
     */
    public void expandAll() {
        if (fragment.isExpandAllItem()) {
            ExpandableListView parent = (ExpandableListView) vGroup;
            if (parent != null) {
                for (int i = 0, count = getGroupCount(); i < count; i++) {
                    parent.expandGroup(i);
                }
            }
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return visibleBranchList.get(groupPosition).getUnitList().get(childPosition);
    }

    public final void setUnitsToGroup() {
        // Only the visible list is cleared; units already added to branches stay, which is why
        // publishResults empties each branch first.
        this.visibleBranchList.clear();
        boolean found;

        // Units are matched against branches in branchList order; a unit whose branch id matches
        // no branch is not shown in any group.
        unitOuter: for (Unit unit : showUnitList) {

            int branchId = unit.getBranchId();

            for (Branch branch: branchList) {

                if (branchId == branch.getId()) {

                    // The unit joins the branch; the branch is then listed as visible unless it
                    // already is.
                    branch.addUnit(unit);

                    found = false;
                    for (Branch visibleBranch : visibleBranchList) {
                        // Once a matching id is seen, found stays true for the rest of the loop,
                        // so it ends true exactly when some visible branch has this id.
                        if (found || visibleBranch.getId().equals(branch.getId())) {
                            found = true;
                        } else {
                            continue;
                        }
                    }

                    if (!found) {
                        // Groups keep first-seen order: units with branch ids 7, 3, 7 give groups
                        // 7 then 3, whatever order branchList has.
                        visibleBranchList.add(branch);
                    }

                    // Stops at the first matching branch, so a unit joins one branch even if two
                    // share its id.
                    continue unitOuter;
                }
            }
        }
    }

    public void setListener(UnitAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the highlighted row without redrawing; the next bind shows it.
     */
    public void setQuickRtId(int quickRtId) {
        this.quickRtId = quickRtId;
    }

    /**
     * Filtering runs off the main thread through Filter, then publishResults applies the result on
     * the main thread.
     */
    public class ArrayFilter extends Filter {
        private ArrayFilter() {
        }

        @SuppressWarnings("unchecked")
        @Override
        public Filter.FilterResults performFiltering(CharSequence query) {

            Filter.FilterResults results = new Filter.FilterResults();

            final CopyOnWriteArrayList<Unit> list = new CopyOnWriteArrayList<Unit>();
            boolean found;

            // A null or empty query matches everything and returns the full list itself, not a
            // copy.
            if (query != null && query.toString().length() > 0) {

                // Both sides are lowercased and passed through StringUtil.normalize before a
                // substring test; e.g. "Van" matches a unit whose toString is "Delivery VAN 3".
                String filterValue = StringUtil.normalize(query.toString().toLowerCase());

                // Searches the full list every time, so narrowing a query does not depend on the
                // last result.
                for (Unit unit : unitList) {
                    found = StringUtil.normalize(unit.toString().toLowerCase()).contains(filterValue);

                    if (found) {
                        list.add(unit);
                    }
                }

                results.values = list;
                results.count = list.size();
            } else {
                // Holds the list's monitor while taking the list and its size, so both come from
                // the same call.
                synchronized (unitList) {
                    results.values = unitList;
                    results.count = unitList.size();
                }
            }
            return results;
        }

        @Override
        public void publishResults(CharSequence query, Filter.FilterResults filterResults) {
            // Order matters: take the new shown list, empty every branch, regroup, redraw, then
            // expand, since expanding reads the new group count.
            showUnitList = (CopyOnWriteArrayList<Unit>) filterResults.values;

            for (Branch branch : branchList) {
                branch.clearUnitList();
            }

            setUnitsToGroup();
            notifyDataSetChanged();
            expandAll();
        }
    }

    /**
     * The unit adapter listener
     */
    public static interface UnitAdapterListener {
        /**
         * The listener for row click
         * @param view The view
         * @param unit The unit
         */
        void onRowClick(final View view, final Unit unit);

        /**
         * The listener for the check box click
         * @param view The View
         * @param unit The Unit
         */
        void onUnitClick(final View view, final Unit unit);

        /**
         * Quick realtime listener
         * @param view The view
         * @param unit Unit
         */
        void onQuickRealtimeClick(final View view, final Unit unit);

        /**
         * Called when the sensor list is clicked; rows attach it only when the unit has sensor
         * data.
         */
        void onSensorClick(final View view, final Unit unit);
    }
}
