/*
 * Wraps a single message string, shown as a plain text row on a white background, and carries that
 * string through a Parcel.
 */
package eu.melrito.model.record;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import eu.melrito.model.unit.Unit;

import seven.solution.R;

public class RecordMessage implements RecordAdapter, Parcelable {
    public String message;

    /**
     * The passed view is ignored; a fresh row is inflated on each call, and its background is
     * forced to white.
     */
    public View getView(Context context, Unit unit, View v){
        LayoutInflater inflater = LayoutInflater.from(context);

        v = inflater.inflate(R.layout.component_trip_item_message, null);
        v.setBackgroundColor(Color.WHITE);
        TextView textView = v.findViewById(R.id.message);
        textView.setText(this.message);

        return v;
    }

    public RecordMessage(String message) {
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The message is the only parcelled field and is read back by the Parcel constructor.
        dest.writeString(this.message);
    }

    public RecordMessage(Parcel in){
        this.message = in.readString();
    }
    public static final Parcelable.Creator<RecordMessage> CREATOR = new Parcelable.Creator<RecordMessage>() {
        public RecordMessage createFromParcel(Parcel in) {
            return new RecordMessage(in);
        }
        public RecordMessage[] newArray(int size) {
            return new RecordMessage[size];
        }
    };
}
