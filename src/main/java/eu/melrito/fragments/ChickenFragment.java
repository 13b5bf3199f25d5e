/*
 * Shows readings for the current unit over a time window taken from the activity intent, one row
 * per timestamp with ventilation, target and box temperatures, CO2, fresh air and alarm, and pages
 * that window backward and forward. onCreateView builds the header and list, then downloadData
 * posts the unit, group, window bounds and valid-points flag. onDownloadDataListener keeps the
 * returned JSON array, and parseData appends one ChickenData per row to chickenData, which the
 * adapter reads directly. goPrev and goNext move currentTimeFrom and call reload, which clears the
 * list, redraws the header and downloads again. Times are seconds since the epoch, handled in GMT.
 */
package eu.melrito.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.solledor.nil.BaseFragment;

import eu.melrito.model.ChickenData;
import eu.melrito.model.unit.Unit;
import eu.melrito.util.AppState;
import eu.melrito.util.Formater;
import eu.melrito.util.RequestData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

public class ChickenFragment extends BaseFragment {

	public Unit unit;
	public int currentTimeFrom;
	/**
	 * Window length in seconds; 86400 is a single day, 604800 seven days, and 2592000 is treated
	 * as a calendar month whose real day count is computed.
	 */
	public int currentTimeInterval;
	public boolean showOnlyValidPoints;
	public String pageTitle;
	/**
	 * Last downloaded rows; while non-null, a recreated view on the same fragment instance does
	 * not download again.
	 */
	public JSONArray data;
	public TextView date;
	/**
	 * The adapter holds this same list object, so it is cleared and filled in place and never
	 * reassigned.
	 */
	public ArrayList<ChickenData> chickenData = new ArrayList<ChickenData>();
	public ChickenDataAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getActivity().getIntent().getExtras();
		currentTimeFrom = bundle.getInt("time.from");
		currentTimeInterval = bundle.getInt("interval");
		showOnlyValidPoints = bundle.getBoolean("valid_position");
		pageTitle = bundle.getString("title");
		unit = AppState.getActualUnit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getActivity().setTitle(pageTitle);
		View v = inflater.inflate(R.layout.fragment_chicken, container, false);
		date = (TextView) v.findViewById(R.id.date);
		
