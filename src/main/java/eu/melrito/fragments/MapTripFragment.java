/*
 * Shows the trips passed in the hosting activity's intent extras for one unit on a map, optionally
 * together with geofence areas. On first map load it posts the trip list to the server in a
 * MapTripTask, turns the returned JSON into a TripListOverlay, draws it with border-crossing and
 * work-stop markers, and fits the camera to it; an AreaDownloader fetches area polygons in
 * parallel when the "map.area" setting is on. Dialogs report back through
 * dialogOnBtnClickListener, keyed by request code: 2 for retry, 29 for map settings and 37 for map
 * layer. onPause cancels and detaches running tasks, and onResume starts fresh ones in place of
 * cancelled ones.
 */
package eu.melrito.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CheckBox;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;

import cz.solledor.nil.BaseMapFragment;
import cz.solledor.nil.exception.ServerErrorException;
import cz.solledor.nil.util.Configuration;
import cz.solledor.nil.widget.MapWrapperLayout;

import eu.melrito.activity.MapRealtimeActivity;
import eu.melrito.dialog.ConfirmDialog;
import eu.melrito.dialog.InfoDialog;
import eu.melrito.dialog.MapDialog;
import eu.melrito.dialog.MenuDialog;
import eu.melrito.dialog.ProgressDialog;
import eu.melrito.manager.JourneyTypeManager;
import eu.melrito.model.Border;
import eu.melrito.model.Work;
import eu.melrito.model.record.DayRecord;
import eu.melrito.model.record.RecordCarTrip;
import eu.melrito.model.record.RecordTrackerTrip;
import eu.melrito.model.unit.Unit;
import eu.melrito.overlay.MapPoint;
import eu.melrito.overlay.PolygonOverlay;
import eu.melrito.overlay.TripListOverlay;
import eu.melrito.overlay.TripOverlay;
import eu.melrito.util.AppState;
import eu.melrito.util.Formater;
import eu.melrito.util.MapUtil;
import eu.melrito.util.RequestData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Response;

import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

/**
 * Trip fragment
 */
public class MapTripFragment extends BaseMapFragment {

	public GoogleMap gMap;
	/**
	 * Raw JSON array from the last trip response; onMapLoad treats null as "not downloaded yet"
	 * and starts a request.
	 */
	public JSONArray data = null;
	/**
	 * Set by onTaskCompleted; drawTrips and centerMap read it, so they must not run before a
	 * download has finished.
	 */
	public TripListOverlay tripListOverlay = null;

	public MapWrapperLayout mapWrapperLayout;
	
	/**
	 * Non-null while a trip download is pending or after onPause has cancelled it; onTaskCompleted
	 * sets it back to null.
	 */
	public MapTripTask task;
	public AreaDownloader areaTask;
	
	/**
	 * Collects every marker added to the map so that mapWrapperLayout can handle clicks on them;
	 * it must be cleared whenever the map is cleared, or it keeps stale markers.
	 */
	public ArrayList<Marker> markerList;
	/**
	 * Replaced whole by onAreaTaskCompleted; an empty list is taken to mean the areas were never
	 * downloaded.
	 */
	public ArrayList<PolygonOverlay> areaList;
	public ArrayList<DayRecord> dayRecordlist;

	public JourneyTypeManager journeyTypeManager;
	public Unit unit;
	
	public boolean showArea;
	
	/**
	 * Constructor
	 */
	public MapTripFragment(){
		// Both lists exist from construction, so the settings and redraw paths can test them
		// before any download has run.
		areaList = new ArrayList<PolygonOverlay>();
		markerList = new ArrayList<Marker>();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		showArea = Configuration.getBoolean(getActivity(), "map.area", false);

		// Needs the hosting activity, so it runs in onCreate and not in the constructor.
		setUnitJourneyTypeManagerDayRecordList();

		setHasOptionsMenu(true);
	}

