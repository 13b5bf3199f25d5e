/*
 * Hosts a map fragment that, once the map is ready, ties it to a MapWrapperLayout found in the
 * activity and to a balloon info-window adapter, then tells an optional load listener. onCreate
 * asks for the map asynchronously, and onMapReady stores it in myMap, runs initMapView and only
 * then calls mapLoadLister. Until that callback has run, getMap returns null and addMarker and the
 * centering methods have no map to work with. Because the instance is retained, a later
 * initMapView after the activity is recreated moves the marker list, current marker and info
 * window from the old wrapper to the newly found one.
 */
package eu.melrito.framework;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.OnMapReadyCallback;
import com.google.android.m4b.maps.SupportMapFragment;
import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;
import com.google.android.m4b.maps.model.TileOverlayOptions;
import com.google.android.m4b.maps.model.TileProvider;
import com.google.android.m4b.maps.model.UrlTileProvider;

import cz.solledor.nil.util.Configuration;
import cz.solledor.nil.widget.MapWrapperLayout;

import eu.melrito.Listener.ButtonCloseTouchListener;
import eu.melrito.Listener.ImgStreetViewTouchListener;
import eu.melrito.util.AppState;
import eu.melrito.widget.BaloonLayout;
import eu.melrito.widget.BaloonWindowAdapter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import seven.solution.R;

public class MyGoogleMapFragment extends SupportMapFragment implements OnMapReadyCallback {
	public interface CenterAble {
		ArrayList<LatLng> getPointsToCenterMap();
	}

	public interface MapLoadLister {
		void onMapLoad();
	}
	
	/**
	 * Null until the first initMapView; each later run replaces it with the wrapper from the
	 * current activity.
	 */
	public MapWrapperLayout mapWrapperLayout;
	/**
	 * Set in onMapReady and returned by getMap, so it is null before that callback.
	 */
	public GoogleMap myMap;
	public BaloonWindowAdapter baloonWindowAdapter;
	public MapLoadLister mapLoadLister ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this fragment, and with it myMap and mapWrapperLayout, across activity recreation,
		// which is what lets initMapView find a non-null wrapper and take its else branch.
		setRetainInstance(true);
		getMapAsync(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Stored before initMapView runs, because initMapView reads the map through getMap.
		myMap = googleMap;

		initMapView();
		// Called after setup, so the listener can already use addMarker, which needs
		// mapWrapperLayout to be set.
		if(mapLoadLister != null)
			{
				mapLoadLister.onMapLoad();
			}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Needs myMap set and an attached activity whose layout contains R.id.map_wrapper.
	 */
	public final void initMapView() {
		final GoogleMap mapView;
		final BaloonLayout infoWindow;
		final ImageView btnCloseBaloon;
		final ImageView btnStreetView;
		final ButtonCloseTouchListener buttonCloseTouchListener;
		MapWrapperLayout mapWrapperLayout_curr;
		
		mapView = getMap();
		mapWrapperLayout_curr = mapWrapperLayout;
		// First run: there is no wrapper yet, so the balloon view and its adapter are built here;
		// later runs reuse that adapter.
		if (mapWrapperLayout_curr == null) {
			mapWrapperLayout = (MapWrapperLayout) getActivity().findViewById(R.id.map_wrapper);
			infoWindow = (BaloonLayout) getActivity().getLayoutInflater().inflate(R.layout.baloon_layout, null);
			btnCloseBaloon = (ImageView) infoWindow.findViewById(R.id.close_button);
			btnStreetView = (ImageView) infoWindow.findViewById(R.id.streetview_btn);

			// The map type comes from stored configuration, falling back to MAP_TYPE_NORMAL.
			mapView.setMapType(Configuration.getInt(getActivity(), "map.type.new", GoogleMap.MAP_TYPE_NORMAL));
			mapWrapperLayout.init(mapView, getPixelsFromDp(getActivity(), 20), getActivity(), R.drawable.marker_ball_green);
			btnStreetView.setOnTouchListener(new ImgStreetViewTouchListener(infoWindow));

			// One close-listener instance is shared by the close button and the adapter.
			buttonCloseTouchListener = new ButtonCloseTouchListener();
			btnCloseBaloon.setOnTouchListener(buttonCloseTouchListener);
			baloonWindowAdapter = new BaloonWindowAdapter(infoWindow, mapWrapperLayout,buttonCloseTouchListener);
			mapView.setInfoWindowAdapter(baloonWindowAdapter);
		} else {
			// Carry the marker state over to the newly found wrapper layout
			List<Marker> markerList = mapWrapperLayout_curr.getMarkerList();
			Marker currentMarker = mapWrapperLayout_curr.getCurrentMarker();
			View view = mapWrapperLayout_curr.getInfoWindow();

			// The old wrapper's state has already been read into locals, because this line
			// overwrites the field that pointed to it.
			mapWrapperLayout = (MapWrapperLayout) getActivity().findViewById(R.id.map_wrapper);
			mapWrapperLayout.init(mapView, getPixelsFromDp(getActivity(), 20), getActivity(), R.drawable.marker_ball_green);
			mapWrapperLayout.setMarkerList(markerList);
			mapWrapperLayout.setCurrentMarker(currentMarker);
			mapWrapperLayout.setInfoWindow(view);

			// The adapter from the first run still points at the old wrapper, so it is redirected
			// to the new one.
			baloonWindowAdapter.setMapWrapperLayout(mapWrapperLayout);
		}

		// For one fixed server address, the built-in base map is replaced by an OpenStreetMap tile
		// overlay and zoom is held at 17 or less.
		if (AppState.getServerAddress().equals("mobile.fleetcloud.example")) {
			mapView.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition cameraPosition) {
					// Any camera zoom above 17.999, that is 18 or more, animates back to 17.
					if (cameraPosition.zoom > 17.999) {
						getMap().animateCamera(CameraUpdateFactory.zoomTo(17));
					}
				}
			});

