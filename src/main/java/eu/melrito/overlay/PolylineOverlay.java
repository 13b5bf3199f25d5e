/*
 * Collects MapPoints in order and draws them as lines whose color follows the points. draw starts
 * a new polyline wherever two neighbouring points differ in color. The connecting segment is added
 * to both the old and the new line. Each line has the same density-scaled width and z-index.
 */
package eu.melrito.overlay;

import android.content.Context;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.PolylineOptions;

import java.util.ArrayList;

public class PolylineOverlay {
    
    public Context context;
    public ArrayList<MapPoint> pointList = new ArrayList<>();

    public PolylineOverlay(Context context) {
        this.context = context;
    }
    
    public void addPoint(MapPoint point){
        pointList.add(point);
    }
    
    public Integer count(){
        return pointList.size();
    }

    public void draw(GoogleMap googleMap) {
        // Width is 5 density-independent pixels, falling back to a density of 1.0 when there is no
        // context.
        float displayDensity = context != null ? context.getResources().getDisplayMetrics().density : 1.0f;

        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.width(5 * displayDensity);
        polylineOptions.zIndex(10.0f);
        
        MapPoint oldPoint = null;
        int mapType = googleMap.getMapType();

        if (!pointList.isEmpty()) {
            for (MapPoint point : pointList) {
                if (oldPoint != null) {
                    // Same-color points extend the current line. For colors red, red, blue at p0,
                    // p1, p2, the red line holds p0, p0, p1, p1, p2 and the blue line holds p1,
                    // p2.
                    if (oldPoint.getColor().equals(point.getColor())) {
                        polylineOptions.add(oldPoint.getLatLng(mapType), point.getLatLng(mapType));
                    } else {
                        polylineOptions.add(oldPoint.getLatLng(mapType), point.getLatLng(mapType));
                        googleMap.addPolyline(polylineOptions);

                        
                        polylineOptions = new PolylineOptions();
                        polylineOptions.width(5 * displayDensity);
                        polylineOptions.zIndex(10.0f);

                        polylineOptions.add(oldPoint.getLatLng(mapType), point.getLatLng(mapType));
                        polylineOptions.color(point.getColor());
                    }
                } else {
                    // The first point opens the line and sets its color from that point.
                    polylineOptions.add(point.getLatLng(mapType));
                    polylineOptions.color(point.getColor());
                }
                
                oldPoint = point;
            }
            
            // The last open line is added after the loop; an empty list draws nothing, and one
            // point gives a line with one vertex.
            googleMap.addPolyline(polylineOptions);
        }
    }
}