	public final void setUnitJourneyTypeManagerDayRecordList(){
		Bundle bundle = getActivity().getIntent().getExtras();
    	unit = bundle.getParcelable("unit");
    	
		// The journey type manager maps positive colour codes in the trip JSON to trip colours in
		// getTripListOverlay.
		journeyTypeManager = AppState.getActualGroup().getJourneyTypeManager();
		// "trips" holds the day records whose trips are requested and whose borders and works
		// become markers.
		dayRecordlist = bundle.getParcelableArrayList("trips");
	}
	
    @Override
    public void onMapLoad() {
    	super.onMapLoad();
    	
    	// gMap is only assigned here, and every drawing method depends on it.
    	gMap = gMapFrag.getMap();
    	mapWrapperLayout = gMapFrag.getMapWrapperLayout();
     
		// With no data yet, both downloads start; when data exists and _onSaved is set, the kept
		// overlay is redrawn without a new request.
		if(data == null){
			loadAndDisplayDataFromServer(showArea);
		} else if (_onSaved){
			drawTrips();
			centerMap();
		}
    }

	public final void showLoadingDialog(){
		// Dialog tags match the request codes handled in dialogOnBtnClickListener.
		ProgressDialog
			.newInstance(this)
			.show(getFragmentManager(), String.valueOf(PROGRESS_DIALOG));
	}
	
	public final void showTryAgainDialog(){
		// The loading dialog closes when the request fails; a try again shows a new one.
		myDismissDialog(PROGRESS_DIALOG);
		// Request code 2 sends the button presses of this dialog to the retry branch of
		// dialogOnBtnClickListener.
		ConfirmDialog
			.newInstance(2, getString(R.string.error_occured_loading_title), getString(R.string.error_msg), this)
			.show(getFragmentManager(), String.valueOf(2));
	}

	public final void showMapSettingDialog(){
		// Request code 29 leads to the settings branch, which reads the R.id.map_area checkbox
		// from this dialog.
		MapDialog
			.newInstance(this)
			.show(getFragmentManager(), String.valueOf(29));
	}
    
	/**
	 * Draw trips to map
	 */
    public void drawTrips(){
    	
    	// Draw
 		tripListOverlay.draw(gMap);
 			
 		// Draw markers
 		tripListOverlay.drawEndPointsMarker(gMap, markerList);
 		// Border and work markers go into the same markerList after the end-point markers, so the
 		// wrapper set up below receives all of them.
 		drawBordersMarker();
 		drawWorksMarker();
		
 		// On marker click
 		mapWrapperLayout.setMarkerList(markerList);
    }

