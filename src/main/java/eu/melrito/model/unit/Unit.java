/*
 * Holds one unit's data from the server and loads its dated lists. Construction with an id and
 * branch id creates the holder objects and lists. setStaticValues and setDynamicValues then fill
 * them in place from JSON arrays that the code reads by position. The object can also be rebuilt
 * from a Parcel in a fixed field order. The load methods build POST parameters from the id and a
 * time range and send them through the given TripFragment. They wrap any non-null JSON answer in a
 * DayList. The search text is cached and rebuilt after the title or the dynamic values change.
 */
package eu.melrito.model.unit;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import cz.solledor.nil.exception.ServerErrorException;

import eu.melrito.fragments.TripFragment;
import eu.melrito.model.Searchable;
import eu.melrito.model.record.DayList;
import eu.melrito.util.Battery;
import eu.melrito.util.RequestData;
import eu.shared.Util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Unit implements Comparable<Unit>, Parcelable, Permission, Searchable{

    public Integer id;
    public Integer branchId;
    public Integer license;
    public Integer type;
    public String title;
    public Integer state;
    public Integer startLicense;
    public Integer time;
    public String position;
    public Boolean defPoint;
    public Integer speed;
    public String licensePlate;
    /**
     * Created once by the two-argument constructor; setLastMeter writes into this object and never
     * creates it, so it must be non-null before setDynamicValues runs.
     */
    public LastMeter lastMeter;
    public List<RoutePlan> routePlanList;
    public List<Meter> meterList;
    public Option option;
    public Info info;
    public MeasuringUnit measuringUnit;
    public int service;
    public int permission;
    public Setting setting;
    public Boolean isSelected = false;
    public ArrayList<SensorData> sensorData;
    /**
     * Cache for getNormalizedText, where null means it must be rebuilt. setTitle and
     * setDynamicValues clear it because toString includes the title and the position.
     */
    public String normalizedText;

    /**
     * Pro Parcelable
     */
    public Unit(Parcel in) {
        // The read order must match writeToParcel field by field. For example, type is written
        // before license, so reading them the other way round would swap the two values.
        // normalizedText is not carried and is rebuilt on first use.
        this.id = in.readInt();
        this.branchId = in.readInt();
        this.type = in.readInt();
        this.license = in.readInt();
        this.title = in.readString();
        this.state = in.readInt();
        this.startLicense = in.readInt();
        this.licensePlate = in.readString();
        this.time = in.readInt();
        this.position = in.readString();
        // Booleans travel as ints: 1 becomes true and any other value becomes false.
        this.defPoint = in.readInt() == 1;
        this.speed = in.readInt();
        this.lastMeter = in.readParcelable(LastMeter.class.getClassLoader());
        this.setting = in.readParcelable(Setting.class.getClassLoader());
        this.option = in.readParcelable(Option.class.getClassLoader());
        this.info = in.readParcelable(Info.class.getClassLoader());
        this.measuringUnit = in.readParcelable(MeasuringUnit.class.getClassLoader());
        this.permission = in.readInt();
        this.service = in.readInt();
        this.isSelected = in.readInt() == 1;
        this.routePlanList = in.createTypedArrayList(RoutePlan.CREATOR);
        this.meterList = in.createTypedArrayList(Meter.CREATOR);
        this.sensorData = in.createTypedArrayList(SensorData.CREATOR);
    }

    /**
     * Only the holders and lists that the parse methods fill in place are created here. option
     * stays null, and the static and dynamic values stay null until setStaticValues and
     * setDynamicValues run.
     */
    public Unit(Integer id, Integer branchId) {
        this.id = id;
        this.branchId = branchId;
        this.setting = new Setting();
        this.lastMeter = new LastMeter();
        this.info = new Info();
        this.measuringUnit = new MeasuringUnit();
        this.routePlanList = new ArrayList<>();
        this.meterList = new ArrayList<>();
        this.sensorData = new ArrayList<>();
    }

    /**
     * Reads positions 0 to 4 of the static array. A missing or wrongly typed element throws
     * JSONException, and fields already set before it stay changed.
     */
    public void setStaticValues(JSONArray jStatic) throws JSONException {
        this.type = jStatic.getInt(0);
        this.license = jStatic.getInt(1);
        this.title = jStatic.getString(2);
        this.startLicense = jStatic.getInt(3);
        this.licensePlate = jStatic.getString(4);
    }

    /**
     * Reads positions 0 to 4 directly, 5 to 12 through setLastMeter, 13 as service, 20 as route
     * plans and, when present, 21 as meters; positions 14 to 19 are not read here. An array too
     * short for index 20 throws after the earlier fields were already overwritten.
     */
    public void setDynamicValues(JSONArray jDynamic) throws JSONException {
        this.state = jDynamic.getInt(0);
        this.time = jDynamic.getInt(1);
        this.position = jDynamic.getString(2);
        this.defPoint = jDynamic.getInt(3) == 1;
        this.speed = jDynamic.getInt(4);
        this.normalizedText = null;
        setLastMeter(jDynamic);
        this.service = jDynamic.getInt(13);
        parseRoutePlanList(jDynamic.getJSONArray(20));
        // With exactly 21 elements the meter list is left as it was, not emptied.
        if (jDynamic.length() >= 22){
            parseMeterList(jDynamic.getJSONArray(21));
        }
    }

    public final void setLastMeter(JSONArray jDynamic) throws JSONException {
        this.lastMeter.altitude = jDynamic.getString(5);
        this.lastMeter.temperature = jDynamic.getString(6);
        this.lastMeter.temperaturePt100 = jDynamic.getString(7);
        this.lastMeter.pressure = jDynamic.getString(8);
        this.lastMeter.light = jDynamic.getString(9);
        this.lastMeter.humidity = jDynamic.getString(10);
        this.lastMeter.totalDistance = jDynamic.getInt(11);
        this.lastMeter.monthDistance = jDynamic.getInt(12);
    }

    /**
     * Clears the list first, then appends one RoutePlan per [int, string] entry. If an entry is
     * malformed, the thrown JSONException leaves only the entries before it in the list.
     * parseMeterList works the same way for Meter.
     */
    public final void parseRoutePlanList(JSONArray jRoutePlanList) throws JSONException {
        routePlanList.clear();
        for (int i = 0; i < jRoutePlanList.length(); i++) {
            JSONArray route = jRoutePlanList.getJSONArray(i);
            routePlanList.add(new RoutePlan(route.getInt(0), route.getString(1)));
        }
    }
    
    public final void parseMeterList(JSONArray jmeterList) throws JSONException {
        meterList.clear();
        for (int i = 0; i < jmeterList.length(); i++) {
            JSONArray meter = jmeterList.getJSONArray(i);
            meterList.add(new Meter(meter.getInt(0), meter.getString(1)));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each Integer field is unboxed by writeInt, so static and dynamic values must have been
        // set first. A unit built only with the two-argument constructor has null type, license
        // and others.
        dest.writeInt(this.id);
        dest.writeInt(this.branchId);
        dest.writeInt(this.type);
        dest.writeInt(this.license);
        dest.writeString(this.title);
        dest.writeInt(this.state);
        dest.writeInt(this.startLicense);
        dest.writeString(this.licensePlate);
        dest.writeInt(this.time);
        dest.writeString(this.position);
        dest.writeInt(this.defPoint ? 1 : 0);
        dest.writeInt(this.speed);
        dest.writeParcelable(this.lastMeter, flags);
        dest.writeParcelable(this.setting, flags);
        dest.writeParcelable(this.option, flags);
        dest.writeParcelable(this.info, flags);
        dest.writeParcelable(this.measuringUnit, flags);
        dest.writeInt(this.permission);
        dest.writeInt(this.service);
        dest.writeInt(this.isSelected ? 1 : 0);
        // Typed lists are read back with the matching CREATOR, so RoutePlan, Meter and SensorData
        // must stay in this order.
        dest.writeTypedList(this.routePlanList);
        dest.writeTypedList(this.meterList);
        dest.writeTypedList(this.sensorData);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Unit> CREATOR = new Parcelable.Creator<Unit>() {
        @Override
        public Unit createFromParcel(Parcel source) {
            return new Unit(source);
        }

        @Override
        public Unit[] newArray(int size) {
            return new Unit[size];
        }
    };

    public Integer getId() {
        return id;
    }
    
    public Integer getBranchId() {
        return branchId;
    }

    public void setLicense(Integer license) {
        this.license = license;
    }

    public Integer getLicense() {
        return license;
    }

    public void setTitle(String title) {
        this.title = title;
        this.normalizedText = null;
    }

    public String getTitle() {
        return title;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Integer getState() {
        return state;
    }

    public Integer getStartLicense() {
        return startLicense;
    }

    public Integer getTime() {
        return time;
    }

    public String getPosition() {
        return position;
    }

    public Boolean getDefPoint() {
        return defPoint;
    }

    public Integer getSpeed() {
        return speed;
    }

    public String getLicensePlate() {
        return licensePlate;
    }
    
    public void setLicensePlate(String licensePlate){
        this.licensePlate = licensePlate;
    }

    public LastMeter getLastMeter() {
        return lastMeter;
    }

    public List<Meter> getMeterList() {
        return meterList;
    }

    public void setOption(Option option) {
        this.option = option;
    }

    public Option getOption() {
        return option;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public Info getInfo() {
        return info;
    }

    public void setMeasuringUnit(MeasuringUnit measuringUnit) {
        this.measuringUnit = measuringUnit;
    }

    public MeasuringUnit getMeasuringUnit() {
        return measuringUnit;
    }

    public boolean hasService() {
        // Any non-zero service code counts as having service; getServiceState returns the raw
        // code.
        return service != 0;
    }

    public int getServiceState() {
        return service;
    }

    public List<RoutePlan> getRoutePlanList() {
        return routePlanList;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    public Boolean isTracker() {
        // The result selects the data mode passed to DayList.setData in both loadTripList
        // overloads: 2 for these type codes, otherwise 1.
        return type == 4 || type == 7 || type == 9;
    }

    public boolean isMoving() {
        return state == 2 || state == 102 || state == 101 || state == 108;
    }

    public Drawable getBatteryImg() {
        // Reads batteryLevel from the current Info, which setInfo may replace.
        return Battery.getBattery(getInfo().batteryLevel);
    }

    /**
     * Sends id, from and to to the car trip list endpoint.
     */
    public DayList loadTripList(long from, long to, TripFragment myFragment) throws IOException, JSONException, ServerErrorException {
        DayList dayList = new DayList(to);
        List<NameValuePair> nameValuePairs = getPostValuePair(from, to);
        JSONArray tripList = myFragment.executeRequest(RequestData.prepareUrl("/cnt/mobile/carTripList", "https://"), nameValuePairs);
        // A null response is not an error here: the caller gets an empty DayList built with only
        // the end time. The other load methods behave the same way.
        if (tripList != null){
            dayList.setData(tripList, isTracker() ? 2 : 1, myFragment);
        }
        return dayList;
    }
    
    /**
     * Like the three-argument overload, but it calls the tracker trip list endpoint and adds the
     * allDays flag as "g".
     */
    public DayList loadTripList(long from, long to, boolean allDays, TripFragment myFragment) throws IOException, JSONException, ServerErrorException {
        DayList dayList = new DayList(to);
        List<NameValuePair> nameValuePairs = getPostValuePair(from, to, allDays);
        JSONArray tripList = myFragment.executeRequest(RequestData.prepareUrl("/cnt/mobile/trackerTripList", "https://"), nameValuePairs);
        if (tripList != null){
            dayList.setData(tripList, isTracker() ? 2 : 1, myFragment);
        }
        return dayList;
    }

    public DayList loadNoticeList(long from, long to, TripFragment myFragment) throws IOException, JSONException, ServerErrorException {
        DayList dayList = new DayList(to);
        List<NameValuePair> nameValuePairs = getPostValuePair(from, to);
        JSONArray noticeList = myFragment.executeRequest(RequestData.prepareUrl("/cnt/mobile/noticeList", "https://"), nameValuePairs);
        if (noticeList != null){
            // Notice lists always use data mode 6, whatever the unit type.
            dayList.setData(noticeList, 6, myFragment);
        }

        return dayList;
    }
    
    public DayList loadInputList(long from, long to, int type, TripFragment myFragment) throws IOException, JSONException, ServerErrorException {
        DayList dayList = new DayList(to);
        List<NameValuePair> nameValuePairs = getPostValuePair(from, to);
        // Appending works because getPostValuePair returns a new mutable list on each call. The
        // input type goes in as "h", and the result is parsed with mode 7.
        nameValuePairs.add(new BasicNameValuePair("h", String.valueOf(type)));
        JSONArray inputList = myFragment.executeRequest(RequestData.prepareUrl("/cnt/mobile/inputList", "https://"), nameValuePairs);
        if (inputList != null){
            dayList.setData(inputList, 7, myFragment);
        }
        return dayList;
    }
    
    /**
     * For example, id 15, from 1000 and to 2000 give d=15, e=1000, k=2000, in that order.
     */
    public final List<NameValuePair> getPostValuePair(long from, long to){
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("d", this.id.toString()));
        nameValuePairs.add(new BasicNameValuePair("e", String.valueOf(from)));
        nameValuePairs.add(new BasicNameValuePair("k", String.valueOf(to)));
        
        return nameValuePairs;
    }
    
    public final List<NameValuePair> getPostValuePair(long from, long to, boolean allDays){
        List<NameValuePair> nameValuePairs = getPostValuePair(from, to);
        // allDays true adds g=1 after the three base pairs, and false adds g=0.
        nameValuePairs.add(new BasicNameValuePair("g", allDays ? "1" : "0"));
        
        return nameValuePairs;
    }

    @Override
    public int compareTo(Unit another) {
        // Sorts by title with String.compareTo, so the order is case-sensitive: "Van" sorts before
        // "car".
        return this.title.compareTo(another.getTitle());
    }

    public void setSetting(Setting setting) {
        this.setting = setting;
    }

    public Setting getSetting() {
        return setting;
    }

    public void setSelected(Boolean selected) {
        isSelected = selected;
    }

    public Boolean isSelected() {
        return isSelected;
    }

    public ArrayList<SensorData> getSensorData() {
        return sensorData;
    }

    public void setSensorData(ArrayList<SensorData> sensorData) {
        this.sensorData = sensorData;
    }

    @Override
    public String toString() {
        // For title "Van", id 15, plate "AB1" and position "Main", this gives "Van ( 15 ) - AB1
        // Main". This text feeds both getText and the search cache.
        return title + " ( "+id+" ) - "+licensePlate+" "+position;
    }

    public boolean hasPermission(int permission) {
        // Bitwise test that is true when any bit of the argument is also set in the stored mask.
        // With a stored mask of 6, asking for 2 gives true and asking for 1 gives false.
        return (permission & this.permission) > 0;
    }

    public boolean isLicenseOk() {
        // Only license codes 2 and 3 are accepted.
        return getLicense() == 2 || getLicense() == 3;
    }

    @Override
    public String getText() {
        return toString();
    }

    @Override
    public String getNormalizedText() {
        // Built lazily from toString, normalized by StringUtil and lowercased, then reused until
        // setTitle or setDynamicValues clears it.
        if (normalizedText == null){
            normalizedText = StringUtil.normalize(toString()).toLowerCase();
        }
        return normalizedText;
    }
}
