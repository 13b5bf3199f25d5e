/*
 * Holds three driving-behaviour scores (acceleration, breaking and cornering), parses them from a
 * JSON array, and turns each into a display colour by using the score as an HSV hue. isSet tells
 * callers whether any scores arrived; until then each score stays at -1.
 */
package eu.melrito.model.unit;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

public class RiderBehavior implements Parcelable {

    public boolean isSet = false;
    public int acceleration = -1; //zrychlování
    public int breaking = -1; //brzdění
    public int cornering = -1; //zatáčení

    /**
     * Reads in the same order writeToParcel writes: isSet as 1 or 0, then the three scores.
     */
    public RiderBehavior(Parcel in){
        isSet = in.readInt() == 1;
        acceleration = in.readInt();
        breaking = in.readInt();
        cornering = in.readInt();
    }

    public RiderBehavior(JSONArray behavior) {
        try {
            // An empty array leaves isSet false and the -1 defaults. Otherwise indexes 0, 1 and 2
            // are read in that order. If one is missing or not a number, the exception is printed,
            // isSet stays true, and the scores not yet read keep -1.
            if(behavior.length() != 0){
                isSet = true;
                acceleration = behavior.getInt(0);
                breaking = behavior.getInt(1);
                cornering = behavior.getInt(2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The score becomes the hue in degrees, with full saturation and a value of 0.6. For example,
     * 0 gives dark red (153, 0, 0) and 120 gives dark green. The breaking and acceleration colours
     * are computed the same way.
     */
    public int getCorneringColor() {
        float[] hsvColor = new float[3];
        hsvColor[0] = cornering;
        hsvColor[1] = 1.f;
        hsvColor[2] = 0.6f;
        return Color.HSVToColor(hsvColor);
    }

    public int getBreakingColor() {
        float[] hsvColor = new float[3];
        hsvColor[0] = breaking;
        hsvColor[1] = 1.f;
        hsvColor[2] = 0.6f;
        return Color.HSVToColor(hsvColor);
    }

    public int getAccelerationColor() {
        float[] hsvColor = new float[3];
        hsvColor[0] = acceleration;
        hsvColor[1] = 1.f;
        hsvColor[2] = 0.6f;
        return Color.HSVToColor(hsvColor);
    }

    public int getAcceleration() {
        return acceleration;
    }

    public int getBreaking() {
        return breaking;
    }

    public int getCornering() {
        return cornering;
    }

    public boolean isSet(){
        return isSet;
    }

    public static final Creator<RiderBehavior> CREATOR = new Creator<RiderBehavior>() {
        @Override
        public RiderBehavior createFromParcel(Parcel in) {
            return new RiderBehavior(in);
        }

        @Override
        public RiderBehavior[] newArray(int size) {
            return new RiderBehavior[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(isSet? 1 : 0);
        out.writeInt(acceleration);
        out.writeInt(breaking);
        out.writeInt(cornering);
    }


}
