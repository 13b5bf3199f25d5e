/*
 * Wraps a map in a relative layout and runs each touch through a gesture detector before normal
 * dispatch. A confirmed single tap is first forwarded to the current marker's info window view,
 * shifted into that view's coordinates. If the info window does not take it, the tap is matched to
 * the nearest listed marker, whose info window is toggled and the camera recentred. Double taps
 * zoom in. Sizes given in density-independent units are scaled by the display density read in each
 * constructor, and init must supply the map before any gesture is detected.
 */
package cz.solledor.nil.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.m4b.maps.CameraUpdate;
import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class MapWrapperLayout extends RelativeLayout {
	public GoogleMap map;
	public List<Marker> markerList = new ArrayList<Marker>();
	public Marker currentMarker;
	/**
	 * Added to the marker drawable height to find how far above the marker point the info window's
	 * bottom edge sits.
	 */
	public int bottomOffsetPixels;
	public View infoWindow;
	public GestureDetector gestureScanner;
	public float density;

	public MapWrapperLayout(Context context) {
		super(context);
		density = context.getResources().getDisplayMetrics().density;
	}

	public MapWrapperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
	}

	public MapWrapperLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		density = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * The map must not be null, because the gesture handlers and control checks call it without
	 * checking. imageId is a drawable resource whose intrinsic height is used in the info window
	 * offset.
	 */
	public void init(GoogleMap map, int bottomOffsetPixels, Context context,
			int imageId) {
		this.map = map;
		
		this.gestureScanner = new GestureDetector(context,
				new MyGestureListener(imageId));
		this.bottomOffsetPixels = bottomOffsetPixels;
	}

	public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
		this.currentMarker = marker;
		this.infoWindow = infoWindow;
	}
	
	public void setMarkerList(List<Marker> markerList){
		this.markerList=markerList;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = false;

		// Before init there is no detector, so touches go only to the normal dispatch.
		if (gestureScanner != null) {
			ret = gestureScanner.onTouchEvent(ev);
		}

		// Short-circuit: when the detector reports the event handled, super is skipped and the
		// child views never receive that event.
		ret = ret || super.dispatchTouchEvent(ev);
		return ret;
	}

	/**
	 * Keeps markers whose screen point lies within a square of clickRadius on both axes, then
	 * picks the smallest squared distance. With density 2, the radius is 50; a tap at (100,100)
	 * and a marker at (130,140) give deltas 30 and 40, distance 2500. On a tie the earlier marker
	 * wins.
	 */
	public final Marker getClickedMarker(MotionEvent ev) {
		Marker markerClicked = null;
		if (markerList != null) {
			float x = ev.getX();
			float y = ev.getY();
			float clickRadius = (int) (25 * density); // region size in which to search
												// for a marker

			float maxDistance = -1;
			for (Marker m : markerList) {
				Point markerPoint = map.getProjection().toScreenLocation(
						m.getPosition());
				float deltaX = Math.abs(markerPoint.x - x);
				float deltaY = Math.abs(markerPoint.y - y);

				if (deltaX <= clickRadius && deltaY <= clickRadius) {
					float distance = deltaX * deltaX + deltaY * deltaY;
					if (maxDistance == -1 || maxDistance > distance) {
						maxDistance = distance;
						markerClicked = m;
					}
				}
			}
		}
		return markerClicked;
	}

	/**
	 * Moves the target 80 dp up from the marker (160 px at density 2), so the animation leaves the
	 * marker below centre with room for the info window above it.
	 */
	public void centerMapOnInfoWindow(Marker marker) {
		Point markerPoint = map.getProjection().toScreenLocation(
				marker.getPosition());
		markerPoint.y -= (int) (80 * density);
		CameraUpdate update = CameraUpdateFactory.newLatLng(map
				.getProjection().fromScreenLocation(markerPoint));
		map.animateCamera(update, 500, null);
	}
	
	public void centerMapOnInfoWindow(Marker marker, float zoom) {
		// This instant move comes first so that the projection used below reflects the new zoom.
		CameraUpdate update1 = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), zoom);
		map.moveCamera(update1);
		
		Point markerPoint = map.getProjection().toScreenLocation(marker.getPosition());
		markerPoint.y -= (int) (80 * density);
		CameraUpdate update = CameraUpdateFactory.newLatLng(map.getProjection().fromScreenLocation(markerPoint));
		map.animateCamera(update, 500, null);
	}

	public class MyGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		
		public int markerId;
		
		public MyGestureListener(int imageId){
			this.markerId = imageId;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			super.onSingleTapUp(e);
			if(isClickOnZoomControl(e)){
				return false;
			}
			if(isClickOnMyLocationControl(e)){
				return false;
			}
			if(isClickOnCompasControl(e)){
				return false;
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			CameraUpdate update = CameraUpdateFactory.zoomIn();
			map.animateCamera(update, 300, null);
			return true; // event has been consumed
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return true; // event has been consumed
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			boolean markerClicked = false;
			super.onSingleTapConfirmed(e);
			if (currentMarker != null && currentMarker.isInfoWindowShown()
					&& map != null && infoWindow != null) {
				Point markerPoint = map.getProjection().toScreenLocation(
						currentMarker.getPosition());

				Drawable marker = null;
				if (getContext() != null) {
					marker = getContext().getResources().getDrawable(markerId);
					// Example: a marker at (300,600), a 200x100 window, offset 10 and a drawable
					// height of 40 turn a tap at (310,480) into (110,30).
					MotionEvent ev = MotionEvent.obtain(e);
					if (ev != null) {
						ev.offsetLocation(-markerPoint.x + infoWindow.getWidth() / 2,
								-markerPoint.y + infoWindow.getHeight()
										+ bottomOffsetPixels
										+ (marker != null ? marker.getIntrinsicHeight() : 0));
						markerClicked = infoWindow.dispatchTouchEvent(ev);
					}
				}
			}

			// The fallback runs whenever the info window did not consume the tap or was not shown.
			if (!markerClicked) {
				Marker clickedMarker = getClickedMarker(e);
				if (clickedMarker != null) {
					if (!clickedMarker.isInfoWindowShown()) {
						clickedMarker.showInfoWindow();
						centerMapOnInfoWindow(clickedMarker);
					} else {
						clickedMarker.hideInfoWindow();
					}
				}
			}
			return true; // event has been consumed
		}

		
	}
	
	public final boolean isClickOnZoomControl(MotionEvent e){
		// Bottom-right region. With density 2, gapY is 280 and gapX is 116.67, truncated to 116.
		int gapY = (int)(140 * density);
		double gapX = gapY / 2.4;
		int newDimX = getWidth() - (int)gapX;
		int newDimY = getHeight() - gapY;
		
		if(e.getX() >= newDimX && e.getY()>= newDimY){
			return true;
		}else{
			return false;
		}
	}
	
	public final boolean isClickOnMyLocationControl(MotionEvent e){
		
		// Top-right square, counted only while the my-location layer is enabled.
		int gapX = (int)(65 * density);
		int gapY = (int)(65 * density);
		
		int x = getWidth() - gapX;

		if(map.isMyLocationEnabled() && e.getX() >= x && e.getY()<= gapY){
			return true;
		}else{
			return false;
		}
	}
	
	public final boolean isClickOnCompasControl(MotionEvent e){
		
		int gapX = (int)(68 * density);
		int gapY = (int)(68 * density);
		
		CameraPosition cameraPosition = map.getCameraPosition();
		float bearing = cameraPosition.bearing;
		float tilt = cameraPosition.tilt;
		
		// Top-left square, counted only while the camera is rotated or tilted.
		if((bearing != 0 || tilt != 0) && e.getX() <= gapX && e.getY()<= gapY){
			return true;
		}else{
			return false;
		}
	}
	
	public void addMarkerToMarkelList(Marker marker){
		this.markerList.add(marker);
	}

	public List<Marker> getMarkerList() {
		return markerList;
	}
	
	public void clearMarkerList() {
		// The list is replaced rather than cleared, so a list passed in earlier or returned by
		// getMarkerList keeps its contents.
		this.markerList = new ArrayList<Marker>();
	}

	public String getTitleOfMarkerWithInfoWindowShown() {
		for(Marker marker : markerList){
			if(marker.isInfoWindowShown()){
				return marker.getTitle();
			}
		}
		// Returns the literal text "null", not a null reference, when no listed marker shows its
		// info window.
		return "null";
	}

	public Marker getCurrentMarker() {
		return currentMarker;
	}

	public void setCurrentMarker(Marker currentMarker) {
		this.currentMarker = currentMarker;
	}
	
	public View getInfoWindow(){
		return this.infoWindow;
	}
	
	public void setInfoWindow(View infoWindow){
		this.infoWindow = infoWindow;
	}
	
	public GoogleMap getMap(){
		return this.map;
	}
}
