package eu.melrito.overlay;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import seven.solution.R;

/**
 * Ordered list of trips, drawn in list order, with markers at their start and end points.
 */
public class TripListOverlay {
	public ArrayList<TripOverlay> tripList = null;
	
	public TripListOverlay() {
		tripList = new ArrayList<TripOverlay>();
	}
	
	/**
	 * Green marks the first trip's start and red the last trip's end. Between consecutive trips a
	 * shared point gets one marker; a gap gets bluewhite at the new start and blue at the previous
	 * end. Markers are appended to markerList, which is returned. An empty list adds nothing.
	 * Every trip needs at least one point.
	 */
	public List<Marker> drawEndPointsMarker(GoogleMap map, List<Marker> markerList) {
		int pointSet = map.getMapType();
		Marker marker;

		Iterator<TripOverlay> i = tripList.iterator();
		
        if (i.hasNext()) {
            TripOverlay to = i.next();
            
            MapPoint fp = to.getFirstPoint();
            marker = map.addMarker(new MarkerOptions().position(fp.getLatLng(pointSet)).snippet(fp.getName()).anchor(0.5f, 0.5f).title("").icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_ball_green)));
            
            markerList.add(marker);
            
            TripOverlay tn;
            
            int k = 0;

            while (i.hasNext()) {
                tn = i.next();
                
                // Exact LatLng equality, with no distance tolerance.
                if (to.getLastPoint().getLatLng(pointSet).equals(tn.getFirstPoint().getLatLng(pointSet))) {
                	// k counts only joined transitions: the first is blue, the second bluewhite,
                	// and so on.
                	int ic = k % 2 == 0 ? R.drawable.marker_ball_blue : R.drawable.marker_ball_bluewhite;
                	k++;
                	
                	fp = tn.getFirstPoint();
                	marker = map.addMarker(new MarkerOptions().position(fp.getLatLng(pointSet)).snippet(fp.getName()).anchor(0.5f, 0.5f).title("").icon(BitmapDescriptorFactory.fromResource(ic)));
                	
                	markerList.add(marker);
                } else {
                	fp = tn.getFirstPoint();
                	marker = map.addMarker(new MarkerOptions().position(fp.getLatLng(pointSet)).snippet(fp.getName()).anchor(0.5f, 0.5f).title("").icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_ball_bluewhite)));
                	
                	markerList.add(marker);

                	fp = to.getLastPoint();
                	marker = map.addMarker(new MarkerOptions().position(fp.getLatLng(pointSet)).snippet(fp.getName()).anchor(0.5f, 0.5f).title("").icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_ball_blue)));
                	
                	markerList.add(marker);                    	
                }
                
                to = tn;
            }
            
            fp = to.getLastPoint();
            marker = map.addMarker(new MarkerOptions().position(fp.getLatLng(pointSet)).anchor(0.5f, 0.5f).title("").snippet(fp.getName()).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_ball_red)));

            markerList.add(marker);
        }
	
        return markerList;
	}
	
	public void draw(GoogleMap map) {
        Iterator<TripOverlay> iterator = tripList.iterator();

        if (iterator.hasNext()) {
            TripOverlay temp = iterator.next();
            temp.draw(map);

            TripOverlay next;

            while (iterator.hasNext()) {
                next = iterator.next();
                next.draw(map);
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
