/*
 * Holds one expense entry of a trip list, filled either from a JSON row or from a Parcel, and
 * renders it as a row with the expense name and its price followed by the current group's currency
 * symbol. The JSON constructor and the Parcel pair fill the same eight fields. The Parcel write
 * and read must keep one field order, since values are read back by position.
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

public class RecordExpense implements RecordAdapter, Parcelable
{
    public Integer id;
    public Integer time;
    public String type;
    public Double price;
    public String description;
    public Double vat;
    public Integer paymentMethod;
    public String currencyCode;

    /**
     * Reads positions 1 to 8 of the row; position 0 is not read here. Each getter throws
     * JSONException when a slot is missing or cannot be converted, so a short row fails the whole
     * record.
     */
    public RecordExpense(JSONArray array) throws JSONException {
        this.id = array.getInt(1);
        this.time = array.getInt(2);
        this.type = array.getString(3);
        this.price = array.getDouble(4);
        this.description = array.getString(5);
        this.vat = array.getDouble(6);
        this.paymentMethod = array.getInt(7);
        this.currencyCode = array.getString(8);
    }

    /**
     * The passed view is not reused: a new row is inflated on every call and returned. The name
     * comes from Configuration by type code and the currency symbol from the actual group in
     * AppState. For example, a price of 12.5 is shown as 12.50, then a space and that symbol.
     */
    public View getView(Context context, Unit unit, View v){
        LayoutInflater inflater = LayoutInflater.from(context);

        v = inflater.inflate(R.layout.component_trip_item_expense, null);
        TextView expenseName = v.findViewById(R.id.expenseName);
        TextView price = v.findViewById(R.id.price);

        expenseName.setText(Configuration.getExpenseName(context, this.type));
        String currency = AppState.getActualGroup().getCurrencySymbol(this.currencyCode);
        price.setText(new DecimalFormat("0.00").format(this.price) + " " + currency);
        return v;
    }

    public Integer getId() {
        return id;
    }

    public Integer getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public Double getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public Double getVat() {
        return vat;
    }

    public Integer getPaymentMethod() {
        return paymentMethod;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor below, field by field; each boxed field
        // is unboxed, so all of them must be non-null when this runs.
        dest.writeInt(this.id);
        dest.writeInt(this.time);
        dest.writeString(this.type);
        dest.writeDouble(this.price);
        dest.writeString(this.description);
        dest.writeDouble(this.vat);
        dest.writeInt(this.paymentMethod);
        dest.writeString(this.currencyCode);
    }

    public RecordExpense(Parcel in){
        this.id = in.readInt();
        this.time = in.readInt();
        this.type = in.readString();
        this.price = in.readDouble();
        this.description = in.readString();
        this.vat = in.readDouble();
        this.paymentMethod = in.readInt();
        this.currencyCode = in.readString();
    }
    public static final Parcelable.Creator<RecordExpense> CREATOR = new Parcelable.Creator<RecordExpense>() {
        public RecordExpense createFromParcel(Parcel in) {
            return new RecordExpense(in);
        }
        public RecordExpense[] newArray(int size) {
            return new RecordExpense[size];
        }
    };
}
