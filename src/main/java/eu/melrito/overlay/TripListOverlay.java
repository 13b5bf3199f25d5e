/*
 * Groups trip overlays in the order they were added, draws them one after another and marks where
 * each trip starts and ends. drawEndPointsMarker walks adjacent pairs of trips, so its result
 * depends on the order of addTrip calls. Every trip needs at least one point, because the method
 * reads getFirstPoint and getLastPoint.
 */
package eu.melrito.overlay;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import seven.solution.R;

public class TripListOverlay {
	public ArrayList<TripOverlay> tripList = null;
	
	public TripListOverlay() {
		tripList = new ArrayList<TripOverlay>();
	}
	
	/**
	 * A green marker goes at the first trip's start and a red one at the last trip's end. Where
	 * one trip ends at the next one's start under the current map type, a single marker goes
	 * there, alternating blue and blue-white by a count of such joins. A gap gets a blue-white
	 * marker at the next start and a blue one at the previous end. Example: in trips A, B, C, A
	 * ends where B starts but B does not reach C, which gives green, blue, blue-white, blue, red.
	 * An empty list adds nothing. Markers are appended to markerList, which is returned.
	 */
	public List<Marker> drawEndPointsMarker(GoogleMap map, List<Marker> markerList) {
		int pointSet = map.getMapType();
		Marker marker;

		Iterator<TripOverlay> i = tripList.iterator();
		
        if (i.hasNext()) {
            TripOverlay previous = i.next();
            
            MapPoint point = previous.getFirstPoint();
            marker = map.addMarker(new MarkerOptions().position(point.getLatLng(pointSet)).snippet(point.getName()).anchor(0.5f, 0.5f).title("").icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_ball_green)));
            
            markerList.add(marker);
            
            TripOverlay next;
            
            int k = 0;

            while (i.hasNext()) {
                next = i.next();
                
                if (previous.getLastPoint().getLatLng(pointSet).equals(next.getFirstPoint().getLatLng(pointSet))) {
                	int icon = k % 2 == 0 ? R.drawable.marker_ball_blue : R.drawable.marker_ball_bluewhite;
                	k++;
                	
                	point = next.getFirstPoint();
                	marker = map.addMarker(new MarkerOptions().position(point.getLatLng(pointSet)).snippet(point.getName()).anchor(0.5f, 0.5f).title("").icon(BitmapDescriptorFactory.fromResource(icon)));
                	
                	markerList.add(marker);
                } else {
                	point = next.getFirstPoint();
                	marker = map.addMarker(new MarkerOptions().position(point.getLatLng(pointSet)).snippet(point.getName()).anchor(0.5f, 0.5f).title("").icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_ball_bluewhite)));
                	
                	markerList.add(marker);

                	point = previous.getLastPoint();
                	marker = map.addMarker(new MarkerOptions().position(point.getLatLng(pointSet)).snippet(point.getName()).anchor(0.5f, 0.5f).title("").icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_ball_blue)));
                	
                	markerList.add(marker);                    	
                }
                
                previous = next;
            }
            
            point = previous.getLastPoint();
            marker = map.addMarker(new MarkerOptions().position(point.getLatLng(pointSet)).anchor(0.5f, 0.5f).title("").snippet(point.getName()).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_ball_red)));

            markerList.add(marker);
        }
	
        return markerList;
	}
	
	/**
	 * Draws every trip in list order.
	 */
	public void draw(GoogleMap map) {
        Iterator<TripOverlay> iterator = tripList.iterator();

        if (iterator.hasNext()) {
            iterator.next().draw(map);

            while (iterator.hasNext()) {
                iterator.next().draw(map);
            }
        }
	}
	
	public void addTrip(TripOverlay n) {
		tripList.add(n);
	}
	
	public ArrayList<TripOverlay> getTripList() {
		return tripList;
	}
}
