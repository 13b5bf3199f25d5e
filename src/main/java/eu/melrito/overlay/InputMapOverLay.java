/*
 * Parses one input record from a JSON array into map points and start and end labels, then draws
 * it. Element 0 of the array holds the [lat, lng] points. Element 1 holds the start position, end
 * position, start time and end time. draw adds a green start marker, a red end marker and a red
 * line through all points. getPointsToCenterMap hands the same coordinates to the map for
 * centering. A null input or a parse error leaves the overlay empty or partly filled, and an
 * overlay without points draws nothing.
 */
package eu.melrito.overlay;

import android.content.Context;

import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.MarkerOptions;
import com.google.android.m4b.maps.model.PolylineOptions;

import cz.solledor.nil.util.Formater;

import eu.melrito.framework.MyGoogleMapFragment;

import java.util.ArrayList;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import seven.solution.R;

public class InputMapOverLay implements MyGoogleMapFragment.CenterAble {
    
    public ArrayList<Point> points = new ArrayList<>();
    public String positionFrom;
    public String positionTo;
    public int timeFrom;
    public int timeTo;
    
    /**
     * An inner class, so drawMarker can read the outer positionFrom, positionTo, timeFrom and
     * timeTo for its snippet text.
     */
    public class Point {
        public double lat;
        public double lng;
        
        public Point(JSONArray point) throws JSONException {
            this.lat = point.getDouble(0);
            this.lng = point.getDouble(1);
        }
        
        public void drawMarker(MyGoogleMapFragment map, int type){
            
            // Type 1 draws the start marker; any other value draws the end marker with the end
            // label and time.
            if (type == 1){//zelena
                MarkerOptions positionMarker = new MarkerOptions();
                positionMarker.position(new LatLng(lat, lng));
                // Joins the position and the formatted time with "<br>", for example
                // "Main<br>01.02.2020 10:00:00".
                positionMarker.snippet(positionFrom + "<br>" + Formater.time(timeFrom,"dd.MM.yyyy HH:mm:ss"));
                // Centers the ball icon on the coordinate instead of hanging it from the bottom
                // edge.
                positionMarker.anchor(0.5f, 0.5f);
                positionMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_ball_green));
                map.addMarker(positionMarker);
            }else{//cervena
                MarkerOptions positionMarker = new MarkerOptions();
                positionMarker.position(new LatLng(lat, lng));
                positionMarker.snippet(positionTo + "<br>" + Formater.time(timeTo,"dd.MM.yyyy HH:mm:ss"));
                positionMarker.anchor(0.5f, 0.5f);
                positionMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_ball_red));
                map.addMarker(positionMarker);
            }
        }

        public double getLat() {
            return lat;
        }
        
        public double getLng() {
            return lng;
        }
    }
    
    public InputMapOverLay(JSONArray input) {
        if (input != null) {
            try {
                // Labels are read before points, so if the point list fails to parse, the labels
                // stay set while points is empty or partial.
                this.positionFrom = input.getJSONArray(1).getString(0);
                this.positionTo = input.getJSONArray(1).getString(1);

                this.timeFrom = input.getJSONArray(1).getInt(2);
                this.timeTo = input.getJSONArray(1).getInt(3);
                
                int len = input.getJSONArray(0).length();
                for (int i = 0; i < len; i++) {
                    points.add(new Point(input.getJSONArray(0).getJSONArray(i)));
                }
            } catch (JSONException e) {
                // The exception is only printed; the constructor still completes and the caller
                // gets whatever parsed so far.
                e.printStackTrace();
            }
        }
    }
    
    public void draw(MyGoogleMapFragment map, Context context) {
        if (!points.isEmpty()) {
            if (map != null) {
                drawStartEndMarkers(map);
                drawPolylines(map, context);
            }
        }
    }

    /**
     * Needs at least one point, which draw checks first. With a single point only the green marker
     * appears, because start and end would coincide.
     */
    public final void drawStartEndMarkers(MyGoogleMapFragment map) {
        Point firstPoint = points.get(0);
        firstPoint.drawMarker(map, 1);

        int size = points.size();
        if (size > 1) {
            Point lastPoint = points.get(size - 1);
            lastPoint.drawMarker(map, 2);
        }
    }

    public final void drawPolylines(MyGoogleMapFragment map, Context context) {

        if (points.size() > 1) {
            // The width is 5 density-independent pixels; density 2.0 gives 10 px, and a null
            // context falls back to 5 px.
            float displayDensity = context != null ? context.getResources().getDisplayMetrics().density : 1.0f;

            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.width(5 * displayDensity);
            // zIndex 10 puts the line above map layers with a lower z-index.
            polylineOptions.zIndex(10.0f);

            for (Point p : points) {
                polylineOptions.add(new LatLng(p.getLat(), p.getLng()));
            }
            polylineOptions.color(0xFFFF0000);

            map.getMap().addPolyline(polylineOptions);
        }
    } 
    
    @Override
    public ArrayList<LatLng> getPointsToCenterMap() {
        // Returns a new list each call; it is empty when there are no points.
        ArrayList<LatLng> result = new ArrayList<>();
        if (points != null) {
            for (Point point : points) {
                result.add(new LatLng(point.getLat(), point.getLng()));
            }
        }
        return result;
    }
}
