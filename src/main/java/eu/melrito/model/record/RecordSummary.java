/*
 * Accumulates trip length, duration, fuel costs and consumption per journey-type key and renders
 * them as one summary row. Day records are folded in through add(DayRecord) and whole summaries
 * are merged through add(RecordSummary). Both paths go through the four addX methods, which sum
 * into sorted maps. getView then reads each per-type map and its total, colouring every per-type
 * figure with its journey type's background colour from the current group. The maps and the total
 * flag are also written to and restored from a Parcel in a fixed order.
 */
package eu.melrito.model.record;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cz.solledor.nil.util.Formater;

import eu.melrito.manager.JourneyTypeManager;
import eu.melrito.model.Group;
import eu.melrito.model.unit.Unit;
import eu.melrito.util.AppState;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Map;
import java.util.TreeMap;

import seven.solution.R;

/**
 * Souhrn jizd (delka, trvani, naklady, spotreba) rozdeleny podle typu cesty
 * @see RecordAdapter
 */
public class RecordSummary implements RecordAdapter, Parcelable {

    /**
     * Delka celkova
     */
    public TreeMap<Integer, Double> length = new TreeMap<>();
    
    /**
     * Trvani celkovy
     */
    public TreeMap<Integer, Integer> duration = new TreeMap<>();

    /**
     * Naklady
     */
    public TreeMap<Integer, Double> fuelCosts = new TreeMap<>();

    /**
     * Spotreba
     */
    public TreeMap<Integer, Double> consumption = new TreeMap<>();

    /**
     * Zda se jedna o celkovy soucet
     */
    public Boolean total;

    /**
     * The flag chooses which layout getView inflates; the maps start empty, so a new summary
     * reports zero for every total.
     */
    public RecordSummary(Boolean isTotal) {
        total = isTotal;
    }

