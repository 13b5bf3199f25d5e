/*
 * Holds one filled area decoded from JSON. The outline and holes each arrive as an encoded string,
 * decoded with precision 6. The area can pass through a Parcel as colors, name, outline and holes;
 * the drawn Polygon is not carried. draw adds it to a GoogleMap and keeps the returned Polygon,
 * which visibleArea then shows or hides. For that reason visibleArea requires a prior draw with a
 * non-empty outline.
 */
package eu.melrito.overlay;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Polygon;
import com.google.android.m4b.maps.model.PolygonOptions;

import cz.solledor.nil.util.Formater;

import eu.melrito.util.MapUtil;

import java.util.ArrayList;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

public class PolygonOverlay implements Parcelable{
    
    public Polygon polygon;
    public ArrayList<LatLng> pointList = new ArrayList<>();
    public ArrayList<ArrayList<LatLng>> holeList = new ArrayList<>();
    public int lineColor;
    public int backgroundColor;
    public String name;

    public PolygonOverlay(int lineColor, int backgroundColor, String name, JSONArray points) throws JSONException {
        this.lineColor = Formater.toRGBColor(lineColor);
        // The fill color is converted with an extra argument of 30, while the stroke color uses
        // the one-argument form.
        this.backgroundColor = Formater.toRGBColor(backgroundColor, 30);
        this.name = name;
        // Element 0 is the outline; every following element becomes one hole, so an array of three
        // strings gives one outline and two holes.
        pointList = Formater.decodePoly(points.getString(0), 6);
        int size = points.length();
        for (int i = 1; i < size; i++) {
            holeList.add(Formater.decodePoly(points.getString(i), 6));
        }
    }

    /**
     * Pro Parcelable.
     */
    public PolygonOverlay(Parcel in) {
        this.lineColor = in.readInt();
        this.backgroundColor = in.readInt();
        this.name = in.readString();
        // Reads into the list created by the field initializer. The hole count written by
        // writeToParcel comes next and says how many hole lists follow.
        in.readTypedList(pointList,LatLng.CREATOR);
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            ArrayList<LatLng> list = new ArrayList<>();
            in.readTypedList(list,LatLng.CREATOR);
            holeList.add(list);
        }
    }

    public void draw(GoogleMap googleMap) {
        if (!pointList.isEmpty()) {
            PolygonOptions options = new PolygonOptions();
            
            for (LatLng point : pointList) {
                // MAP_TYPE_NORMAL routes each point through MapUtil.getChinesLatLng before it is added.
                if (googleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                    point = MapUtil.getChinesLatLng(point);
                }
                options.add(point);
            }
            
            if (!holeList.isEmpty()) {
                for (ArrayList<LatLng> list : holeList) {                    
                    ArrayList<LatLng> holes = new ArrayList<>();
                    for (LatLng point : list) {
                        // Holes get the same map-type conversion as the outline, so on a normal
                        // map they stay aligned with it.
                        if (googleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                            point = MapUtil.getChinesLatLng(point);
                        }
                        holes.add(point);
                    }

                    options.addHole(holes);
                }
            }
            options.strokeColor(lineColor);
            options.fillColor(backgroundColor);
            options.strokeWidth(1);
            
            // Kept so visibleArea can toggle this shape later. Calling draw again adds another
            // polygon and replaces the reference.
            polygon = googleMap.addPolygon(options);
        }
    }
    
    public void visibleArea(boolean visible){
        polygon.setVisible(visible);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.lineColor);
        dest.writeInt(this.backgroundColor);
        dest.writeString(this.name);
        dest.writeTypedList(this.pointList);
        // The count is written before the hole lists so the Parcel constructor knows how many
        // lists to read back.
        dest.writeInt(this.holeList.size());
        for (ArrayList<LatLng> list : holeList) {
            dest.writeTypedList(list);
        }
    }

    public static final Parcelable.Creator<PolygonOverlay> CREATOR = new Parcelable.Creator<PolygonOverlay>() {
        @Override
        public PolygonOverlay createFromParcel(Parcel source) {
            return new PolygonOverlay(source);
        }

        @Override
        public PolygonOverlay[] newArray(int size) {
            return new PolygonOverlay[size];
        }
    };
}
