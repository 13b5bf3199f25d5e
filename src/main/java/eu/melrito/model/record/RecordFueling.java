/*
 * Holds one fueling entry, filled from a JSON row or a Parcel, and renders it as one of two rows.
 * When both quantity and price per unit are zero or below, the row shows only the tank value.
 * Otherwise it shows the fuel kind, quantity, total price and price per volume unit, using the
 * group's currency symbol and the unit's volume label. The Parcel write and read keep the same
 * field order and encode full as 1 or 0.
 */
package eu.melrito.model.record;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import eu.melrito.model.unit.Unit;
import eu.melrito.util.AppState;
import eu.melrito.util.Configuration;

import java.text.DecimalFormat;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import seven.solution.R;

public class RecordFueling implements RecordAdapter, Parcelable
{
    public Integer id;
    public Integer time;
    public Double quantity;
    public Double pricePerUnit;
    public Boolean full;
    public Integer type;
    public Double tankValue;
    public double vat;
    public Integer paymentMethod;
    public String currencyCode;

    /**
     * Reads positions 1 to 10; position 0 is not read. Only an integer 1 at position 5 marks the
     * fill as full, and any other number gives false. Payment method comes before VAT here,
     * matching the Parcel order.
     */
    public RecordFueling(JSONArray array) throws JSONException {
        this.id = array.getInt(1);
        this.time = array.getInt(2);
        this.quantity = array.getDouble(3);
        this.pricePerUnit = array.getDouble(4);
        this.full = array.getInt(5) == 1;
        this.type = array.getInt(6);
        this.tankValue = array.getDouble(7);
        this.paymentMethod = array.getInt(8);
        this.vat = array.getDouble(9);
        this.currencyCode = array.getString(10);
    }

    public View getView(Context context, Unit unit, View v){
        final LayoutInflater inflater = LayoutInflater.from(context);

        // Both values must be zero or negative to take this branch. For example, quantity 0 with a
        // unit price of 1.5 still takes the detailed row, and its total shows 0.00.
        if(this.quantity <= 0 && this.pricePerUnit <= 0)
        {
            v = inflater.inflate(R.layout.component_trip_item_fueling_full, null);
            TextView tv = v.findViewById(R.id.tankValue);
            // The tank value is joined to the volume label with no space and printed in Double's
            // default form, so 35.5 appears as 35.5 directly followed by the label.
            tv.setText(this.tankValue + unit.getMeasuringUnit().volume);
        }
        else
        {
            v = inflater.inflate(R.layout.component_trip_item_fueling, null);
            String currency = AppState.getActualGroup().getCurrencySymbol(this.currencyCode);
            String volume = unit.getMeasuringUnit().volume;

            TextView fueling = v.findViewById(R.id.fueling);
            TextView quantity = v.findViewById(R.id.quantity);
            TextView totalPrice = v.findViewById(R.id.total_price);
            TextView pricePerTitle = v.findViewById(R.id.price_per_title);
            TextView pricePer = v.findViewById(R.id.price_per);

            fueling.setText(Configuration.getFuel(context, type));
            quantity.setText(new DecimalFormat("0.0").format(this.quantity) + " " + volume);
            // The total is computed here, not stored: quantity 40.0 at 1.859 per unit prints
            // 74.36. The quantity uses one decimal and the unit price three.
            totalPrice.setText(new DecimalFormat("0.00").format(this.quantity * this.pricePerUnit) + " " + currency);
            // Appends to the text the layout already gives this title, adding the volume label and
            // a colon.
            pricePerTitle.append(volume+":");
            pricePer.setText(new DecimalFormat("0.000").format(this.pricePerUnit)+ " " + currency);
        }

        return v;
    }

    public Integer getId() {
        return id;
    }

    public Integer getTime() {
        return time;
    }

    public Double getQuantity() {
        return quantity;
    }

    public Double getPricePerUnit() {
        return pricePerUnit;
    }

    public Boolean isFull() {
        return full;
    }

    public Integer getType() {
        return type;
    }

    public Integer getPaymentMethod() {
        return paymentMethod;
    }

    public Double getVat() {
        return vat;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public Double getTankValue() {
        return tankValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.time);
        dest.writeDouble(this.quantity);
        dest.writeDouble(this.pricePerUnit);
        // The boolean is written as an int, as in the JSON row, and is decoded back with the same
        // == 1 test.
        dest.writeInt(this.full ? 1 : 0);
        dest.writeInt(this.type);
        dest.writeDouble(this.tankValue);
        dest.writeInt(this.paymentMethod);
        dest.writeDouble(this.vat);
        dest.writeString(this.currencyCode);
    }

    public RecordFueling(Parcel in){
        this.id = in.readInt();
        this.time = in.readInt();
        this.quantity = in.readDouble();
        this.pricePerUnit = in.readDouble();
        this.full = in.readInt()==1;
        this.type = in.readInt();
        this.tankValue = in.readDouble();
        this.paymentMethod = in.readInt();
        this.vat = in.readDouble();
        this.currencyCode = in.readString();
    }
    public static final Parcelable.Creator<RecordFueling> CREATOR = new Parcelable.Creator<RecordFueling>() {
        public RecordFueling createFromParcel(Parcel in) {
            return new RecordFueling(in);
        }
        public RecordFueling[] newArray(int size) {
            return new RecordFueling[size];
        }
    };
}
