/*
 * Shows the live positions and recent tracks of a chosen set of units on a map and refreshes them
 * by polling the server. load() fills unitList from the activity intent and calls refresh().
 * refresh() sends the group, the tail length and each unit's last known event time as request type
 * 6. The reply goes through onDownloadDataListener into a RealtimeMapTask, which parses it off the
 * main thread into the shared RealtimeListOverlay; onTaskCompleted then redraws, notifies the
 * listener and frees the task slot, and onPostExecute re-posts the 10 s timer. Zone polygons
 * follow a parallel path (request type 5, AreaDrawer, onAreaTaskCompleted), and onPause/onResume
 * stop and restart the timer through the timerHandler field.
 */
package eu.melrito.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.DialogFragment;

import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;

import cz.solledor.nil.BaseMapFragment;
import cz.solledor.nil.util.Configuration;
import cz.solledor.nil.util.Permission;
import cz.solledor.nil.util.PermissionCallback;
import cz.solledor.nil.widget.MapWrapperLayout;

import eu.melrito.dialog.CenterUnitDialog;
import eu.melrito.dialog.MapRealtimeDialog;
import eu.melrito.dialog.MenuDialog;
import eu.melrito.dialog.ProgressDialog;
import eu.melrito.model.LastPosition;
import eu.melrito.model.unit.Info;
import eu.melrito.model.unit.LastMeter;
import eu.melrito.model.unit.Unit;
import eu.melrito.overlay.MapPoint;
import eu.melrito.overlay.PolygonOverlay;
import eu.melrito.overlay.RealtimeListOverlay;
import eu.melrito.overlay.RealtimeOverlay;
import eu.melrito.util.AppState;
import eu.melrito.util.MapUtil;
import eu.melrito.util.RequestData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedSet;
import java.util.TreeSet;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

/**
 * Also takes device location updates, for a "my location" marker, and location permission results
 * from Permission.
 */