			// MAP_TYPE_NONE hides the built-in base tiles, so only the overlay shows.
			mapView.setMapType(GoogleMap.MAP_TYPE_NONE);
			TileProvider tileProvider = getOpenstreetMapTileProvider();
			TileOverlayOptions overlay = new TileOverlayOptions();
			overlay.tileProvider(tileProvider);
			mapView.addTileOverlay(overlay);
		}
	}

	/**
	 * Returns a 256×256 tile provider that builds URLs as zoom/x/y; for zoom levels outside 2–18
	 * it returns null, which means no tile.
	 */
	public static TileProvider getOpenstreetMapTileProvider() {
		return new UrlTileProvider(256, 256) {
			// The counter belongs to each provider instance and picks the server by counter % 3,
			// so it starts at 1 and requests cycle b, c, a, b and so on.
			public int urlTileCounter = 1;

			@Override
			public URL getTileUrl(int x, int y, int z) {
				if (!checkTileExists(z)) {
					return null;
				}

				// Rotate between the a, b and c tile servers
				String url = null;
				if (urlTileCounter % 3 == 0) {
					url = String.format("http://a.tile.openstreetmap.org/%d/%d/%d.png", z, x, y);
				} else if (urlTileCounter % 3 == 1) {
					url = String.format("http://b.tile.openstreetmap.org/%d/%d/%d.png", z, x, y);
				} else {
					url = String.format("http://c.tile.openstreetmap.org/%d/%d/%d.png", z, x, y);
				}
				urlTileCounter++;

				try {
					return new URL(url);
				} catch (MalformedURLException e) {
					// The fixed pattern filled with integers gives a well-formed URL, so this
					// exception is treated as impossible.
					throw new AssertionError(e);
				}
			}

			public final boolean checkTileExists(int zoom) {
				return zoom >= 2 && zoom <= 18;
			}

		};
	}

	public MapWrapperLayout getMapWrapperLayout() {
		return mapWrapperLayout;
	}
	
	public Marker addMarker(MarkerOptions marker) {
		Marker m = getMap().addMarker(marker);
		// Each marker added this way is also recorded in the wrapper's list, and that list is what
		// initMapView carries over to a new wrapper.
		mapWrapperLayout.addMarkerToMarkelList(m);
		return m;
	}
	
	/**
	 * Rounds to the nearest pixel: 20 dp at density 1.5 gives 20*1.5+0.5 = 30.5, which is cast to
	 * 30.
	 */
	public static int getPixelsFromDp(Context context, float dp) {
	    final float scale = context.getResources().getDisplayMetrics().density;
	    return (int)(dp * scale + 0.5f);
	}
	
	/**
	 * Gathers every point from every object; a null list gives an empty list, and _centerMap then
	 * leaves the camera alone.
	 */
	public void centerMap(ArrayList<CenterAble> objectList) {
		ArrayList<LatLng> latLngsList = new ArrayList<LatLng>();
		
		if (objectList != null) {
			for(CenterAble object : objectList) {
				latLngsList.addAll(object.getPointsToCenterMap());
			}
		}

		_centerMap(latLngsList);
	}
	
	public void centerMap(LatLng latLng) {
		ArrayList<LatLng> latLngsList = new ArrayList<LatLng>();
		latLngsList.add (latLng);
		_centerMap(latLngsList);
	}

	/**
	 * With two or more points, fits their bounding box into the display with 50 px padding and
	 * caps the zoom at 17. With exactly one point, centers on it at zoom 15. With no points or
	 * null, the camera does not move. For example, (50,14) and (51,15) give southwest (50,14) and
	 * northeast (51,15).
	 */
	public final void _centerMap(ArrayList<LatLng> latLngsList) {
		LatLngBounds bounds;
		LatLng northeast, southwest;
		Double _lat, _lng;
		Double minLat, minLng, maxLat, maxLng;
		GoogleMap mapView;
		
		// Min starts at the largest double and max at the most negative, so the first point sets
		// all four values.
		minLat = Double.MAX_VALUE;
		minLng = minLat;
		maxLat = -Double.MAX_VALUE;
		maxLng = maxLat;
		mapView = getMap();
		
		if(latLngsList!=null)
		if (latLngsList.size() > 1) {
			for(LatLng latLng : latLngsList) {
				_lat = latLng.latitude;
				_lng = latLng.longitude;
				minLat = Math.min(minLat, _lat);
				maxLat = Math.max(maxLat, _lat);
				minLng = Math.min(minLng, _lng);
				maxLng = Math.max(maxLng, _lng);
			}

			// The viewport for the bounds is the whole display size, not the fragment's size.
			int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
			int height = getActivity().getWindowManager().getDefaultDisplay().getHeight();
			
			northeast = new LatLng(maxLat, maxLng);
			southwest = new LatLng(minLat, minLng);
	
			bounds = new LatLngBounds(southwest, northeast);
			if (mapView != null) {
				mapView.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, 50));
				// Points close together would zoom in very far, so the result is pulled back to
				// 17.
				if (mapView.getCameraPosition().zoom >= 17) {
					mapView.moveCamera(CameraUpdateFactory.zoomTo(17));
				}
			}
		} else if (latLngsList.size() == 1) {
			mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngsList.get(0), 15));
		}
	}
	
	public void setMapLoadLister(MapLoadLister mapLoadLister) {
		this.mapLoadLister = mapLoadLister;
	}
	
	public GoogleMap getMap(){
		return myMap;
	}
}
