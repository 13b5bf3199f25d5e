/*
 * Shows on a map the inputs of one unit, limited to the trip records passed in the launching
 * intent when there are any. onResume requests the points from the server with the unit id and
 * each record's input id. If the map is ready, the response is drawn at once; otherwise it is kept
 * in data until onMapLoad draws it. draw turns each row into an overlay, adds it to the map and
 * centers the map on all of them. The options menu opens a realtime map for this unit or a
 * map-type dialog, whose choice dialogOnBtnClickListener saves and applies.
 */
package eu.melrito.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;

import cz.solledor.nil.BaseMapFragment;
import cz.solledor.nil.util.Configuration;

import eu.melrito.activity.MapRealtimeActivity;
import eu.melrito.dialog.MenuDialog;
import eu.melrito.framework.MyGoogleMapFragment;
import eu.melrito.model.record.DayRecord;
import eu.melrito.model.record.RecordInput;
import eu.melrito.model.unit.Unit;
import eu.melrito.overlay.InputMapOverLay;
import eu.melrito.util.AppState;
import eu.melrito.util.MapUtil;
import eu.melrito.util.RequestData;

import java.util.ArrayList;
import java.util.List;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

public class InputMapFragment extends BaseMapFragment {

	/**
	 * Trip records from the intent; when null, only the unit id is sent with the request.
	 */
	public ArrayList<DayRecord> dayRecordList;
	/**
	 * Data, which will be drawn into the map.
	 */
	public JSONArray data;
	/**
	 * Unit whose inputs are loaded; also passed to the realtime map.
	 */
	public Unit unit;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps dayRecordList, unit and any pending data across
		// configuration changes.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		// read trip list and unit from intent extras
		Bundle bundle = getActivity().getIntent().getExtras();
		// Both extras are read once here, and downloadData relies on unit being set.
		dayRecordList = bundle.<DayRecord>getParcelableArrayList("trips");
		unit = bundle.getParcelable("unit");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.map_sms, menu);

		// realtime len ved ako je zapnuty
		MenuItem item = menu.findItem(R.id.realtime).setVisible(
				Configuration.getBoolean(getActivity(), "pref_permission_realtime", false)
		);

		if (Configuration.getBoolean(getActivity(), "pref_fullscreen", false)) {
			MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_NEVER);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.realtime:
				ArrayList<Unit> listUnits = new ArrayList<>();
				// The realtime activity takes a list, so this single unit is wrapped in a
				// one-element list under unit_list.
				listUnits.add(unit);

				Bundle bundle = new Bundle();
				bundle.putParcelableArrayList("unit_list", listUnits);

				Intent mapI = new Intent(getActivity(), MapRealtimeActivity.class);
				mapI.putExtras(bundle);
				AppState.startActivity(this, mapI);

				result = true;
				break;
			case R.id.layer:
				// 37 serves as both the dialog's request code and its tag, and
				// dialogOnBtnClickListener acts only on that code.
				MenuDialog.newInstance(37, MapUtil.getMapTypeMenuList(), this)
						.show(getFragmentManager(), String.valueOf(37));
				result = true;
				break;
			default:
				// Any other item goes to the base fragment's handling.
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The download is triggered only while the inherited _onCreate flag is set.
		if (_onCreate) {
			downloadData();
		}
	}

	/**
	 * Load input map from server.
	 */
	public final void downloadData() {
		List<NameValuePair> params = new ArrayList<>();
		// Parameter d carries the unit id, and each record adds one h[] entry with its input id,
		// so two trips give d plus two h[] values.
		params.add(new BasicNameValuePair("d", unit.getId().toString()));

		if (dayRecordList != null) {
			for (DayRecord dr : dayRecordList) {
				// Each record's object is cast to RecordInput, so the list must hold input
				// records.
				RecordInput input = (RecordInput) dr.getObject();
				params.add(new BasicNameValuePair("h[]", input.getId()));
			}
		}
		executeRequestAsyncJsonArray(
				RequestData.prepareUrl("/cnt/mobile/inputMap", "https://"),
				params, 4);
	}

	/**
	 * Click on item from layer menu
	 *
	 * @param requestCode id for request
	 * @param dialog      fragment
	 * @param item        selected item from menu
	 */
	@Override
	public void dialogOnBtnClickListener(int requestCode, DialogFragment dialog, int item) {
		if (requestCode == 37) {
			// The chosen item index is saved under map.type.new and passed straight to setMapType.
			Configuration.set(getActivity(), "map.type.new", item);
			gMapFrag.getMap().setMapType(item);
		}
	}

	/**
	 * Draw the layer into the map
	 *
	 * @param data array of objects - input points
	 */
	public final void draw(JSONArray data) {
		// Drawing is skipped once the fragment is no longer added, since the overlays draw with
		// the activity.
		if (!isAdded()) {
			return;
		}

		ArrayList<MyGoogleMapFragment.CenterAble> centeringArray = new ArrayList<>();
		try {
			if (data != null) {
				InputMapOverLay input;
				JSONArray array;
				int rowCount = data.length();
				for (int i = 0; i < rowCount; i++) {
					// Each row is handed whole to InputMapOverLay, which draws itself and also
					// serves as a centering point.
					array = data.getJSONArray(i);
					input = new InputMapOverLay(array);
					input.draw(gMapFrag, getActivity());
					centeringArray.add(input);
				}
				// Centering happens once after all rows are drawn, so the view covers every point.
				if (gMapFrag != null) {
					gMapFrag.centerMap(centeringArray);
				}
			}
		} catch (JSONException e) {
			// A bad row stops the loop, so earlier overlays stay drawn and the map is not
			// centered.
			e.printStackTrace();
		}
	}

	@Override
	public void onMapLoad() {
		// Draws a response that arrived before the map was ready.
		if (data != null) {
			draw(data);
		}
	}

	@Override
	public void onDownloadDataListener(Object responseFromServer, Response response, int requestMode) {
		// Without a loaded map the response is only stored, and onMapLoad draws it later.
		if (gMapFrag != null && gMapFrag.getMap() != null) {
			draw((JSONArray) responseFromServer);
		} else {
			data = (JSONArray) responseFromServer;
		}
	}

	@Override
	public void onTryAgain(int requestMode) {
		// A retry repeats the same request whatever the requestMode.
		downloadData();
	}
}