public class RealtimeFragment extends BaseMapFragment implements
		GoogleMap.OnMyLocationChangeListener, PermissionCallback {
	/**
	 * Zoom used when the camera jumps to the centred unit on a draw with moveCam; read from
	 * "map.zoom", 15 when nothing is stored.
	 */
	public float savedZoom = 15.0f;
	public GoogleMap gMap;

	/**
	 * Non-null while a reply is being parsed; onDownloadDataListener starts a task only when this
	 * is null, so a position reply arriving meanwhile is not drawn.
	 */
	public RealtimeMapTask realtimeMapTask;
	/**
	 * Maps a picker row to a unit id. Row 0 maps to 0 and means no centring; the map is rebuilt on
	 * each showCenterUnitPicker.
	 */
	public Map<Integer, Integer> unitPicker;  //Pomocna lista vsech aut v kombu potrebna pro pozdejsi nastaveni vystredeni mapy
	/**
	 * Unit id to the time of its last received position, sent as "e[id]" with each request; 0 for
	 * a unit with nothing received yet.
	 */
	public Map<Integer, Integer> unitTimeList = new HashMap<Integer, Integer>();
	public RealtimeListOverlay realtimeListOverlay = new RealtimeListOverlay();
	/**
	 * Seconds of tail sent as "f"; the settings dialog keeps it in 0..3600.
	 */
	public Integer tailLength;
	public Boolean autoShowLabel;
	/**
	 * True until the first drawTrips finishes; that first draw fits all units into view or picks
	 * the single unit for centring.
	 */
	public Boolean initCenterZoom = true;
	/**
	 * Unit the camera follows on each draw; -1 (or any value not above 0) means no following.
	 */
	public Integer centerUnitId = -1;
	
	/*
	 * DATA - zadani auta, urceny k zobrazeni
	 */
	public LinkedHashMap<Integer, Unit> unitList = new LinkedHashMap<Integer, Unit>();

	/**
	 * Implemented by the hosting activity; receives unit id to last position (values may be null)
	 * after each completed refresh.
	 */
	public interface RealtimeFragmentListener {
		public void positionsChange(
				HashMap<Integer, LastPosition> last_positionMap);
	}

	/*
	 * MAP OF AREAS
	 */
	public ArrayList<PolygonOverlay> areaList = new ArrayList<PolygonOverlay>();
	
	/**
	 * Stays null when the activity does not implement the interface, and positionsChange is then
	 * skipped.
	 */
	public RealtimeFragmentListener mListener;
	/**
	 * True until the first completed refresh; that refresh draws with moveCam, and until then a
	 * device location fix with no units centres the map on the device.
	 */
	public boolean onCreate = true;

	/**
	 * Built from the latest device fix and added as a marker at the end of each drawTrips.
	 */
	public MarkerOptions myLocationMarkerOptions = null;
	/**
	 * The string "null" means no info window is open; after a redraw the marker with this title
	 * gets its window reopened.
	 */
	public String titleOfShowMarker = "null"; // pomoci promenne se urci jestli uprostred mapy je focus na auto, nebo se jen stred posune, protoze auto se zvolilo z menu a ne z mapy
	/**
	 * Gate for refresh(): set by the timer, onCreate, addUnit and removeUnit, and cleared when a
	 * position reply arrives.
	 */
	public boolean needRefresh = false;
	/**
	 * Set when the areas reply arrives so that a later onMapLoad does not download them again.
	 */
	public boolean geoLoaded = false;
	/**
	 * The progress dialog is shown for the first position request only.
	 */
	public boolean showLoadingDialog = true;
	public Handler timerHandler = new Handler();
	/**
	 * Each tick forces a refresh. The next tick is posted 10 s after a parse ends, or after a
	 * refresh with no units, so the interval counts from the end of the previous cycle.
	 */
	public Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
        	needRefresh = true;
        	refresh();
        }
    };

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity();

        // Defaults of 300 s and zoom 15 apply when nothing is stored yet.
        tailLength = Configuration.getInt(context, "map.raltime.tail_length", 300);
        autoShowLabel = Configuration.getBoolean(context, "map.realtime.auto_show_label", false);
        savedZoom = Configuration.getInt(context, "map.zoom", 15);

        setHasOptionsMenu(true);
        // Set here so that the first load() really sends a request.
        needRefresh = true;
        if (savedInstanceState != null) {
        	// Dialog pro nastavení Zobrazení je nejjednodušší automaticky zavřít hned pri tvorbě
        	// a nechat uživatele ho v pohodě otevřít dalším kliknutím na tlačítko
        	myDismissDialog(23);
        }
    }

    @Override
    public void onMapLoad() {
    	// Units are loaded and the first request sent before gMap is taken; drawing happens later,
    	// when the reply is parsed.
    	super.onMapLoad();
    	
    	load();
    	
    	gMap = gMapFrag.getMap();
    	// Areas are fetched only when enabled in settings and not already fetched for this
    	// fragment instance.
    	if (Configuration.getBoolean(getActivity(), "map.area", false) && !geoLoaded) {
        	downloadAndDrawArea();
        }
    	
    	initMyLocation();
    }
	
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			// A ClassCastException is printed and swallowed, so a host without the interface
			// simply gets no position updates.
			mListener = (RealtimeFragmentListener) context;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The map is looked up again because the map fragment may hand out a new instance after a
		// pause.
		gMap = gMapFrag.getMap();
		
		// The handler is null only after onPause, so the first resume after onCreate posts
		// nothing; polling then starts from the first completed parse.
		if (timerHandler == null) {
			timerHandler = new Handler();
			timerHandler.postDelayed(timerRunnable, 10*1000);
		}
		
	}

	@SuppressWarnings("unchecked")
	public final void load() {
		Activity a = getActivity();
		// Units come from the "unit_list" parcelable extra, keyed by id, so a repeated id keeps
		// the last entry.
		if (a != null && a.getIntent().getExtras() != null) {
			ArrayList<Unit> units = a.getIntent().getExtras().getParcelableArrayList("unit_list");
			if (units != null) {
				for (Unit unit : units) {
					unitList.put(unit.getId(), unit);
				}
				// No request is sent when the extra has no unit list.
				refresh();
			}
		}
	}

	public final void initMyLocation() {
		// The permission check runs 500 ms later; it is not required, so the map still works
		// without location.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				Permission p = new Permission(RealtimeFragment.this);
				p.setRequired(false);
				p.addPermission(Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_location);
				p.check();
			}
		}, 500);
	}
	
	// Permission response
	@Override
	public void permissionCallback() {
		// Enables the device location layer and routes its fixes to onMyLocationChange.
		gMap.setMyLocationEnabled(true);
		gMap.setOnMyLocationChangeListener(this);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.map_realtime, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPause() {
		
		// Cancelling and dropping the task lets the first reply after resuming start a fresh
		// parse.
		if (realtimeMapTask != null) {
			realtimeMapTask.cancel(true);
			realtimeMapTask = null;
		}
		
		if (timerHandler != null && timerRunnable != null)
			timerHandler.removeCallbacks(timerRunnable);
		// A null handler marks the paused state; onPostExecute and onResume check for it.
		timerHandler = null;
		super.onPause();
	}

	@Override
	public void onDetach() {
		// Unhooks the map callbacks and the listener so nothing reaches this fragment after it
		// leaves the activity.
		if (gMapFrag != null) gMapFrag.setMapLoadLister(null);
		if (gMap != null) gMap.setOnMyLocationChangeListener(null);
		mListener = null;
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		// Dialog pro nastavení Zobrazení se zavře spolu s fragmentem
		myDismissDialog(23);
		super.onDestroy();
	}

	public void addUnit(Unit e) {
		// Uses Unit equality, so adding a unit already present is ignored; the request itself
		// waits for the next timer tick.
		if (!unitList.containsValue(e)) {
			unitList.put(e.getId(), e);
			needRefresh = true;
		}
	}

	public void removeUnit(Unit e) {
		if (unitList.containsValue(e)) {
			needRefresh = true;
			// The overlay and the stored time are dropped too, so adding the unit again later
			// fetches its full tail starting from time 0.
			unitList.remove(e.getId());
			if (realtimeListOverlay.get(e.getId()) != null) {
				realtimeListOverlay.getRealtimeList().remove(e.getId());
			}
			if (unitTimeList.containsKey(e.getId()))
				unitTimeList.remove(e.getId());
		}
	}

	public LinkedHashMap<Integer, Unit> getUnitList() {
		return unitList;
	}
	
	/**
	 * VOLANI SYNCHRONIZACE
	 */
	public void refresh() {
		
		// Returns without a request when there are no units or nothing is pending; with no units
		// and a pending refresh the map is cleared and the timer re-posted, so polling goes on
		// until units appear.
		if ((unitList.size() == 0) || !needRefresh) {
			if (needRefresh) {
				clearMap(gMap);
				timerHandler.postDelayed(timerRunnable, 10*1000);
			}
			return;
		}
		
		titleOfShowMarker = gMapFrag.getMapWrapperLayout().getTitleOfMarkerWithInfoWindowShown(); //Zjistim si titulek Markeru, u ktereho je otevrene Info okenko
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("c", AppState.getActualGroup().getId().toString()));
        params.add(new BasicNameValuePair("f", String.valueOf(tailLength)));

        // Each unit sends its last known event time so the server can answer with newer data only.
        // Example: unit 12 last seen at 1700 adds "e[12]=1700"; a new unit 15 adds "e[15]=0" and
        // gets a 0 entry in unitTimeList.
        for (Entry<Integer, Unit> e : unitList.entrySet()) {
           	Unit u = e.getValue();
           	Integer eventTime = 0;
        	if (unitTimeList.containsKey(u.getId())) {
        		eventTime = unitTimeList.get(u.getId());
        		unitTimeList.remove(u.getId());
        	}
           	unitTimeList.put(u.getId(), eventTime);
           	params.add(new BasicNameValuePair("e["+u.getId().toString()+"]", eventTime.toString()));
        }

		String url = RequestData.prepareUrl("/cnt/mobile/realtimeMap", "https://");
		
		if (showLoadingDialog) {
			ProgressDialog.newInstance(this).show(getFragmentManager(), String.valueOf(PROGRESS_DIALOG));
			showLoadingDialog = false;
		}
		
		// Result type 6 ties the reply to the position branches of onDownloadDataListener, onFail
		// and onTryAgain.
		executeRequestAsyncJsonArray(url, params, 6, false);
	}

	@Override
	public synchronized void onDownloadDataListener(Object result, Response httpResponse, int typeOfResult) {
		// Synchronized so that the check and assignment of realtimeMapTask happen as one step.
		super.onDownloadDataListener(result, httpResponse, typeOfResult);
		if (typeOfResult == 6) {
			// Cleared before parsing, so a later refresh() sends nothing until the timer, addUnit
			// or removeUnit marks it again.
			needRefresh = false;
			if (realtimeMapTask == null) {
				realtimeMapTask = new RealtimeMapTask((JSONArray) result, realtimeListOverlay);
				realtimeMapTask.execute();
			}
		} else if (typeOfResult == 5) {
			// The area reply is parsed off the main thread and handed back through
			// onAreaTaskCompleted.
			geoLoaded = true;
			AreaDrawer areaDrawer = new AreaDrawer((JSONArray) result, RealtimeFragment.this);
			areaDrawer.execute();
		}
	}

	@Override
	public boolean onFail(int typeOfResult) {
		// The loading dialog of the first position request closes when it fails; a retry goes on
		// without it.
		if (typeOfResult == 6) {
			myDismissDialog(PROGRESS_DIALOG);
		}
		return super.onFail(typeOfResult);
	}

	@Override
	public void onTryAgain(int typeOfResult) {
		// Re-sends the request that failed: positions for type 6, zone areas for type 5.
		if (typeOfResult == 6) {
			refresh();
        } else if (typeOfResult == 5) {
			downloadAndDrawArea();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
		// Request codes 9 (centring), 37 (map type) and 23 (display settings) pick the branch in
		// dialogOnBtnClickListener.
		case R.id.centering:
			showCenterUnitPicker();
			break;
		case R.id.layer:
			MenuDialog.newInstance(37, MapUtil.getMapTypeMenuList(), this).show(getFragmentManager(), String.valueOf(37));
			break;
		case R.id.other:
			MapRealtimeDialog.newInstance(tailLength, autoShowLabel, this).show(getFragmentManager(), String.valueOf(23));
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void dialogOnBtnClickListener(int requestCode, DialogFragment dialog, int whichBtn) {
		// Display settings: empty tail text counts as 0. The comparison with the old value happens
		// before clamping, e.g. 5000 becomes 3600 and -5 becomes 0.
		if (requestCode == 23) {
			if (whichBtn == Dialog.BUTTON_POSITIVE) {
				MapRealtimeDialog fragment = (MapRealtimeDialog) dialog;
				String tailLengthStr = fragment.getTailLength();
				int tailLengthInt = 0;
				if (tailLengthStr.trim().length() > 0) {
					tailLengthInt = Integer.parseInt(tailLengthStr);
				}
				if (tailLengthInt != tailLength) {
					// A changed tail length clears all stored times, so the next request asks for
					// each unit's whole tail starting from 0.
					unitTimeList = new HashMap<Integer, Integer>();
				}
				if (tailLengthInt > 3600) {
					tailLength = 3600;
				} else if (tailLengthInt < 0) {
					tailLength = 0;
				} else {
					tailLength = tailLengthInt;
				}
				Configuration.set(getActivity(), "map.raltime.tail_length", tailLength);

				autoShowLabel = fragment.showLabel();
				Configuration.set(getActivity(), "map.realtime.auto_show_label", autoShowLabel);

				boolean showAreas = fragment.showMapArea();
				Configuration.set(getActivity(), "map.area", showAreas);
				// The first enabling downloads the areas; after that only their visibility is
				// toggled.
				if (showAreas && areaList.size() == 0) {
					downloadAndDrawArea();
				} else if (showAreas) {
					showAreas(true);
				} else {
					showAreas(false);
				}
				
				saveExtraSetting(fragment);
				dialog.dismiss();
				// drawTrips adds each unit's marker, tail and circle anew, so the old ones come off first
				realtimeListOverlay.clear();
				// The redraw uses the data already held; the new tail length takes effect with the
				// next request.
				drawTrips(false);
			} else {
				dialog.dismiss();
			}
		} else if (requestCode == 9) {
			
			// Row 0 turns centring off; any other row is turned into a unit id through unitPicker,
			// and the map centres at once, at zoom 15, if that unit has a position.
			if (whichBtn >= 1) {
				this.setCenterUnitId(unitPicker.get(whichBtn));
				RealtimeOverlay mapItem = this.realtimeListOverlay.getRealtimeList().get(this.centerUnitId);
				if (mapItem != null && mapItem.getLastPosition() != null) {
					gMapFrag.getMapWrapperLayout().centerMapOnInfoWindow(mapItem.getMarker(), 15f);
				}
			} else {
				this.setCenterUnitId(-1);
			}
			dialog.dismiss();	
		} else if (requestCode == 37) {
			dialog.dismiss();
			// The chosen row index is stored and passed to setMapType as is. Everything is redrawn
			// because positions are read per map type.
			Configuration.set(getActivity(), "map.type.new", whichBtn);
			gMap.setMapType(whichBtn);
			clearMap(gMap);
			drawTrips(false);
			drawAreas();
		} 
		
	}

	public final void saveExtraSetting(MapRealtimeDialog fragment) {
		Context context = getActivity();	
		// Stores the ten extra-value checkboxes of the settings dialog under "map.extra.*" keys.
		Configuration.set(context, "map.extra.time", fragment.isExtraTime());
		Configuration.set(context, "map.extra.location", fragment.isExtraLocation());
		Configuration.set(context, "map.extra.speed", fragment.isExtraSpeed());
		Configuration.set(context, "map.extra.altitude", fragment.isExtraAltitude());
		Configuration.set(context, "map.extra.temperature", fragment.isExtraTemperature());
		Configuration.set(context, "map.extra.pt100", fragment.isExtraPt100());
		Configuration.set(context, "map.extra.pressure", fragment.isExtraPresure());
		Configuration.set(context, "map.extra.light", fragment.isExtraLight());
		Configuration.set(context, "map.extra.humidity", fragment.isExtraHumimidity());
		Configuration.set(context, "map.extra.battery", fragment.isExtraBattery());

	}

	public final void showCenterUnitPicker() {
		// Units are ordered by Unit's natural ordering; units that compare equal share one row.
		SortedSet<Unit> unitPickerList = new TreeSet<Unit>();
		int centeredUnit = 0;
		if (centerUnitId == 0) {
			centeredUnit = 1;
		}
		
		for (Entry<Integer, Unit> entry : unitList.entrySet()) {
			Unit u = entry.getValue();
			unitPickerList.add(u);
		}
		
		unitPicker = new HashMap<Integer, Integer>();
		CharSequence[] list = new CharSequence[unitPickerList.size()+1];
		
		//List#0 je polozka bez centrovani
		list[0] =getString(R.string.realtime_without_center);
		unitPicker.put(0, 0);
		
		int i = 1;
		// Example: sorted units A (id 7) and B (id 3) with centerUnitId 3 give rows [without, A,
		// B], unitPicker {0:0, 1:7, 2:3} and preselected row 2.
		for (Unit u : unitPickerList) {
			list[i] = u.getTitle();
			unitPicker.put(i, u.getId());
			if (u.getId().intValue() == this.centerUnitId.intValue()) {
				centeredUnit = i;
			}
			i++;
		}

		CenterUnitDialog.newInstance(9, list, centeredUnit, this).show(
				getFragmentManager(), String.valueOf(9));
	}

	public final void drawTrips(boolean moveCam) {

		float zoom = 0f;
		MapWrapperLayout layout = gMapFrag.getMapWrapperLayout();
		String shownMarkerTitle; //Titulek Markeru, u ktereho je otevrene Info okenko ("null" pokud zadne)
		
		shownMarkerTitle = titleOfShowMarker;
		// zoom 0 means a plain camera move; 1 means centring on the marker's info window. Example:
		// no window open, moveCam true and autoShowLabel false give 0, so the camera animates to
		// savedZoom.
		if (shownMarkerTitle.equals("null") && (!moveCam || !autoShowLabel)) { 
			zoom = 0;
		} else {
			zoom = 1;
		}
		// The layout's marker list is rebuilt on each draw, with every unit marker and the
		// location marker added back below.
		layout.clearMarkerList();
		Map<Integer, RealtimeOverlay> realtimeList = realtimeListOverlay
				.getRealtimeList();

		Iterator<Entry<Integer, RealtimeOverlay>> it = realtimeList.entrySet()
				.iterator();
		
		// With one unit its label may open automatically on a moveCam draw, and the first draw
		// picks it for centring; with no units centring is turned off.
		if (realtimeList.size() <= 1) {
			if (it.hasNext()) {
				Entry<Integer, RealtimeOverlay> rtPair = it.next();
				RealtimeOverlay r = rtPair.getValue();
				r.setGMap(gMap);
				r.setContext(getActivity());
				r.addMarker(moveCam && autoShowLabel, gMap.getMapType());
				r.draw(gMap);
				
				if (titleOfShowMarker.equals(r.getMarker().getTitle())) {
					r.getMarker().showInfoWindow();
				}
				
				layout.addMarkerToMarkelList(r.getMarker());
				
				if (this.initCenterZoom)
					this.centerUnitId = rtPair.getKey();
			} else {
				this.centerUnitId = -1;
			}
		} else {
			// Bounds are gathered in integer micro-degrees, and labels never open automatically
			// when several units are shown.
			int mt = gMap.getMapType();
			int maxLat = Integer.MIN_VALUE;
			int maxLng = Integer.MIN_VALUE;
			int minLat = Integer.MAX_VALUE;
			int minLng = Integer.MAX_VALUE;


			while (it.hasNext()) {
				RealtimeOverlay r = it.next().getValue();
				r.setGMap(gMap);
				r.setContext(getActivity());
				r.addMarker(false, mt);
				r.draw(gMap);

				if (titleOfShowMarker.equals(r.getMarker().getTitle())) {
					r.getMarker().showInfoWindow();
				}
				
				layout.addMarkerToMarkelList(r.getMarker());
				
				LastPosition lp = r.getLastPosition();
				if (lp != null) {
					minLat = Math.min(minLat, lp.getLatE6(mt));	
					maxLat = Math.max(maxLat, lp.getLatE6(mt));
					minLng = Math.min(minLng, lp.getLngE6(mt));
					maxLng = Math.max(maxLng, lp.getLngE6(mt));	
				}
			}

			// Divides back to degrees, e.g. 50087654 becomes 50.087654.
			LatLng northeast = new LatLng(maxLat / 1E6, maxLng / 1E6);
			LatLng southwest = new LatLng(minLat / 1E6, minLng / 1E6);
			
			// Only the first draw fits all units into view, with 20 px padding, if any of them has
			// a last position. After that the camera is moved only for the unit chosen for
			// centring.
			if (this.initCenterZoom && minLat <= maxLat) {
				LatLngBounds latLngBounds = new LatLngBounds(southwest, northeast);
				gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 20));
				this.centerUnitId = -1;
			}
		}
		
		// Follows the chosen unit; ids not above 0, including -1, skip this.
		if (this.centerUnitId > 0) {
			RealtimeOverlay mapItem = realtimeList.get(this.centerUnitId);
			if (mapItem != null) {
				LastPosition lastPosition = mapItem.getLastPosition();
				if (lastPosition != null) {
					if (zoom <= 0) {
						if (moveCam) {
							gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(lastPosition.getLatLng(gMap.getMapType()), savedZoom), 500, null);
						} else {
							gMap.animateCamera(CameraUpdateFactory.newLatLng(lastPosition.getLatLng(gMap.getMapType())), 500, null);
						}
					} else {
						if (mapItem.getMarker() != null) {
							if (moveCam) {
								layout.centerMapOnInfoWindow(mapItem.getMarker(), savedZoom);
							} else {
								layout.centerMapOnInfoWindow(mapItem.getMarker());	
							}
						}
					}
				}	
			}
		}

		// The own-location marker is re-added last, after the unit markers.
		if (myLocationMarkerOptions != null) {
			Marker locationMarker = gMap.addMarker(this.myLocationMarkerOptions);
			
			if (titleOfShowMarker.equals(locationMarker.getTitle())) {
				locationMarker.showInfoWindow();
			}
			layout.addMarkerToMarkelList(locationMarker);
		}
		initCenterZoom = false;
	}

	public final LastPosition parseLastPosition(JSONArray jsaLatestPosition) throws JSONException {
		
		// An empty array means no position newer than the time sent and gives null, so the
		// previous position is kept.
		if (jsaLatestPosition.length() == 0)
			return null;

		// The row is [time, lat, lng, data, info]; data holds direction at 0, speed text at 1,
		// meter text at 2 to 13, meter time at 14 and the constructor's last value at 15.
		Integer time = jsaLatestPosition.getInt(0);
		Double lat = jsaLatestPosition.getDouble(1);
		Double lng = jsaLatestPosition.getDouble(2);

		JSONArray jsaPosData = jsaLatestPosition.getJSONArray(3);
		String direction = jsaPosData.getString(0);

		LastPosition output = new LastPosition(time, lat, lng, direction, jsaPosData.getInt(15));

		String speedStr = jsaPosData.getString(1);
		// Empty speed text is stored as null rather than 0.
		if (!speedStr.equals("")) {
			output.setSpeed(Integer.parseInt(speedStr));
		} else {
			output.setSpeed(null);
		}

		LastMeter lm = new LastMeter();
		lm.altitude = jsaPosData.getString(2);
		lm.temperature = jsaPosData.getString(3);
		lm.temperaturePt100 = jsaPosData.getString(4);
		lm.pressure = jsaPosData.getString(5);
		lm.light = jsaPosData.getString(6);
		lm.humidity = jsaPosData.getString(7);
		lm.temperatureIn = jsaPosData.getString(8);
		lm.temperatureOut = jsaPosData.getString(9);
		lm.temperatureSet = jsaPosData.getString(10);
		lm.pressureIn = jsaPosData.getString(11);
		lm.pressureOut = jsaPosData.getString(12);
		lm.batteryVoltage = jsaPosData.getString(13);
		lm.time = jsaPosData.getInt(14);
		output.setLastMeter(lm);


		JSONArray jsaInfo = jsaLatestPosition.getJSONArray(4);
		Info i = new Info();
		// When the info values are missing, the exception is swallowed and the position carries no
		// Info.
		try {
		    i.sos = jsaInfo.getInt(0);
		    i.batteryLevel = jsaInfo.getInt(1);
		    output.setInfo(i);
		} catch (JSONException ex) {
			
		}
		return output;
	}

	public final ArrayList<MapPoint> parsePoints(Integer uiId, JSONArray jsaExtent) throws JSONException {

		ArrayList<MapPoint> extent = new ArrayList<MapPoint>();
		// The unit must be in unitList; reloadData skips any unit that is not before calling this.
		Integer color = unitList.get(uiId).getSetting().lineColor;

		// Each point is [time, lat, lng] and takes the unit's line colour.
		for (int k = 0, cnt = jsaExtent.length(); k < cnt; k++) {
			JSONArray point = jsaExtent.getJSONArray(k);
			Integer eventTime = point.getInt(0);
			Double lat = point.getDouble(1);
			Double lng = point.getDouble(2);
			LatLng point1 = new LatLng(lat, lng);

			MapPoint mapPoint = new MapPoint(point1, color);
			mapPoint.setTime(eventTime);
			extent.add(mapPoint);
		}

		return extent;
	}
	
	/**
	 * Zpracuje stazena data realtime mapy na pozadi a po dokonceni
	 * je preda fragmentu k vykresleni
	 */
 	public class RealtimeMapTask extends AsyncTask<Void, Void, Boolean> {
		
		/**
		 * The same overlay object as the fragment's field at creation time; reloadData changes it
		 * off the main thread.
		 */
		public RealtimeListOverlay realtimeListOverlay;
		public JSONArray data;

		public RealtimeMapTask(JSONArray data, RealtimeListOverlay realtimeListOverlay) {
			this.realtimeListOverlay = realtimeListOverlay;
			this.data = data;
		}

		@Override
		public Boolean doInBackground(Void... params) {
			reloadData(data);
			return true;
		}

		/**
		 * After onPause the handler is null. The result is then not drawn, only the progress
		 * dialog is closed and the task let go, so the replies after the resume are processed.
		 */
		@Override
		public void onPostExecute(Boolean result) {
			if (timerRunnable != null && timerHandler != null) {
				timerHandler.postDelayed(timerRunnable, 10*1000);
	
				// The parse result reaches the fragment only while it is resumed.
				notifyActivityTaskCompleted();
			} else {
				myDismissDialog(PROGRESS_DIALOG);	
				realtimeMapTask = null;
			}
		}
		
		// Volani zpet
		public final void notifyActivityTaskCompleted() {
			// Nothing is drawn once the fragment has no activity.
			if (RealtimeFragment.this.getActivity() != null) {
				onTaskCompleted(this.realtimeListOverlay);
			}
		}

		public final void reloadData(JSONArray data) {
			
			 try {
				// The reply is [server time, units], and each unit row is [id, last position, tail
				// points, state].
				int serverTime = data.getInt(0);
				JSONArray units = data.getJSONArray(1);	
				int l = units.length();
				
				if (l > 0) {
					for (int i = 0; i < l; i++) {
						JSONArray unitData = data.getJSONArray(1).getJSONArray(i);
						Integer unitId = unitData.getInt(0);
							
						Unit u = unitList.get(unitId);
						// A unit removed while its request was under way is left out.
						if (u == null) {
							continue;
						}
						RealtimeOverlay r = this.realtimeListOverlay.get(unitId);
						if (r == null) {
								r = new RealtimeOverlay(gMap, u, RealtimeFragment.this.getActivity());
						} else {									
							// An existing overlay is trimmed against the server time before the
							// new points are added.
							r.removeOld(serverTime);
						}
						
						LastPosition lastPosition = parseLastPosition(unitData.getJSONArray(1));
						if (lastPosition != null) {
							r.setLastPosition(lastPosition);					
							unitTimeList.remove(unitId);
							// The new position time becomes this unit's "e[id]" value in the next
							// request.
							unitTimeList.put(unitId, lastPosition.getTime());
						}
		
						ArrayList<MapPoint> extent = parsePoints(unitId, unitData.getJSONArray(2));
						for(MapPoint m : extent) {
							r.addPoint(m);
						}
										
						u.setState(unitData.getInt(3));
						// A new unit is stored only once it has a position or points.
						if (lastPosition != null || (extent.size() > 0)) {
							this.realtimeListOverlay.set(unitId, r);
						}
					}		
				} else {
					// With no unit rows, every held overlay is still trimmed against the server
					// time and the map is rebuilt from them.
					if (realtimeListOverlay != null) {
						Iterator<Entry<Integer, RealtimeOverlay>> it = realtimeListOverlay.getRealtimeList().entrySet().iterator();
						Map<Integer, RealtimeOverlay> realtimeList = new HashMap<Integer, RealtimeOverlay> ();
						while(it.hasNext()) {
							Entry<Integer, RealtimeOverlay> pairs = it.next();
							Integer unitId = pairs.getKey();
							RealtimeOverlay r = pairs.getValue();
							r.removeOld(serverTime);
							realtimeList.put(unitId, r);
						}
						realtimeListOverlay.getRealtimeList().clear();
						realtimeListOverlay.setRealtimeList(realtimeList);
					}
				}      
			} catch (JSONException e1) {
				// A parse error skips the remaining units; what was parsed so far is still drawn.
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Metoda zajisti vykresleni vsech oblasti na mape, pokud je
	 * zobrazeni oblasti zapnute.
	 */
	public final void drawAreas() {
		if (Configuration.getBoolean(getActivity(), "map.area", false) && areaList.size() != 0) { 
		  for (PolygonOverlay a : areaList) {
			a.draw(gMap);
		  }
		}
	}
	
	/**
	 * Metoda zajisti, aby se uz vykreslene oblasti schovaly a nebo
	 * zobrazily
	 * 
	 * @param showArea - urcuje, jestli oblasti na mape zobrazit nebo ne
	 * 
	 */	
	public final void showAreas(boolean showArea) {
		if (!areaList.isEmpty()) {
			for (PolygonOverlay a : areaList) {
					a.visibleArea(showArea);
				}
		}
	}
	
	//Refresh seznamu areaList
	public void onAreaTaskCompleted(ArrayList<PolygonOverlay> areaList) {
	 	// Replaces the held polygons and draws them when areas are enabled.
	 	this.areaList = areaList;
	 	drawAreas();
	}

	/**
	 * Metoda stahne seznam oblasti ze serveru
	 */
	public final void downloadAndDrawArea() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("c", AppState.getActualGroup().getId().toString()));
		params.add(new BasicNameValuePair("u", Integer.toString(6))); // typ polygonu - Oznaceni ZONA

		final String url= RequestData.prepareUrl("/cnt/mobile/geoFenceList", "https://");
		// Result type 5 sends the reply to AreaDrawer.
		executeRequestAsyncJsonArray(url, params, 5, false);
	}

	/**
	 * @param centerUnitId - ID auta na ktere by se mela centrovat mapa
	 */
	public void setCenterUnitId(Integer centerUnitId) {
		
		this.centerUnitId = centerUnitId;	
	}
	
	/**
	 * Nahradi vrstvy aut nove nactenymi, vykresli je a oznami
	 * nove pozice listeneru
	 */
	 public final void onTaskCompleted(RealtimeListOverlay realtimeListOverlay) {
		    
		 // clear() takes the old drawn items off the map before drawTrips adds them again.
		 boolean zoomAgain = false;
		 if (realtimeListOverlay != null) {
			 if (this.realtimeListOverlay != null) {
		    	this.realtimeListOverlay.clear();
			 }
		    this.realtimeListOverlay = realtimeListOverlay;
		    // Only the first completed refresh draws with moveCam.
		    zoomAgain = onCreate;
		    drawTrips(zoomAgain);
		    drawAreas();
		    this.onCreate = false;

		    if (mListener != null) {
				HashMap<Integer, LastPosition> map = new HashMap<Integer, LastPosition>();
				Map<Integer, RealtimeOverlay> realtimeList = realtimeListOverlay.getRealtimeList();
				for (Entry<Integer, RealtimeOverlay> e : realtimeList.entrySet()) {
					map.put(e.getKey(), e.getValue().getLastPosition());
				}
				mListener.positionsChange(map);
			}
		 }
		 
		 // Closes the dialog and frees the task slot whether or not anything was drawn, so the
		 // next reply can be parsed.
		 myDismissDialog(PROGRESS_DIALOG);
		 realtimeMapTask = null;    
	    }

	@Override
	public void onMyLocationChange(Location location) {
		
		LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
		// Only the marker options are kept; the marker itself appears at the next drawTrips.
		if (!this.isDetached()) {
			MarkerOptions mo = new MarkerOptions();
			mo.position(loc);
			mo.title(getResources().getString(R.string.my_location));
			mo.snippet("");
			mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_transparent));
			myLocationMarkerOptions = mo;

			// Centres on the device only before the first completed refresh and while no units are
			// chosen.
			if (onCreate && unitList.size() == 0) {
				gMapFrag.centerMap(loc);
			}
		}
	}
	
	
	/**
	 * Vlakno je urceno ke zpracovani polygonu oblasti pro mapu
	 */
	public class AreaDrawer extends AsyncTask<Void, Void, Boolean> {
					
		public JSONArray requestData;
		public RealtimeFragment fragment;
		/**
		 * Filled in the background and handed over whole in onPostExecute.
		 */
		public ArrayList<PolygonOverlay> areaList = new ArrayList<PolygonOverlay>();

		public AreaDrawer(JSONArray requestData, RealtimeFragment fragment) {
			this.requestData = requestData;
			this.fragment = fragment;
		}

		@Override
		public Boolean doInBackground(Void... params) {
			
			try {
				for (int i = 0, cnt = requestData.length(); i < cnt; i++) {
					JSONArray area = requestData.getJSONArray(i);
					
					// Each polygon in an area's fourth element becomes its own PolygonOverlay with
					// the area's first three values.
					JSONArray polygonList = area.getJSONArray(3);
					for(int j = 0, cntPolygon = polygonList.length(); j < cntPolygon; j++) {
						PolygonOverlay p = new PolygonOverlay(
						   area.getInt(0),
						   area.getInt(1),
						   area.getString(2),
						   polygonList.getJSONArray(j));
						areaList.add(p);
					}
				}
			} 
			catch (JSONException e) {
				// On a parse error the polygons built so far are still delivered.
				e.printStackTrace();
			}
			return true;
		}

		@Override
		public void onPostExecute(Boolean result) {
			notifyActivityTaskCompleted();
		}

		// Volani zpet
		public final void notifyActivityTaskCompleted() {
			// Skipped when the fragment has left its activity.
			if (fragment != null && fragment.getActivity() != null) {
				fragment.onAreaTaskCompleted(this.areaList);
			}

		}
	}

}