    /**
     * Covers tracker trips (type 2) and car trips (types 1 and 8). A type 1 border always gets a
     * marker; a type 2 border gets one only if its time differs from that of the previous border.
     * previousBorder carries over between records and is also updated by borders of other types,
     * which get no marker. Example: two type 2 borders, both at time 1000, yield one marker.
     */
    public final void drawBordersMarker(){
    	
    	Border previousBorder = null;
    	
    	for (DayRecord dayRecord : dayRecordlist) {
    		switch (dayRecord.getType()){
    		// Tracker trip
    		case 2:
    			RecordTrackerTrip trackerTrip = (RecordTrackerTrip)dayRecord.getObject();
    			
    			for (int j = 0, countBorder = trackerTrip.getBorderList().size(); j < countBorder; j++) {
    				Border b = trackerTrip.getBorderList().get(j);
    				
    				// Snippet is the crossing time in the unit's timezone, a newline, then "from →
    				// to"; Html.fromHtml turns the entity into the arrow character.
    				String item = cz.solledor.nil.util.Formater.time(
        					b.position.time,
        					cz.solledor.nil.util.Formater.getFormat(getActivity(), Formater.DATE_TIME_SECOND),
        					unit.getSetting().timezone)
        					+ "\n"
        					+ b.from + " " + Html.fromHtml("&rarr;").toString() + " " + b.to;
    				
    				switch (b.type){
    				case 1:
    					markerList.add(gMap.addMarker(new MarkerOptions()
	        				.position(b.getLatLng())
	        				.title(b.position.name)
	        				.anchor(.5f, .5f)
	        				.snippet(item)
	        				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_clo_1))));
    					
    					break;
    				case 2:
    					// Times are compared as int values, not as object references, so equal
    					// times read from different objects still count as a duplicate.
    					if ((previousBorder == null) || (previousBorder.position.time.intValue() != b.position.time.intValue())) {
    						markerList.add(gMap.addMarker(new MarkerOptions()
    							.position(b.getLatLng())
    							.title(b.position.name)
    							.anchor(.5f, .5f)
    							.snippet(item)
    							.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_clo_2))));
    					}
    					break;
    				}
    				previousBorder = b;
				}
    			
    			break;
    			
    		// Car trip
    		case 1:
    		case 8:
    			RecordCarTrip carTrip = (RecordCarTrip)dayRecord.getObject();
    			
    			for (int j = 0, countBorder = carTrip.getBorderList().size(); j < countBorder; j++) {
    				Border b = carTrip.getBorderList().get(j);
    				
    				String item = cz.solledor.nil.util.Formater.time(
    					b.position.time,
    					cz.solledor.nil.util.Formater.getFormat(getActivity(), Formater.DATE_TIME_SECOND),
    					unit.getSetting().timezone)
    					+ "\n"
    					+ b.from + " " + Html.fromHtml("&rarr;").toString() + " " + b.to;
    				
    				switch (b.type){
    				case 1:
    					markerList.add(gMap.addMarker(new MarkerOptions()
	        				.position(b.getLatLng())
	        				.title(b.position.name)
	        				.anchor(.5f, .5f)
	        				.snippet(item)
	        				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_clo_1))));
    					
    					break;
    				case 2:
    					if ((previousBorder == null) || (previousBorder.position.time.intValue() != b.position.time.intValue())) {
    						markerList.add(gMap.addMarker(new MarkerOptions()
    							.position(b.getLatLng())
    							.title(b.position.name)
    							.anchor(.5f, .5f)
    							.snippet(item)
    							.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_clo_2))));
    					}
    					break;
    				}
    				previousBorder = b;
				}
    			break;
    		}
    	}
    	
    }

    /**
     * Only car trips (types 1 and 8) carry a work list; tracker records add no stop markers.
     */
    public final void drawWorksMarker(){

    	for (DayRecord dayRecord : dayRecordlist) {
    		switch (dayRecord.getType()){
    		// Car trip
    		case 1:
    		case 8:

    			RecordCarTrip carTrip = (RecordCarTrip)dayRecord.getObject();
    			
    			for (Work w : carTrip.getWorkList()) {
					markerList.add(gMap.addMarker(new MarkerOptions()
        				.position(w.getLatLng())
        				.title(w.position.name)
        				.anchor(.5f, .5f)
        				.snippet(cz.solledor.nil.util.Formater.time(
        					w.position.time,
        					cz.solledor.nil.util.Formater.getFormat(getActivity(), Formater.DATE_TIME_SECOND),
        					unit.getSetting().timezone))
        				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_stop))));
				}
    			break;
    		}
    	}
    	
    }
    
	@Override
	public void dialogOnBtnClickListener(int requestCode, DialogFragment dialog, int which) {

		switch (requestCode) {
			
		// Try again
		case 2:
			switch (which) {
			
			// Cancel
			case Dialog.BUTTON_NEGATIVE:
				// Cancelling the retry leaves the screen, since there is nothing to show.
				getActivity().finish();
				break;
			
			// Try again
			case Dialog.BUTTON_POSITIVE:
				// A new task object is needed because an AsyncTask can be executed only once.
				task = new MapTripTask(this);
				showLoadingDialog();
				task.execute();
				break;
			}
			break;

		// Map setting
		case 29:
			
			if (which == Dialog.BUTTON_POSITIVE){
				CheckBox cb = (CheckBox) dialog.getDialog().findViewById(R.id.map_area);
				boolean state = cb.isChecked();
				Configuration.set(getActivity(), "map.area", state);
				// Turning areas on when none are held starts a download, and onAreaTaskCompleted
				// then draws them; otherwise the existing polygons are only made visible or
				// hidden.
				if(state && areaList.size() == 0){
					areaTask = new AreaDownloader(this);
					areaTask.execute();
				} else if(state) {
					if(!areaList.isEmpty())
					for (PolygonOverlay poygonOverlay : areaList) {
						poygonOverlay.visibleArea(true);
					}
				} else {
					if(!areaList.isEmpty())
					for (PolygonOverlay poygonOverlay : areaList) {
						poygonOverlay.visibleArea(false);
					}
				}
			}
			
			// The dialog is dismissed for every button, not just the positive one.
			dialog.dismiss();
			break;


		// Map layer
		case 37:
			
			dialog.dismiss();
			
			// For this dialog, which is the chosen map type; it is saved and applied before the
			// map is cleared.
			Configuration.set(getActivity(), "map.type.new", which);
			gMapFrag.getMap().setMapType(which);
			// clearMap removes every overlay and marker, so markerList is emptied and trips and
			// areas are drawn again; this needs tripListOverlay to be set.
			clearMap(gMap);
			markerList.clear();
			drawTrips();
			showAreas();
			
			break;
		}
	}
	
	/**
	 * Runs on MapTripTask's background thread. The endpoint depends on whether the unit is a
	 * tracker, and only trackers send the "valid_position" extra as g ("1" or "0").
	 */
	public final TripListOverlay getTrips() throws IOException, JSONException, ServerErrorException{

		String url = RequestData.prepareUrl(unit.isTracker() ? "/cnt/mobile/trackerTripMap" : "/cnt/mobile/carTripMap", "https://");
		Bundle bundle = getActivity().getIntent().getExtras();
		boolean validPosition = bundle.getBoolean("valid_position");
		bundle.remove("valid_position");

		List param = new ArrayList<>();
		param.add(new BasicNameValuePair("d", unit.getId().toString()));
		if (unit.isTracker()) {
			param.add(new BasicNameValuePair("g", (validPosition)?"1":"0"));
		}
		for (DayRecord dayRecord : dayRecordlist) {
			switch (dayRecord.getType()){
    		// Tracker trip
    		case 2:
    			RecordTrackerTrip trackerTrip = (RecordTrackerTrip)dayRecord.getObject();
    			// A tracker trip is sent as key i[startTime] with value "endTime,color"; for
    			// example start 1000, end 2000, color 5 gives i[1000]=2000,5. Car trips are sent
    			// only by id under repeated h[] keys.
    			param.add(new BasicNameValuePair(
    					"i[" + trackerTrip.getPositionFrom().time.toString() + "]", 
    					trackerTrip.getPositionTo().time.toString() + "," + trackerTrip.getColor().toString()));
    			break;
    			
    		// Car trip
    		case 1:
    		case 8:
    			RecordCarTrip carTrip = (RecordCarTrip)dayRecord.getObject();
    			param.add(new BasicNameValuePair("h[]", carTrip.getId()));
    			break;
			}
		}
		
		Response response = RequestData.getInstance().post(url, param);
		// The raw array is kept in the data field, and getTripListOverlay reads it from there
		// instead of taking it as an argument.
		data = new JSONArray(response.body().string());
		

		return getTripListOverlay();
	}
    
	/**
	 * Expects each element of data to be an array whose index 0 holds the points as [lat, lng,
	 * colourCode] and whose index 1 holds [startName, endName, startTime, endTime]. Each trip
	 * becomes a TripOverlay, and trips with no points are dropped.
	 */
	public final TripListOverlay getTripListOverlay() throws JSONException{

		TripListOverlay tripListOverlay = new TripListOverlay();
		int countTrip = data.length();
		for (int j=0; j<countTrip; j++) {
						
			JSONArray trip = data.getJSONArray(j).getJSONArray(0);
			TripOverlay tripOverlay = new TripOverlay(getActivity());

			int countPoints = trip.length();
			for (int i=0; i<countPoints; i++) {
				JSONArray p= trip.getJSONArray(i);
				
				Integer color;
				// Negative codes -1 to -5 select fixed colours (yellow, red, the unit's line
				// colour, the tracker ride colour, the tracker parking colour); any other code is
				// looked up as a journey type id.
				if(p.getInt(2) == -1){
					color = Color.rgb(255, 255, 0);
				} else if(p.getInt(2) == -2){
					color = Color.rgb(255, 0, 0);
				} else if(p.getInt(2) == -3){
					color = unit.getSetting().lineColor;
				} else if(p.getInt(2) == -4){
					color = RecordTrackerTrip.TRACKER_TRIP_RIDE_COLOR;
				} else if(p.getInt(2) == -5){
					color = RecordTrackerTrip.TRACKER_TRIP_PARKING_COLOR;
				} else {
					color = journeyTypeManager.getJourneyType(p.getInt(2)).getTripColor();
				}
				
				MapPoint mapPoint;
				// The first point gets the start name and time and the last point the end name and
				// time; a trip with a single point matches i == 0 and so gets only the start
				// label.
				if(i == 0){
					// Start name
					JSONArray startPosition = data.getJSONArray(j).getJSONArray(1);
					String name = startPosition.getString(0);
					String time = cz.solledor.nil.util.Formater.time(
						startPosition.getInt(2),
						cz.solledor.nil.util.Formater.getFormat(getActivity(), Formater.DATE_TIME_SECOND),
						unit.getSetting().timezone);						
					mapPoint = new MapPoint(new LatLng(p.getDouble(0), p.getDouble(1)), color);
					mapPoint.setName("<img src='ic_location'>" + name + "<br><img src='ic_time'> " + time);
				} else if (i==countPoints-1){
					// End name
					JSONArray endPosition = data.getJSONArray(j).getJSONArray(1);
					String name = endPosition.getString(1);
					String time = cz.solledor.nil.util.Formater.time(
						endPosition.getInt(3),
						cz.solledor.nil.util.Formater.getFormat(getActivity(), Formater.DATE_TIME_SECOND),
						unit.getSetting().timezone);						
					mapPoint = new MapPoint(new LatLng(p.getDouble(0), p.getDouble(1)), color);
					mapPoint.setName("<img src='ic_location'>" + name + "<br><img src='ic_time'> " + time);
				} else {
					// Points
					mapPoint = new MapPoint(new LatLng(p.getDouble(0), p.getDouble(1)), color);
				}
				
				tripOverlay.addPoint(mapPoint);

			}

			if(tripOverlay.count() > 0){
				tripListOverlay.addTrip(tripOverlay);
			}

		}
		
		
		return tripListOverlay;
	}

	@Override
	public void onPause() {
		// Cancelling and detaching means a task that finishes later cannot call back into a paused
		// fragment.
		if (task != null) {
			task.cancel(true);
			task.setActivity(null);
		}
		if (areaTask != null) {
			areaTask.cancel(true);
			areaTask.setActivity(null);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A download that onPause cancelled starts again.
		if (task != null && task.isCancelled()) {
			task = new MapTripTask(this);
			task.execute();
		}
		if (areaTask != null && areaTask.isCancelled()) {
			areaTask = new AreaDownloader(this);
			areaTask.execute();
		}
	}

	
	 @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The realtime item is shown only with the "pref_permission_realtime" preference, and in
		// fullscreen mode it is moved to the overflow menu.
		inflater.inflate(R.menu.map_trips, menu);
		
		MenuItem realtime = menu.findItem(R.id.realtime);
		realtime = realtime.setVisible(Configuration.getBoolean(getActivity(), "pref_permission_realtime", false));
		if(Configuration.getBoolean(getActivity(), "pref_fullscreen", false)){
			MenuItemCompat.setShowAsAction(realtime, MenuItem.SHOW_AS_ACTION_NEVER);
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	 }

	 @Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		switch (menuItem.getItemId()) {
		case R.id.layer:
			// Request code 37 returns the index of the chosen map type as which in
			// dialogOnBtnClickListener.
			MenuDialog
				.newInstance(37, MapUtil.getMapTypeMenuList(), this)
				.show(getFragmentManager(), String.valueOf(37));
			
			return true;
		case R.id.other:
    		showMapSettingDialog();
			
			return true;
		case R.id.realtime:

			// The realtime screen is opened with a one-element unit list holding just this unit.
			ArrayList<Unit> unitList = new ArrayList<>();
			unitList.add(unit);
			
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("unit_list", unitList);

			Intent intent = new Intent(getActivity(), MapRealtimeActivity.class);
			intent.putExtras(bundle);

			AppState.startActivity(this, intent);
			
			return true;
		default:
			return super.onOptionsItemSelected(menuItem);
		}
	 }

	public final void loadAndDisplayDataFromServer(boolean showArea){
		// The trip download always shows the loading dialog; the area download runs silently, and
		// only when showArea is true.
		task = new MapTripTask(this);
		showLoadingDialog();
		task.execute();
		if(showArea){
			areaTask = new AreaDownloader(this);
			areaTask.execute();
		}
	}
	/**
	 * Center map to trip
	 */
	public final void centerMap(){
		// _onCreate is cleared at the end, so the camera is fitted only on the first call, not on
		// later redraws.
		if (!_onCreate){
			return;
		}
		
		ArrayList<TripOverlay> trips = tripListOverlay.getTripList();
		if (trips.size() > 0){
			
			// Trip bounds come as integer microdegrees for the current map type and are divided by
			// 1E6; for example 50123456 becomes 50.123456. The camera uses 40 px padding.
			int mapType = gMap.getMapType();
			int minLati = Integer.MAX_VALUE;
			int maxLati = Integer.MIN_VALUE;
			int maxLong = Integer.MIN_VALUE;
			int minLong = Integer.MAX_VALUE;
	
			for (TripOverlay trip : trips) {
				minLati  	= Math.min(minLati,  trip.getMinLat(mapType));
				maxLati  	= Math.max(maxLati,  trip.getMaxLat(mapType));
				minLong  	= Math.min(minLong,  trip.getMinLng(mapType));
				maxLong  	= Math.max(maxLong,  trip.getMaxLng(mapType));
			}
	
			
			LatLng northeast = new LatLng(maxLati/1E6, maxLong/1E6);
	        LatLng southwest = new LatLng(minLati/1E6, minLong/1E6);
	        LatLngBounds bounds = new LatLngBounds(southwest, northeast);
	
			gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 40));
		} else {
			// With no trips at all there are no bounds to show, so an info dialog with code 36
			// tells the user that there is no data.
			InfoDialog
        		.newInstance(36
        			, getString(R.string.maptrip_dialog_no_data_title)
        			, getString(R.string.maptrip_dialog_no_data_text)
        			, this)
        		.show(getFragmentManager(), String.valueOf(36));		}
		_onCreate = false;
	}
	
	/**
	 * Keeps the finished result and the completed flag so that setActivity can still deliver it to
	 * a fragment that attaches after the task is done.
	 */
	public class MapTripTask extends AsyncTask<Void, Void, Boolean> {

		public MapTripFragment fragment = null;
		public boolean completed = false;
		public TripListOverlay data = null;
		
		public MapTripTask(MapTripFragment fragment) {
			this.fragment = fragment;
		}
	
		/** Data from server */
		@Override
		public Boolean doInBackground(Void... params) {
			try {
				// Any IO, JSON or server error turns into false, which leads to the retry dialog
				// in onPostExecute.
				data = getTrips();
			} catch (IOException e) {
				return false;
			} catch (JSONException e) {
				return false;
			} catch (ServerErrorException e) {
				return false;
			}

			return true;
		}

		/** Call in main thread */
		@Override
		public void onPostExecute(Boolean result) {

			// A detached or activity-less fragment ignores the result.
			if (fragment == null || fragment.getActivity() == null) {
				return;
			}

			if (result) {
				this.completed = true;
				notifyActivityTaskCompleted();
			} else {
				showTryAgainDialog();
			}
		}

		/**
		 * Notify activity
		 */
		public final void notifyActivityTaskCompleted() {
			if (null != fragment) {
				fragment.onTaskCompleted(data);
			}
		}
		
	    /**
	     * Set activity
	     */
	    public final void setActivity(MapTripFragment activity) {
	        this.fragment = activity;
	        // A task that already finished hands its result over at once when a fragment attaches.
	        if (this.completed){
	        	notifyActivityTaskCompleted();
	        }
	    }
	}
	
    public final void onTaskCompleted(TripListOverlay tripList) {
    	this.tripListOverlay = tripList;
    	// Clearing task stops onResume from starting the download again.
    	task = null;
    	
    	if (tripList == null){
    		showTryAgainDialog();
    	} else {
    		drawTrips();
    		centerMap();
    		myDismissDialog(PROGRESS_DIALOG);
    	}
    }
    
    public final void showAreas(){
	    // Polygons are drawn only while the setting is on; this runs after an area download and
	    // after a map layer change.
	    if (Configuration.getBoolean(getActivity(), "map.area", false) && !areaList.isEmpty()){
			for (PolygonOverlay poygonOverlay : areaList) {
				poygonOverlay.draw(gMap);
			}
		}
    }
	
	/**
	 * Posts the group id as c and u=6 to the geofence list endpoint. Each area JSON element is
	 * [int, int, name, polygons], and each polygon becomes its own PolygonOverlay that shares the
	 * area's first three values.
	 */
	public class AreaDownloader extends AsyncTask<Void, Void, Boolean> {

		public MapTripFragment fragment = null;
		public boolean completed = false;
		public ArrayList<PolygonOverlay> areaList = new ArrayList<PolygonOverlay>();
		
		public AreaDownloader(MapTripFragment fragment) {
			this.fragment = fragment;
		}
	
		/** Data from server */
		@Override
		public Boolean doInBackground(Void... params) {
			
				List postData = new ArrayList<>();
				postData.add(new BasicNameValuePair("c", AppState.getActualGroup().getId().toString()));
				postData.add(new BasicNameValuePair("u", Integer.toString(6)));
				
				String url = RequestData.prepareUrl("/cnt/mobile/geoFenceList", "https://");
				
				try {
					Response response = RequestData.getInstance().post(url, postData);
					JSONArray data = new JSONArray(response.body().string());
					
					int countArea = data.length();
					for (int j = 0; j < countArea; j++) {
						JSONArray areasJson = data.getJSONArray(j);
						JSONArray polygonsJson = areasJson.getJSONArray(3);
						int countPoligon = polygonsJson.length();
						for (int k = 0; k < (countPoligon); k++) {
							PolygonOverlay area = new PolygonOverlay(areasJson.getInt(0), areasJson.getInt(1) ,areasJson.getString(2), polygonsJson.getJSONArray(k));
							areaList.add(area);
						}
					}
					
					
				} catch (IOException | JSONException e) {
					// IO and JSON errors are only logged; whatever areas were parsed before the
					// error are still delivered, because the task always returns true.
					e.printStackTrace();
				}
			
			return true;
		}

		/** Call in main thread */
		@Override
		public void onPostExecute(Boolean result) {
			this.completed = true;
			notifyActivityTaskCompleted();
		}

		/**
		 * Notify activity
		 */
		public final void notifyActivityTaskCompleted() {
			// Unlike MapTripTask, the check that the fragment is attached to an activity happens
			// here, so setActivity cannot deliver to a detached fragment either.
			if (null != fragment && null != fragment.getActivity()) {
				fragment.onAreaTaskCompleted(areaList);
			}
		}
		
	    /**
	     * Set activity
	     */
	    public final void setActivity(MapTripFragment activity) {
	        this.fragment = activity;
	        if (this.completed){
	        	notifyActivityTaskCompleted();
	        }
	    }
	}

	public void onAreaTaskCompleted(ArrayList<PolygonOverlay> listEnter) {
		// The fragment's list is replaced by the task's own list, not merged with it.
		this.areaList = listEnter;
    	areaTask = null;
    	showAreas();
	}
	
    @Override
    public void onTryAgain(int tag) {	
		
    }
    
}
