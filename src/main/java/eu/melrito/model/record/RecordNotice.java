/*
 * Holds one notice on a trip, built from a JSON row or a Parcel, and renders it as a selectable
 * row with an icon from BaseNotice, the place, the time and the description. Ids do not come from
 * the data: a static counter gives each JSON-built notice the next number in the process. Parcels
 * carry the counter, so rebuilt notices push it forward. Checkbox clicks go to the owning
 * TripFragment with the row's group and child positions.
 */
package eu.melrito.model.record;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cz.solledor.nil.util.Formater;
import cz.solledor.nil.widget.CheckBox;

import eu.melrito.BaseNotice;
import eu.melrito.fragments.TripFragment;
import eu.shared.Util.ScreenUtil;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import seven.solution.R;

public class RecordNotice extends BaseNotice implements RecordAdapter {

    public Double lng;
    public Double lat;
    public int time;
    public String position;
    public boolean defined;
    public String description;
    public int id;
    public TripFragment tripFragment;

    /**
     * Shared by every instance. Within this class it only rises, through the increment in the JSON
     * constructor and Math.max in the Parcel constructor.
     */
    public static int count = 0;

    public int getTime() {
        return this.time;
    }

    public String getPosition() {
        return this.position;
    }

    public Double getLat() {
        return this.lat;
    }

    public Double getLng() {
        return this.lng;
    }

    /**
     * Position 0 is not read. Position 1 is the time, position 2 is the type kept in BaseNotice,
     * and an integer 1 at position 4 marks the place as defined. The id is the counter's current
     * value: with count at 3, this notice gets id 3 and count becomes 4.
     */
    public RecordNotice(JSONArray array, TripFragment tripFragment) throws JSONException{
        this.time = array.getInt(1);
        this.type = array.getInt(2);
        this.position = array.getString(3);
        this.defined = array.getInt(4) == 1;
        this.lat = array.getDouble(5);
        this.lng = array.getDouble(6);
        this.description = array.getString(7);
        this.id = count;
        count++;
        this.tripFragment = tripFragment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor exactly; the type comes first here but
        // second in the JSON row.
        dest.writeInt(this.type);
        dest.writeInt(this.time);
        dest.writeString(this.position);
        dest.writeInt(this.defined ? 1 : 0);
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lng);
        dest.writeString(this.description);
        dest.writeInt(this.id);
        // The shared counter is also written so that unparcelling can raise it to this value.
        dest.writeInt(count);
    }

    /**
     * Unlike the other records, it takes no unit or old view and always inflates a new row. The
     * time uses a fixed hours-and-minutes pattern, and no timezone is passed.
     */
    public View getView(final Context context, boolean checked, int groupPosition, int childPosition){
        LayoutInflater inflater = LayoutInflater.from(context);

        View v = inflater.inflate(R.layout.component_notice, null);

        TextView destination = v.findViewById(R.id.notice_destination);
        TextView noticeTime = v.findViewById(R.id.notice_time);
        TextView descriptionTv = v.findViewById(R.id.notice_description);
        ImageView icon = v.findViewById(R.id.notice_icon);
        final CheckBox checkBox = v.findViewById(R.id.noticeid);

        icon.setImageResource(getIcon());
        // The checkbox value is the counter-based id, not a value from the data.
        checkBox.setValue(Integer.toString(this.id));

        final int tripPosition = groupPosition;
        final int row = childPosition;
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tripFragment.onTripSelect(view, tripPosition, row);
            }
        });

        checkBox.setChecked(checked);

        // The post call defers the work until after the parent's pending layout, so the hit
        // rectangle holds the checkbox's laid-out bounds.
        final View parent = (View) checkBox.getParent();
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

        destination.setText(this.position);
        noticeTime.setText(Formater.time(this.time, "HH:mm"));
        descriptionTv.setText(this.description);

        return v;
    }

    public RecordNotice(Parcel in){
        this.type = in.readInt();
        this.time = in.readInt();
        this.position = in.readString();
        this.defined = in.readInt() == 1;
        this.lat = in.readDouble();
        this.lng = in.readDouble();
        this.description = in.readString();
        this.id = in.readInt();
        // Raises the shared counter to its value at write time, never lowers it, so ids assigned
        // afterwards stay unused.
        count = Math.max(count, in.readInt());
    }
    public static final Parcelable.Creator<RecordNotice> CREATOR = new Parcelable.Creator<RecordNotice>() {
        public RecordNotice createFromParcel(Parcel in) {
            return new RecordNotice(in);
        }
        public RecordNotice[] newArray(int size) {
            return new RecordNotice[size];
        }
    };
}
