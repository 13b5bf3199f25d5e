/*
 * Stores one track point twice: the given coordinate and a copy converted once by
 * MapUtil.getChinesLatLng at construction. It also holds a color and an optional name and time.
 * getLatLng picks the stored form by map type, so callers need no conversion at draw time.
 * PolylineOverlay uses the color to split lines.
 */
package eu.melrito.overlay;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.LatLng;

import eu.melrito.util.MapUtil;

public class MapPoint {
    public LatLng chinaLatLng;
    public LatLng latLng;
    public Integer color;
    public String name;
    public Integer time;

    public MapPoint(LatLng latLng, Integer color) {
        this.latLng = latLng;
        // The conversion is done once here; changing latLng later does not update chinaLatLng.
        this.chinaLatLng = MapUtil.getChinesLatLng(latLng);
        this.color = color;
    }

    /**
     * MAP_TYPE_NORMAL selects chinaLatLng; every other type uses latLng.
     */
    public LatLng getLatLng(int mapType) {
        return mapType == GoogleMap.MAP_TYPE_NORMAL ? chinaLatLng : latLng;
    }

    public Integer getColor() {
        return color;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
    
    public void setTime(Integer time) {
        this.time = time;
    }
    
    public Integer getTime() {
        return time;
    }

    @Override
    public String toString() {
        // Null time, name or color print as empty text. latLng must be non-null here.
        String result = "\nTime: "+(time != null ? String.valueOf(time) : "")+", ";
        result += "Name: "+(name != null ? name : "")+", ";
        result += "Color: "+(color != null ? String.valueOf(color) : "")+", ";
        result += latLng.toString();
        return result;
    }
}
