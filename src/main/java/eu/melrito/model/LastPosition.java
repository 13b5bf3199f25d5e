/*
 * Keeps a unit's most recent position: a time, a GSM radius, address text, an optional meter,
 * speed and info, plus two coordinate pairs. The constructor stores the given coordinates and
 * derives the Chinese pair once through MapUtil.getChinesLatLng. The E6 and LatLng getters choose
 * between the two pairs by an int flag, where only 1 selects the Chinese pair. The meter, speed
 * and info are filled later through setters and travel through the parcel along with everything
 * else.
 */
package eu.melrito.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.m4b.maps.model.LatLng;

import eu.melrito.model.unit.Info;
import eu.melrito.model.unit.LastMeter;
import eu.melrito.util.MapUtil;

public class LastPosition implements Parcelable {
    public Integer time;
    public Integer GSMradius;
    public Double lat;
    public Double lng;
    public Double chinaLat;
    public Double chinaLng;
    public String position;
    public LastMeter lastMeter;
    public Integer speed;
    /**
     * Null until setInfo is called; writeParcelable and readParcelable carry null through the
     * parcel.
     */
    public Info info = null;

    /**
     * lat and lng are unboxed when the LatLng is built, so neither may be null.
     */
    public LastPosition(Integer time, Double lat, Double lng, String position, Integer GSMradius) {
        this.time = time;
        this.lat = lat;
        this.lng = lng;
        // The chinaLat and chinaLng values are read from the pair MapUtil.getChinesLatLng returns.
        LatLng chinesLatLng = MapUtil.getChinesLatLng(new LatLng(lat, lng));
        this.chinaLat = chinesLatLng.latitude;
        this.chinaLng = chinesLatLng.longitude;
        this.position = position;
        this.GSMradius = GSMradius;
    }

    /**
     * Read order must mirror writeToParcel: time, GSM radius, lat, lng, Chinese lat and lng,
     * position, last meter, speed, info.
     */
    public LastPosition(Parcel in) {
        time = in.readInt();
        GSMradius = in.readInt();
        lat = in.readDouble();
        lng = in.readDouble();
        chinaLat = in.readDouble();
        chinaLng = in.readDouble();
        position = in.readString();
        lastMeter = in.readParcelable(LastMeter.class.getClassLoader());
        speed = (Integer) in.readValue(Integer.class.getClassLoader());
        info = in.readParcelable(Info.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // time and GSMradius are unboxed. speed may be null (unknown), so it travels as a value.
        dest.writeInt(time);
        dest.writeInt(GSMradius);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeDouble(chinaLat);
        dest.writeDouble(chinaLng);
        dest.writeString(position);
        dest.writeParcelable(lastMeter, flags);
        dest.writeValue(speed);
        dest.writeParcelable(info, flags);
    }

    public Integer getTime() {
        return time;
    }

    public Integer getGSMradius() {
        return GSMradius;
    }

    /**
     * Degrees are scaled by one million and cut to an int: lat 50.25 gives 50250000. Any flag
     * other than 1 uses the raw latitude.
     */
    public Integer getLatE6(int chineseLatLng) {
        if (chineseLatLng == 1) {
            return (int) (chinaLat * 1E6);
        } else {
            return (int) (lat * 1E6);
        }
    }

    /**
     * Same scaling as getLatE6 for longitude: lng 14.5 gives 14500000, and the cast drops any
     * digits past the sixth decimal.
     */
    public Integer getLngE6(int chineseLatLng) {
        if (chineseLatLng == 1) {
            return (int) (chinaLng * 1E6);
        } else {
            return (int) (lng * 1E6);
        }
    }

    public String getPosition() {
        return position;
    }

    public void setLastMeter(LastMeter lastMeter) {
        this.lastMeter = lastMeter;
    }

    public LastMeter getLastMeter() {
        return lastMeter;
    }

    public void setSpeed(Integer speed) {
        this.speed = speed;
    }

    public Integer getSpeed() {
        return speed;
    }

    /**
     * Returns a new LatLng from the pair the flag picks: 1 gives the Chinese coordinates computed
     * in the constructor, and any other value gives the raw ones.
     */
    public LatLng getLatLng(int local) {
        if (local == 1) {
            return new LatLng(chinaLat, chinaLng);
        } else {
            return new LatLng(lat, lng);
        }
    }

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public static final Parcelable.Creator<LastPosition> CREATOR =
            new Parcelable.Creator<LastPosition>() {
                public LastPosition createFromParcel(Parcel in) {
                    return new LastPosition(in);
                }

                public LastPosition[] newArray(int size) {
                    return new LastPosition[size];
                }
            };
}