    /**
     * Pridani jednoho RecordData
     *
     * @param day zaznam dne
     */
    public void add(DayRecord day) {
        // Only day types 1, 8 and 9 are cast to RecordCarTrip and counted; any other type leaves
        // the summary unchanged.
        switch (day.getType()) {
            case 1:
            case 8:
            case 9:
                RecordCarTrip trip = (RecordCarTrip) day.getObject();
                // A null trip object is skipped, leaving all four maps as they were.
                if(trip != null){
                    // Each figure is keyed by the trip's own type, so two trips of type 2 with
                    // lengths 10.0 and 5.5 leave length holding {2=15.5}.
                    addLength(trip.getType(), trip.getLength());
                    addDuration(trip.getType(), trip.getDuration());
                    addFuelCosts(trip.getType(), trip.getFuelCosts());
                    addConsumption(trip.getType(), trip.getConsumption());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pridani souctu jine Jizdy, hlavne rady hodnot pro kazdy typ
     *
     * @param item jiny soucet jizdy
     */
    public void add(RecordSummary item) {
        // A null summary is ignored; otherwise each per-type entry of item is added to the entry
        // with the same key here, and keys present only in item are created.
        if(item != null){
            // The getters return item's own maps, which are only read here, so item is left
            // unchanged.
            for (Map.Entry<Integer, Double> entry : item.getLengthList().entrySet()) {
                addLength(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<Integer, Integer> entry : item.getDurationList().entrySet()) {
                addDuration(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<Integer, Double> entry : item.getConsumptionList().entrySet()) {
                addConsumption(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<Integer, Double> entry : item.getFuelCostsList().entrySet()) {
                addFuelCosts(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Prida hodnotu do souctu
     *
     * @param key  typ cesty
     * @param value delka cesty
     */
    public final void addLength(Integer key, Double value) {
        // For an existing key the stored sum is added to the new value before it is written back,
        // e.g. stored 4.2 plus 1.3 stores 5.5; a new key simply stores value.
        if (length.containsKey(key)) {
            value += length.get(key);
            length.remove(key);
        }
        length.put(key, value);
    }

    /**
     * Prida hodnotu do souctu
     *
     * @param key  typ cesty
     * @param value trvani cesty
     */
    public final void addDuration(Integer key, Integer value) {
        // Same summing rule as addLength with integer addition: stored 600 plus 300 stores 900.
        if (duration.containsKey(key)) {
            value += duration.get(key);
            duration.remove(key);
        }
        duration.put(key, value);
    }

    /**
     * Vrati pole souctu delek serazeno podle types
     *
     * @return pole Double
     */
    public TreeMap<Integer, Double> getLengthList() {
        // Returns the map itself rather than a copy, so edits by the caller change this summary.
        return length;
    }

    /**
     * Vrati pole souctu trvani serazeno podle types
     *
     * @return pole Integer
     */
    public TreeMap<Integer, Integer> getDurationList() {
        return duration;
    }
    
    /**
     * Pridaný soucet spotrebovaneho paliva
     *
     * @param key  typ cesty
     * @param value spotrebovane palivo
     */
    public final void addConsumption(Integer key, double value) {
        // value is a primitive double, so it is boxed when stored; the stored sum is added the
        // same way as in addLength.
        if (consumption.containsKey(key)) {
            value += consumption.get(key);
            consumption.remove(key);
        }
        consumption.put(key, value);
    }

    /**
     * Vrati pole souctu spotrebovaneho paliva serazeno podle types
     *
     * @return pole Double
     */
    public TreeMap<Integer, Double> getConsumptionList() {
        return consumption;
    }

    /**
     * Pridaný soucet nákladu
     *
     * @param key  typ cesty
     * @param value naklady
     */
    public final void addFuelCosts(Integer key, double value) {
        // Same per-key summing as addConsumption, applied to the costs map.
        if (fuelCosts.containsKey(key)) {
            value += fuelCosts.get(key);
            fuelCosts.remove(key);
        }
        fuelCosts.put(key, value);
    }

    /**
     * Vrati pole nakladů serazeno podle types
     *
     * @return pole Double
     */
    public TreeMap<Integer, Double> getFuelCostsList() {
        return fuelCosts;
    }

    /**
     * Vrati dobu trvani vsech jizd
     *
     * @return trvani v sekundach
     */
    public Integer getDuration() {
        // Sums every type's duration; an empty map returns 0.
        Integer duration = 0;
        if (this.duration.size() > 0) {
            for (Map.Entry<Integer, Integer> entry : this.duration.entrySet()) {
                duration = duration + entry.getValue();
            }
        }
        return duration;
    }

    /**
     * Vrati celkovou delku vsech jizd
     *
     * @return delka
     */
    public Double getLength() {
        Double length = 0.0;
        if (this.length.size() > 0) {
            for (Map.Entry<Integer, Double> entry : this.length.entrySet()) {
                length = length + entry.getValue();
            }
        }
        // The sum is rounded to one decimal: 12.345 gives Math.round(123.45) = 123, divided by 10
        // gives 12.3. Per-type values stay unrounded in the map.
        return (double) Math.round(length*10)/10;
    }

    /**
     * Vrati celkovou spotrebu paliva vsech jizd
     *
     * @return spotreba
     */
    public Double getConsumption() {
        // Plain sum over all types without rounding; formatConsumption applies the two-decimal
        // display format.
        Double value = 0.0;
        if (this.consumption.size() > 0) {
            for (Map.Entry<Integer, Double> entry : this.consumption.entrySet()) {
                value = value + entry.getValue();
            }
        }
        return value;
    }

    /**
     * Vrati celkove naklady vsech jizd
     *
     * @return naklady
     */
    public Double getFuelCosts() {
        // Plain sum over all types without rounding; an empty map returns 0.0.
        Double value = 0.0;
        if (this.fuelCosts.size() > 0) {
            for (Map.Entry<Integer, Double> entry : this.fuelCosts.entrySet()) {
                value = value + entry.getValue();
            }
        }
        return value;
    }

    /**
     * Prevede RGB barvu na HEX barvu
     *
     * @param color RGB barva
     * @return hex barva
     */
    public final String colorToHex(Integer color){
        // Builds six upper-case hex digits, two per channel and no alpha, for use inside an HTML
        // font colour attribute.
        String hex = "", tmp;
        Integer t;

        t = Color.red(color);
        tmp = Integer.toHexString(t);
        // Pads single-digit channels so each takes two digits: red 10 gives "a", padded to "0a",
        // so rgb(10, 200, 255) yields "0AC8FF".
        if (tmp.length() < 2) tmp = "0" + tmp;
        hex += tmp;

        t = Color.green(color);
        tmp = Integer.toHexString(t);
        if (tmp.length() < 2) tmp = "0" + tmp;
        hex += tmp;

        t = Color.blue(color);
        tmp = Integer.toHexString(t);
        if (tmp.length() < 2) tmp = "0" + tmp;
        hex += tmp;

        return hex.toUpperCase();
    }

    /**
     * A fresh layout is inflated on every call; the passed view v is not reused.
     */
    public View getView(Context context, Unit unit, View v) {

        LayoutInflater li = LayoutInflater.from(context);
        View view;
        if (total){
            view = li.inflate(R.layout.component_trip_item_total_summary, null);
        }else{
            view = li.inflate(R.layout.component_trip_item_summary, null);
        }

        // The current group supplies the journey-type colours and the currency symbol used by the
        // format methods.
        Group actualGroup = AppState.getActualGroup();

        view.destroyDrawingCache();
        // The black background sets off the white font colour used for totals, brackets and
        // separators.
        view.setBackgroundColor(Color.BLACK);
        view.setDrawingCacheBackgroundColor(Color.BLACK);

        TextView tripsLength = view.findViewById(R.id.summary_length);

        TextView tripsFuelCosts = view.findViewById(R.id.summary_fuel_costs);

        TextView consumption = view.findViewById(R.id.summary_consumption);

        TextView tripsDuration = view.findViewById(R.id.summary_duration);

        // Each format method appends to its TextView instead of replacing the text.
        formatLength(unit,tripsLength,actualGroup);

        formatFuelCosts(unit,tripsFuelCosts,actualGroup);

        formatConsumption(unit,consumption,actualGroup);

        formatDuration(tripsDuration,actualGroup);

        return view;
    }

    /**
     * Produces text like "12.3 (5.25 / 7.05) km": the rounded total in white, then each type's
     * value in its own colour, separated by slashes.
     */
    public final void formatLength(Unit unit, TextView textView, Group actualGroup){
        String unitDistance = unit.getMeasuringUnit().distance;

        JourneyTypeManager journeyTypeManager = actualGroup.getJourneyTypeManager();

        Double total = getLength();
        textView.append(Html.fromHtml("<font color='#ffffff'>" + total.toString() + "</font>"));
        // When the total rounds to zero, only the total is shown, without the bracketed breakdown
        // or unit.
        if(total > 0){
            textView.append(Html.fromHtml("<font color='#ffffff'>&nbsp;(</font>"));
            int i = 0;
            for (Map.Entry<Integer, Double> entry : this.length.entrySet()) {
                // i counts printed entries so the separator goes only between values, never before
                // the first.
                if(i != 0){
                    textView.append(Html.fromHtml("<font color='#ffffff'> / </font>"));
                }

                // The journey type is looked up by the map key, so every key in the map must be
                // known to the group's JourneyTypeManager.
                Integer pointsTypeColor = journeyTypeManager.getJourneyType(entry.getKey()).getBackgroundColor();
                Double value = entry.getValue();
                // Per-type values use two decimals while the total uses one, e.g. 3.456 shows as
                // 3.46, so the shown parts need not add up exactly to the shown total.
                value = (double) Math.round(value*100)/100;
                textView.append(Html.fromHtml("<font color='#" + colorToHex(pointsTypeColor) + "'>" + value.toString() + "</font>"));

                i ++;
            }
            textView.append(Html.fromHtml("<font color='#ffffff'>) " + unitDistance + "</font>"));
        }
    }

    public final void formatFuelCosts(Unit unit, TextView textView, Group actualGroup){
        // The decimal separator is forced to '.', so 3.5 prints as "3.50" whatever the device
        // locale.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        DecimalFormat format = new DecimalFormat("0.00");
        format.setDecimalFormatSymbols(symbols);

        // The currency comes from the unit's setting and is resolved to a symbol by the group.
        String currencySymbol = actualGroup.getCurrencySymbol(unit.getSetting().currency);


        JourneyTypeManager journeyTypeManager = actualGroup.getJourneyTypeManager();

        Double total = getFuelCosts();
        textView.append(Html.fromHtml("<font color='#ffffff'>" + format.format(total) + "</font>"));
        // Unlike length and duration, the brackets and currency symbol are appended even when the
        // total is zero, so an empty map gives "0.00 () " followed by the symbol.
        textView.append(Html.fromHtml("<font color='#ffffff'>&nbsp;(</font>"));
        int i = 0;
        for (Map.Entry<Integer, Double> entry : this.fuelCosts.entrySet()) {
            if(i != 0){
                textView.append(Html.fromHtml("<font color='#ffffff'> / </font>"));
            }

            Integer pointsTypeColor = journeyTypeManager.getJourneyType(entry.getKey()).getBackgroundColor();
            Double value = entry.getValue();
            textView.append(Html.fromHtml("<font color='#" + colorToHex(pointsTypeColor) + "'>" + format.format(value) + "</font>"));

            i ++;
        }
        textView.append(Html.fromHtml("<font color='#ffffff'>) " + currencySymbol + "</font>"));
    }

    public final void formatConsumption(Unit unit, TextView textView, Group actualGroup){
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        // Same locale-independent "0.00" format as the fuel costs.
        DecimalFormat format = new DecimalFormat("0.00");
        format.setDecimalFormatSymbols(symbols);

        String unitVolume = unit.getMeasuringUnit().volume;


        JourneyTypeManager journeyTypeManager = actualGroup.getJourneyTypeManager();

        Double total = getConsumption();
        textView.append(Html.fromHtml("<font color='#ffffff'>" + format.format(total) + "</font>"));
        // As with fuel costs, the bracketed breakdown and volume unit are appended regardless of
        // the total.
        textView.append(Html.fromHtml("<font color='#ffffff'>&nbsp;(</font>"));
        int i = 0;
        for (Map.Entry<Integer, Double> entry : this.consumption.entrySet()) {
            if(i != 0){
                textView.append(Html.fromHtml("<font color='#ffffff'> / </font>"));
            }

            Integer pointsTypeColor = journeyTypeManager.getJourneyType(entry.getKey()).getBackgroundColor();
            Double value = entry.getValue();
            textView.append(Html.fromHtml("<font color='#" + colorToHex(pointsTypeColor) + "'>" + format.format(value) + "</font>"));

            i ++;
        }
        textView.append(Html.fromHtml("<font color='#ffffff'>) " + unitVolume + "</font>"));
    }

    /**
     * Both the total and each per-type value go through Formater.interval; no unit follows the
     * closing bracket.
     */
    public final void formatDuration(TextView textView, Group actualGroup){
        Integer totalDuration = getDuration();
        JourneyTypeManager journeyTypeManager = actualGroup.getJourneyTypeManager();

        textView.append(Html.fromHtml("<font color='#ffffff'>" + Formater.interval(totalDuration) + "</font>"));
        // A zero total shows only the formatted total, without the breakdown.
        if(totalDuration > 0){
            textView.append(Html.fromHtml("<font color='#ffffff'>&nbsp;(</font>"));
            int i = 0;
            for (Map.Entry<Integer, Integer> entry : this.duration.entrySet()) {
                if(i != 0){
                    textView.append(Html.fromHtml("<font color='#ffffff'> / </font>"));
                }
                Integer pointsTypeColor = journeyTypeManager.getJourneyType(entry.getKey()).getBackgroundColor();
                textView.append(Html.fromHtml("<font color='#" + colorToHex(pointsTypeColor) + "'>" + Formater.interval(entry.getValue()) + "</font>"));

                i ++;
            }
            textView.append(Html.fromHtml("<font color='#ffffff'>)</font>"));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly: length, duration, total flag,
        // fuelCosts, consumption.
        dest.writeSerializable(this.length);
        dest.writeSerializable(this.duration);
        // The Boolean is stored as 1 or 0 and read back as true only for 1.
        dest.writeInt(this.total ? 1 : 0);
        dest.writeSerializable(this.fuelCosts);
        dest.writeSerializable(this.consumption);
    }

    /**
     * Android uses this to rebuild summaries from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<RecordSummary> CREATOR = new Parcelable.Creator<RecordSummary>() {
        public RecordSummary createFromParcel(Parcel in) {
            return new RecordSummary(in);
        }

        public RecordSummary[] newArray(int size) {
            return new RecordSummary[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel wrote them; the map casts are unchecked because
     * readSerializable returns a plain Serializable.
     */
    public RecordSummary(Parcel in) {
        length = (TreeMap<Integer, Double>) in.readSerializable();
        duration = (TreeMap<Integer, Integer>) in.readSerializable();
        total = in.readInt() == 1;
        fuelCosts = (TreeMap<Integer, Double>) in.readSerializable();
        consumption = (TreeMap<Integer, Double>) in.readSerializable();
    }
}