		v.findViewById(R.id.btnprevious).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goPrev();
			}
		});
		
		v.findViewById(R.id.btnnext).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goNext();
			}
		});
		
		ListView chickenList = (ListView) v.findViewById(R.id.chickenList);
		adapter = new ChickenDataAdapter(chickenData);
		chickenList.setAdapter(adapter);
		
		// The header is set before the request so the date range shows while data is loading.
		init();
		if (this.data == null)
			downloadData();
		
		return v;
	}
	
	public final void downloadData() {
		int timeTo = getTimeTo();
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("d", unit.getId().toString()));
		params.add(new BasicNameValuePair("c", AppState.getActualGroup().getId().toString()));
		// The window is sent as an inclusive range, from currentTimeFrom to getTimeTo.
		params.add(new BasicNameValuePair("e", String.valueOf(currentTimeFrom)));
		params.add(new BasicNameValuePair("k", String.valueOf(timeTo)));
		params.add(new BasicNameValuePair("g", showOnlyValidPoints ? "1" : "0"));
		
		String url = RequestData.prepareUrl("/cnt/mobile/chickenList", "https://");
		executeRequestAsyncJsonArray(url, params, 1);
	}
	
	public final void reload() {
		// Emptied first so the new response is not appended to the old rows; the adapter is only
		// notified later, in parseData.
		chickenData.clear();
		
		init();
		downloadData();
	}
	
	public final void init() {
		// hlavicka
		String dateFormatPattern = cz.solledor.nil.util.Formater.getFormat(getActivity(), Formater.DATE); 
		String dateText = cz.solledor.nil.util.Formater.time(currentTimeFrom, dateFormatPattern, "GMT");
		// A single date is shown for a one-day window, otherwise "start - end", where end is the
		// last second of the window from getTimeTo.
		if (currentTimeInterval != 86400) {
			dateText += " - "
					+ cz.solledor.nil.util.Formater.time(getTimeTo(), dateFormatPattern, "GMT");
		}
		date.setText(dateText);
	}
	
	@Override
	public void onDownloadDataListener(Object data, Response response,
			int requestType) {
		super.onDownloadDataListener(data, response, requestType);
		this.data = (JSONArray) data;
		
		// An empty response still goes through parseData, so the list is refreshed and shows
		// nothing besides the toast.
		if (this.data.length() == 0) {
			Toast.makeText(getActivity(), getString(R.string.no_data_found), Toast.LENGTH_LONG)
				.show();
		}
		
		parseData();
	}

	/**
	 * Each element is a nine-value array: an int timestamp, then eight strings in ChickenData
	 * constructor order. On JSONException the loop stops, rows already added stay, and the adapter
	 * is still notified.
	 */
	public final void parseData() {
		try {
			for (int i = 0; i < data.length(); i++) {
				JSONArray arr = data.getJSONArray(i);
				
				ChickenData cd = new ChickenData(arr.getInt(0), 
					arr.getString(1),
					arr.getString(2),
					arr.getString(3),
					arr.getString(4),
					arr.getString(5),
					arr.getString(6),
					arr.getString(7),
					arr.getString(8));
				
				this.chickenData.add(cd);
			}
		} catch (JSONException e) {
			
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns the inclusive end: start plus the window's day count times 86400, minus one. For
	 * 604800 this is start + 604799; for 86400 or any other value the count stays 1, giving start
	 * + 86399.
	 */
	public final int getTimeTo() {
		int multiply = 1;
		if (currentTimeInterval != 86400) {
			if (currentTimeInterval == 604800) {
				multiply = 7;
			}
			else if (currentTimeInterval == 2592000) {
				// A month's length is taken in GMT, where the period starts at midnight, so
				// February gives 28 or 29 days.
				Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				c.setTimeInMillis(currentTimeFrom * 1000L);
				// For a start of 0 (1 January 1970 GMT) the count is 31, so the end is 2678399.
				multiply = c.getActualMaximum(Calendar.DAY_OF_MONTH);
			}
		}
		return currentTimeFrom + (multiply * 86400) - 1;
	}
	
	/**
	 * For month windows the step back is the length of the preceding month, found by rolling the
	 * month field back one without changing the year. From 1 April GMT the roll lands on March, 31
	 * days, so 2678400 is subtracted and the new start is 1 March.
	 */
	public final void goPrev() {
		if (currentTimeInterval == 2592000) {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			cal.setTimeInMillis(currentTimeFrom * 1000L);
			cal.roll(Calendar.MONTH, -1);
			currentTimeFrom -= cal.getActualMaximum(Calendar.DAY_OF_MONTH) * 86400;
		}
		else {
			// Other windows step by their fixed number of seconds.
			currentTimeFrom -= currentTimeInterval;
		}
		reload();
	}
	
	/**
	 * For month windows the step forward is the length of the current month: from 1 February in a
	 * 28-day year, 2419200 is added and the start becomes 1 March.
	 */
	public final void goNext() {
		if (currentTimeInterval == 2592000) {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			cal.setTimeInMillis(currentTimeFrom * 1000L);
			currentTimeFrom += cal.getActualMaximum(Calendar.DAY_OF_MONTH) * 86400;
		}
		else {
			currentTimeFrom += currentTimeInterval;
		}
		reload();
	}
	
	/**
	 * Keeps a row's subviews in the row's tag so a recycled row skips the findViewById lookups.
	 */
	public static class ChickenHolder {
		public TextView time;
		public TextView date;
		public TextView ventilation;
		public TextView targetTemperature;
		public TextView temperatureBox1;
		public TextView temperatureBox2;
		public TextView temperatureBox3;
		public TextView CO2;
		public TextView freshAir;
		public View alarmFrame;
		public TextView alarm;
	}
	
	/**
	 * Date and time patterns are fetched once here and reused for every row.
	 */
	public class ChickenDataAdapter extends BaseAdapter {

		public ArrayList<ChickenData> chickenData;
		public String formatDate;
		public String formatTime;
		
		public ChickenDataAdapter(ArrayList<ChickenData> data) {
			chickenData = data;
			
			formatDate = cz.solledor.nil.util.Formater.getFormat(getActivity(), Formater.DATE);
			formatTime = cz.solledor.nil.util.Formater.getFormat(getActivity(), Formater.TIME);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChickenData data = (ChickenData) getItem(position);
			View v = convertView;
			ChickenHolder holder;
			
			// A null convertView means a new row must be inflated and its holder built; otherwise
			// the holder stored on the recycled row is reused.
			if (v == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater(); 
				v = inflater.inflate(R.layout.component_chicken_item, parent, false); 
					
				holder = new ChickenHolder();
				holder.time = (TextView) v.findViewById(R.id.time);
				holder.date = (TextView) v.findViewById(R.id.date);
				holder.ventilation = (TextView) v.findViewById(R.id.ventilation);
				holder.targetTemperature = (TextView) v.findViewById(R.id.targetTemperature);
				holder.temperatureBox1 = (TextView) v.findViewById(R.id.temperatureBox1);
				holder.temperatureBox2 = (TextView) v.findViewById(R.id.temperatureBox2);
				holder.temperatureBox3 = (TextView) v.findViewById(R.id.temperatureBox3);
				holder.CO2 = (TextView) v.findViewById(R.id.CO2);
				holder.freshAir = (TextView) v.findViewById(R.id.freshAir);
				holder.alarmFrame = v.findViewById(R.id.alarmFrame);
				holder.alarm = (TextView) v.findViewById(R.id.alarm);
				v.setTag(holder);
			}
			else {
				holder = (ChickenHolder) v.getTag();
			}
			
			// Row times use the two-argument Formater.time, without the "GMT" argument the header
			// passes.
			holder.time.setText(cz.solledor.nil.util.Formater.time(data.getTimestamp(), formatTime));
			holder.date.setText("(" + cz.solledor.nil.util.Formater.time(data.getTimestamp(), formatDate) + ")");
			holder.ventilation.setText(data.getVentilation());
			holder.targetTemperature.setText(data.getTargetTemperature());
			holder.temperatureBox1.setText(data.getTemperatureBox1());
			holder.temperatureBox2.setText(data.getTemperatureBox2());
			holder.temperatureBox3.setText(data.getTemperatureBox3());
			holder.CO2.setText(data.getCO2());
			holder.freshAir.setText(data.getFreshAir());
			holder.alarm.setText(data.getAlarm());
			// Visibility is set in both branches because a recycled row may still carry the
			// previous row's state.
			if (data.getAlarm().isEmpty())
				holder.alarmFrame.setVisibility(View.GONE);
			else
				holder.alarmFrame.setVisibility(View.VISIBLE);
			
			return v;
		}

		@Override
		public int getCount() {
			return chickenData.size();
		}

		@Override
		public Object getItem(int position) {
			return chickenData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no id of their own, so the position serves as the id.
			return position;
		}
	}
	
}
