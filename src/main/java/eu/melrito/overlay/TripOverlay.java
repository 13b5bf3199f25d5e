/*
 * Extends the polyline overlay with the first and last point of a trip and its bounding box. Each
 * added point widens two boxes, one from its satellite coordinates and one from its normal-map
 * coordinates, and the getters pick a box by map type.
 */
package eu.melrito.overlay;

import android.content.Context;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.LatLng;

public class TripOverlay extends PolylineOverlay {
	public int minLat, minLng, maxLat, maxLng, minChLat, minChLng, maxChLat, maxChLng;
	public MapPoint firstPoint, lastPoint;
	
	public TripOverlay(Context context) {
		super(context);

		// The extremes start inverted so that the first point sets all four; with no points, each
		// min stays above its max.
		minLat = Integer.MAX_VALUE;
		minLng = Integer.MAX_VALUE;
		maxLat = Integer.MIN_VALUE;
		maxLng = Integer.MIN_VALUE;
		minChLat = Integer.MAX_VALUE;
		minChLng = Integer.MAX_VALUE;
		maxChLat = Integer.MIN_VALUE;
		maxChLng = Integer.MIN_VALUE;
	}
	
	@Override
	public void addPoint(MapPoint position) {
		super.addPoint(position);
		calculateMapBounds(position.getLatLng(GoogleMap.MAP_TYPE_SATELLITE), position.getLatLng(GoogleMap.MAP_TYPE_NORMAL));
		
		lastPoint = position;
		if (firstPoint == null) firstPoint = lastPoint;
	}

	/**
	 * Stores coordinates as integer microdegrees, so a latitude of 48.5 becomes 48500000; the cast
	 * drops anything past the sixth decimal.
	 */
	public void calculateMapBounds(LatLng position, LatLng chPosition) {
		minLat = Math.min(minLat, (int)(position.latitude*1E6));
		minLng = Math.min(minLng, (int)(position.longitude*1E6));
		maxLat = Math.max(maxLat, (int)(position.latitude*1E6));
		maxLng = Math.max(maxLng, (int)(position.longitude*1E6));
		
		minChLat = Math.min(minChLat, (int)(chPosition.latitude*1E6));
		minChLng = Math.min(minChLng, (int)(chPosition.longitude*1E6));
		maxChLat = Math.max(maxChLat, (int)(chPosition.latitude*1E6));
		maxChLng = Math.max(maxChLng, (int)(chPosition.longitude*1E6));
	}

	public MapPoint getFirstPoint() {
		return firstPoint;
	}

	public MapPoint getLastPoint() {
		return lastPoint;
	}

	/**
	 * MAP_TYPE_NORMAL returns the normal-map box, and any other type returns the satellite one.
	 */
	public Integer getMinLat(int pointSet) {
		if (pointSet == GoogleMap.MAP_TYPE_NORMAL) return minChLat;
		return minLat;
	}

	public Integer getMaxLat(int pointSet) {
		if (pointSet == GoogleMap.MAP_TYPE_NORMAL) return maxChLat;
		return maxLat;
	}

	public Integer getMinLng(int pointSet) {
		if (pointSet == GoogleMap.MAP_TYPE_NORMAL) return minChLng;
		return minLng;
	}

	public Integer getMaxLng(int pointSet) {
		if (pointSet == GoogleMap.MAP_TYPE_NORMAL) return maxChLng;
		return maxLng;
	}
}
