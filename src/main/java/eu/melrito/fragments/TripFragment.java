/*
 * Shows one unit's records for a day, week or month window as an expandable list with one group
 * per day, and lets the user page the window, switch tabs, select records, and open them in map,
 * editor or graph screens. downloadData asks the server for the tab list of the window.
 * onDownloadDataListener then starts a TripTask, which parses the tabs (loadTabs) and loads the
 * current tab's records (loadTripList) off the UI thread. It then hands the list to the adapter
 * and calls onTaskCompleted. timeFrom, timeInterval, currentTab, prevTab and list are the state
 * these steps share. Dialog answers come back through dialogOnBtnClickListener, matched by their
 * request codes.
 */
package eu.melrito.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;

import cz.solledor.nil.BaseFragment;
import cz.solledor.nil.exception.ServerErrorException;
import cz.solledor.nil.util.Configuration;
import cz.solledor.nil.util.Formater;
import cz.solledor.nil.util.GooglePlayService;

import eu.melrito.activity.ChickenActivity;
import eu.melrito.activity.ExpenseActivity;
import eu.melrito.activity.FuelingActivity;
import eu.melrito.activity.InputMapActivity;
import eu.melrito.activity.MapRealtimeActivity;
import eu.melrito.activity.MapTripActivity;
import eu.melrito.activity.MeterGraphActivity;
import eu.melrito.activity.NoticeMapActivity;
import eu.melrito.activity.PreferencesTripActivity;
import eu.melrito.activity.SpeedGraphActivity;
import eu.melrito.activity.TrackerEventActivity;
import eu.melrito.activity.TripDetailActivity;
import eu.melrito.dialog.ConfirmDialog;
import eu.melrito.dialog.DatePickerDialog;
import eu.melrito.dialog.InfoDialog;
import eu.melrito.dialog.MenuDialog;
import eu.melrito.dialog.ProgressDialog;
import eu.melrito.model.MenuItem;
import eu.melrito.model.MenuItemGroup;
import eu.melrito.model.record.DayList;
import eu.melrito.model.record.DayRecord;
import eu.melrito.model.record.DayRecordList;
import eu.melrito.model.record.RecordCarTrip;
import eu.melrito.model.record.RecordExpense;
import eu.melrito.model.record.RecordFueling;
import eu.melrito.model.record.RecordNotice;
import eu.melrito.model.unit.Tab;
import eu.melrito.model.unit.Unit;
import eu.melrito.util.AppState;
import eu.melrito.util.RequestData;
import eu.melrito.widget.DayRecordItemAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

public class TripFragment extends BaseFragment implements ExpandableListView.OnChildClickListener {
	// time spans in seconds
	private static final int DAY = 86400;
	/**
	 * Seven days in seconds; paging and the request range use it as a plain span.
	 */
	private static final int WEEK = 604800;
	/**
	 * Thirty days in seconds; in paging and in the request range it only selects month mode, and
	 * the real month length is read from a GMT calendar.
	 */
	private static final int MONTH = 2592000;

	/**
	 * Codes come back through different callbacks: dialog request types reach
	 * dialogOnBtnClickListener, download request types reach onDownloadDataListener, onFail and
	 * onTryAgain, and DIALOG_RETRY and ERROR_DATA are results of loadTripList that pick the error
	 * dialog.
	 */
	private static final int DIALOG_PROGRESS = 1;
	private static final int DIALOG_RETRY = 2;
	private static final int REQUEST_RETRY = 2;
	private static final int REQUEST_DELETE = 7;
	private static final int REQUEST_SETTINGS_CHANGED = 7;
	private static final int REQUEST_TAB_LIST = 8;

	private static final int REQUEST_DATE = 8;
	private static final int DIALOG_SELECT_TRIP = 13;
	private static final int ERROR_DATA = 15;
	private static final int DIALOG_DELETE_CONFIRM = 19;
	private static final int DIALOG_OPTIONS = 25;
	private static final int DIALOG_TABS = 30;
	private static final int REQUEST_TRACKER_EVENT = 12451;

	/**
	 * Tab types as returned by Tab.getType(); the basic, live, stops and inputs tabs fill the list
	 * here, while the sensor tabs and TAB_CHICKENS open an activity of their own from
	 * loadTripList.
	 */
	private static final int TAB_BASIC = 1;
	private static final int TAB_LIVE = 2;
	private static final int TAB_STOPS = 3;
	private static final int TAB_INPUTS = 4;
	private static final int TAB_SENSORS = 5;
	private static final int TAB_SENSOR_FILLING = 6;
	private static final int TAB_SENSOR_VALUES = 7;
	private static final int TAB_CHICKENS = 9;

	/**
	 * Record types as returned by DayRecord.getType(); car, active car, tracker, notice and
	 * transport records count as trips that can be selected and mapped, fueling and expense
	 * records can be edited and deleted, and events open TrackerEventActivity.
	 */
	private static final int DAY_RECORD_CAR_TRIP = 1;
	private static final int DAY_RECORD_TRACKER_TRIP = 2;
	private static final int DAY_RECORD_FUELING = 3;
	private static final int DAY_RECORD_EXPENSE = 4;
	private static final int DAY_RECORD_EVENT = 5;
	private static final int DAY_RECORD_NOTICE = 6;
	private static final int DAY_RECORD_TRANSPORT_TRIP = 7;
	private static final int DAY_RECORD_ACTIVE_CAR_TRIP = 8;

	/**
	 * Permission codes passed to unit.hasPermission; they gate the map menu item and the map,
	 * fueling and expense options in getOptions.
	 */
	private static final int CAR_SHOW_MAP = 512;
	private static final int CAR_ADD_FUELING = 2048;
	private static final int CAR_ADD_AND_EDIT_EXPENSE = 16384;

	/**
	 * Read from the activity intent in onCreate; its id goes with every request.
	 */
	public Unit unit;
	/**
	 * Filled by loadTripList on the task's background thread; while it is null onCreateView
	 * downloads, otherwise a recreated view reuses it without a request.
	 */
	public DayList list;
	
	public ExpandableListView listView;
	public DayRecordItemAdapter dayRecordAdapter;
	/**
	 * Window start in seconds since the epoch; onCreate and the date picker set it to a GMT
	 * midnight, and paging moves it by timeInterval or by whole months.
	 */
	public int timeFrom = 0;
	/**
	 * Picks the expand or collapse title in onPrepareOptionsMenu.
	 */
	public boolean isAllExpanded = false;
	
	/**
	 * Picks the select or unselect title in onPrepareOptionsMenu; set by selectAllRecordsInAllDays
	 * and onTripSelect.
	 */
	public boolean isAllSelected = false;
	
	/**
	 * Record last clicked in onChildClick; the options dialog handler acts on it.
	 */
	public DayRecord selectedRecord;
	
	/**
	 * Toggled from the menu; passed to the live tab load and to the graph and map activities as
	 * valid_position.
	 */
	public boolean valid = true;
	public View rootView;
	/**
	 * Parameters of the last delete, kept so onTryAgain can send the same request again.
	 */
	public NameValuePair[] lastParams;
	
	/**
	 * DAY, WEEK or MONTH; the date picker resets it to DAY.
	 */
	public int timeInterval;
	/**
	 * The running load; a new load cancels it first, and onTaskCompleted clears it.
	 */
	public TripTask tripTask;
	/**
	 * Built by loadTabs; the tab menu item ids are indexes into this list.
	 */
	public ArrayList<Tab> tabArrayList;
	/**
	 * currentTab is the tab whose records are loaded; prevTab is the last tab shown as a list,
	 * restored when a graph tab opens its own activity instead.
	 */
	public Tab currentTab;
	public Tab prevTab;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The unit is required: onCreate reads its time, and most later methods use it.
		unit = getActivity().getIntent().getParcelableExtra("unit");
		timeFrom = getActivity().getIntent().getIntExtra("go_to_date", 0);
		timeInterval = getActivity().getIntent().getIntExtra("interval", DAY);
		
		if (timeFrom == 0) {
			// Without a go_to_date extra, the window starts at the unit's own time converted with
			// its timezone setting.
			timeFrom = Formater.toGmtTime(unit.getTime(), unit.getSetting().timezone);
			// Truncates to midnight, e.g. 1000000 % 86400 = 49600, so 1000000 becomes 950400.
			timeFrom = timeFrom - (timeFrom%DAY);
		}
		// Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
		// fragment.
		this.setHasOptionsMenu(true);
		
		// selectedRecord is not kept in the saved state, so an options dialog restored with the
		// fragment is closed before its buttons can be used.
		if (savedInstanceState != null) {
			myDismissDialog(DIALOG_OPTIONS);
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, which the lint suppression above allows.
		rootView = inflater.inflate(R.layout.fragment_trip, null);
		listView = (ExpandableListView) rootView.findViewById(R.id.listView);
		
		rootView.findViewById(R.id.btnprevious).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goPrev();
			}
		});
		rootView.findViewById(R.id.btnnext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goNext();
			}
		});
		rootView.findViewById(R.id.btn_change_tab).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// One menu item per tab, with the tab's index as its id, so the chosen button
				// arrives in changeTab as a position in tabArrayList; the icon depends on the tab
				// type.
				ArrayList<MenuItemGroup> groups = new ArrayList<MenuItemGroup>();
				
				MenuItemGroup group = new MenuItemGroup();
				int i = 0;
				for (Tab tab : tabArrayList) {
					int icon;
					switch (tab.getType()) {
					case TAB_BASIC:
					case TAB_LIVE:
						icon = R.drawable.menu_last_trips;
						break;
					case TAB_SENSORS:
					case TAB_SENSOR_FILLING:
					case TAB_SENSOR_VALUES:
						icon = R.drawable.menu_graph;
						break;
					case TAB_STOPS:
						icon = R.drawable.menu_show_events;
						break;
					case TAB_INPUTS:
						icon = R.drawable.menu_input_list;
						break;
					default: 
						icon = R.drawable.menu_show_events;
						break;
					}
					group.addItem(new MenuItem(icon, tab.getDescription(), i, true));
					i++;
				}
				// The dialog opens only when there is at least one tab.
				if (group.size() > 0) {
					groups.add(group);
				}
				if (groups.size() > 0) {
					MenuDialog dialog = MenuDialog.newInstance(DIALOG_TABS, groups, TripFragment.this);
					dialog.show(getFragmentManager(), String.valueOf(DIALOG_TABS));
				}
			}
		});
		
		// A new adapter is made for each view; it gets either the kept list or, after the
		// download, the task's result.
		dayRecordAdapter = new DayRecordItemAdapter(this, unit);

		if (list == null) {			
			downloadData();
		} else {
			dayRecordAdapter.setData(list);
		}

		// Needs rootView, so it can only run after the layout is inflated.
		changePrevButtonVisibility();
		
		listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				// the menu offers "collapse all" while at least one group is still expanded
				boolean expanded = false;
				int count = dayRecordAdapter.getGroupCount();
				for (int i = 0; i < count; i++) {
					if (listView.isGroupExpanded(i)) {
						expanded = true;
						break;
					}
				}
				// The flag follows the real state after a manual collapse, so the menu title stays
				// right.
				isAllExpanded = expanded;
				updateMenu();
			}
		});
		// Child clicks open the record options in onChildClick.
		listView.setOnChildClickListener(this);
		listView.setAdapter(dayRecordAdapter);
		return rootView;
	}

	/**
	 * In month mode the GMT calendar is rolled back one month, and that month's length is
	 * subtracted, so from the first of a month after a 30-day month timeFrom drops by 30*86400 =
	 * 2592000 to the previous first; other intervals subtract timeInterval seconds, e.g. 604800
	 * for a week.
	 */
	public void goPrev() {
		if (timeInterval == MONTH) {
			Calendar cDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			cDate.setTimeInMillis(timeFrom*1000L);
			cDate.roll(Calendar.MONTH, -1);
			timeFrom -= cDate.getActualMaximum(Calendar.DAY_OF_MONTH)*DAY;
		} else {
			timeFrom -= timeInterval;
		}
		// Loads tabs and records again for the new window.
		reload();
	}

	/**
	 * In month mode the step is the length of the month holding timeFrom, so from the first of a
	 * 31-day month timeFrom grows by 2678400 to the next first.
	 */
	public void goNext() {
		if (timeInterval == MONTH) {
			Calendar cDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			cDate.setTimeInMillis(timeFrom*1000L);
			timeFrom += cDate.getActualMaximum(Calendar.DAY_OF_MONTH)*DAY;
		} else {
			timeFrom += timeInterval;
		}
		reload();
	}

	public final void downloadData() {
		// Runs first, so the previous button matches the new timeFrom before any data arrives.
		changePrevButtonVisibility();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The unit id is sent as d, the window start as e, and the inclusive window end as k.
		params.add(new BasicNameValuePair("d", unit.getId().toString()));
		
		Calendar cDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cDate.setTimeInMillis(timeFrom*1000L);
		
		int days = 1;
		switch (timeInterval) {
		case DAY:
			days = 1;
			break;
		case WEEK:
			days = 7;
			break;
		case MONTH:
			// The month length is taken in GMT, where timeFrom is midnight, as goPrev and goNext
			// measure months.
			days = cDate.getActualMaximum(Calendar.DAY_OF_MONTH);
			break;
		}

		params.add(new BasicNameValuePair("e", String.valueOf(timeFrom)));
		// The end is the last second of the window, e.g. a week from 950400 ends at
		// 950400+604800-1 = 1555199.
		params.add(new BasicNameValuePair("k", String.valueOf(timeFrom+days*DAY-1)));

		String urlLine = RequestData.prepareUrl("/cnt/mobile/tabList", "https://");
		// The progress dialog stays open until onTaskCompleted, the task's error path or onFail
		// closes it.
		ProgressDialog dialog = ProgressDialog.newInstance(this);
		dialog.show(getFragmentManager(), String.valueOf(DIALOG_PROGRESS));
		executeRequestAsyncJsonArray(urlLine, params, REQUEST_TAB_LIST, false);
	}
	
	@Override
	public void onDownloadDataListener(Object result, Response response, int requestType) {
		super.onDownloadDataListener(result, response, requestType);
		if (requestType == REQUEST_TAB_LIST) {
			if (tripTask != null) {
				// A cancelled AsyncTask does not get onPostExecute, so the older task cannot
				// overwrite the adapter data.
				tripTask.cancel(true);
				tripTask = null;
			}
			tripTask = new TripTask(this, (JSONArray) result);
			tripTask.execute();
		} else if (requestType == REQUEST_DELETE) {
			reload();
		}
	}

	@Override
	public void dialogOnBtnClickListener(int requestType, DialogFragment dialog, int buttonType) {
		switch(requestType) {
			case DIALOG_SELECT_TRIP:
				dialog.dismiss();
				break;

			case REQUEST_RETRY:
				dialog.dismiss();
				// Only the positive button of the retry dialog starts a new download; the other
				// just closes it.
				if (buttonType == Dialog.BUTTON_POSITIVE) {
					downloadData();
				}
				break;

			case DIALOG_DELETE_CONFIRM:
				if (buttonType == Dialog.BUTTON_POSITIVE) {
					// The record comes from the activity's intent, where the options handler put
					// it before opening this confirmation.
					DayRecord delete = (DayRecord)
							getActivity().getIntent().getExtras().get("delete_day_record");
					
					NameValuePair[] params = new NameValuePair[3];
					params[0] = new BasicNameValuePair("d", unit.getId().toString());
					String id = "";
					String method = "";
					if (delete != null) {
						// Fueling sends method 2 and expense method 3, each with that record's own
						// id.
						if (delete.getType() == DAY_RECORD_FUELING) {
							id = ((RecordFueling) delete.getObject()).getId().toString();
							method = "2";
						} else if (delete.getType() == DAY_RECORD_EXPENSE) {
							id = ((RecordExpense) delete.getObject()).getId().toString();
							method = "3";
						} 
						
						params[1] = new BasicNameValuePair("m", method);
						params[2] = new BasicNameValuePair("n", id);
						// Stored before the request so onTryAgain can send the same parameters
						// again.
						lastParams = params;
						delteItem();
					}
				} 
				// Closed after either button; only the positive one deletes.
				dialog.dismiss();
				break;
			case DIALOG_OPTIONS:
				dialog.dismiss();
				Bundle args;
				Intent intent;
				// buttonType is the id of the MenuItem picked from getOptions: 0 map, 1 expense, 2
				// or 4 delete, 3 fueling, 5 trip details.
				switch (buttonType) {
					case 0:
						// Trip-like records are marked selected and opened alone on a map; any
						// other type does nothing here.
						int type = selectedRecord.getType();
						if (type == DAY_RECORD_CAR_TRIP || type == DAY_RECORD_ACTIVE_CAR_TRIP) {
							selectedRecord.setSelected(true);
							showSelectedTrip(selectedRecord);
						} else if (type == DAY_RECORD_TRACKER_TRIP) {
							selectedRecord.setSelected(true);
							showSelectedTrip(selectedRecord);
						} else if (type == DAY_RECORD_NOTICE) {
							selectedRecord.setSelected(true);
							showSelectedTrip(selectedRecord);
						} else if (type == DAY_RECORD_TRANSPORT_TRIP) {
							selectedRecord.setSelected(true);
							showSelectedTrip(selectedRecord);
						}
						break;
					case 1:
						args = new Bundle();
						args.putParcelable("day_record", selectedRecord);
						intent = new Intent(getActivity(), ExpenseActivity.class);
						intent.putExtras(args);
						// Request code 0; a RESULT_OK from the editor makes onActivityResult
						// reload the window.
						AppState.startActivityForResult(this, intent, 0);
						break;
					case 2:
					case 4:
						getActivity().getIntent().putExtra("delete_day_record", selectedRecord);
						ConfirmDialog dialogR = ConfirmDialog.newInstance(DIALOG_DELETE_CONFIRM, getString(R.string.confirm_delete), this);
						dialogR.show(getFragmentManager(), String.valueOf(DIALOG_DELETE_CONFIRM));
						break;
					case 3:
						args = new Bundle();
						args.putParcelable("day_record", selectedRecord);
						intent = new Intent(getActivity(), FuelingActivity.class);
						intent.putExtras(args);
						AppState.startActivityForResult(this, intent, 0);
						break;
					case 5:
						args = new Bundle();					
						args.putParcelable("day_record", selectedRecord);
						intent = new Intent(getActivity(), TripDetailActivity.class);
						intent.putExtras(args);
						AppState.startActivityForResult(this, intent, 0);
				}
				break;
			case DIALOG_TABS:
				dialog.dismiss();
				// buttonType is the tab index given as the item id in the tab menu.
				changeTab(buttonType);
				break;
		}
	}
	
	@Override
	public void dialogOnDateSetListener(int requestType, DialogFragment dfragment, int year, int month, int day) {
		dfragment.dismiss();
		
		Calendar cDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cDate.set(year, month, day, 0, 0, 0);
		// Calendar.set leaves the current milliseconds in place, and the integer division by 1000
		// drops them, so timeFrom is exact midnight.
		timeFrom = (int)(cDate.getTimeInMillis()/1000);
		// A picked date always shows a single day, whatever interval was active before.
		timeInterval = DAY;
		
		downloadData();
	}

	/**
	 * Each element of the reply is itself an array parsed into a Tab; tabs that are not known are
	 * skipped.
	 */
	public final void loadTabs(JSONArray array) {
		tabArrayList = new ArrayList<Tab>();
		try {
			Tab tab;
			for (int i = 0; i < array.length(); i++) {
				tab = new Tab(array.getJSONArray(i));
				if (!tab.isKnown()) {
					continue;
				}
				tabArrayList.add(tab);
				// Old current and previous tabs are swapped for the new objects with the same type
				// and object id, so both point into the fresh list.
				if (currentTab != null 
						&& currentTab.getType() == tab.getType() 
						&& currentTab.getObjectId() == tab.getObjectId()) {
					currentTab = tab;
				}
				if (prevTab != null 
						&& prevTab.getType() == tab.getType() 
						&& prevTab.getObjectId() == tab.getObjectId()) {
					prevTab = tab;
				}
			}
			// On the first load the first tab becomes current, and also previous.
			if (currentTab == null) {
				currentTab = tabArrayList.get(0);
			}
			if (prevTab == null) {
				prevTab = currentTab;
			}
		} catch (JSONException e) { e.printStackTrace(); }
	}
	
	/**
	 * Runs on the TripTask background thread; it returns -1 on success, DIALOG_RETRY on IO or JSON
	 * errors and ERROR_DATA on a server error, and onPostExecute picks the dialog from that.
	 */
	public final int loadTripList() {
		try {
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			calendar.setTimeInMillis(timeFrom*1000L);

			// Same day count and inclusive end as downloadData, so the records cover the window
			// the tabs were asked for.
			int days = 1;
			switch (timeInterval) {
				case DAY:
					days = 1;
					break;
				case WEEK:
					days = 7;
					break;
				case MONTH:
					days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
					break;
			}
			Intent intent = null;
			switch (currentTab.getType()) {
			case TAB_BASIC:
				list = unit.loadTripList(timeFrom, timeFrom+days*DAY-1, this);
				break;
			case TAB_LIVE:
				// The live tab also passes the valid flag.
				list = unit.loadTripList(timeFrom, timeFrom+days*DAY-1, valid, this);
				break;
			case TAB_INPUTS:
				list = unit.loadInputList(timeFrom, timeFrom+days*DAY-1, currentTab.getObjectId(), this);
				break;
			case TAB_SENSORS:
				{
					intent = new Intent(getActivity(), SpeedGraphActivity.class);
					Bundle args = new Bundle();
					args.putInt("time.from", timeFrom);
					args.putBoolean("valid_position", valid);
					args.putInt("interval", timeInterval);
					args.putString("title", currentTab.getDescription());
					intent.putExtras(args);
					break;
				}
			case TAB_SENSOR_FILLING:
				{
					intent = new Intent(getActivity(), MeterGraphActivity.class);
					Bundle args = new Bundle();
					args.putInt("time.from", timeFrom);
					args.putBoolean("valid_position", valid);
					args.putInt("interval", timeInterval);
					args.putParcelable("tab", currentTab);
					intent.putExtras(args);
					break;
				}
			case TAB_SENSOR_VALUES:
				{
					intent = new Intent(getActivity(), MeterGraphActivity.class);
					Bundle args = new Bundle();
					args.putInt("time.from", timeFrom);
					args.putBoolean("valid_position", valid);
					args.putInt("interval", timeInterval);
					args.putParcelable("tab", currentTab);
					intent.putExtras(args);
					break;
				}
			case TAB_STOPS:
				list = unit.loadNoticeList(timeFrom, timeFrom+days*DAY-1, this);
				break;
			case TAB_CHICKENS:
				{
					intent = new Intent(getActivity(), ChickenActivity.class);
					Bundle args = new Bundle();
					args.putInt("time.from", timeFrom);
					args.putBoolean("valid_position", valid);
					args.putInt("interval", timeInterval);
					args.putString("title", currentTab.getDescription());
					intent.putExtras(args);
					break;
				}
			default:
				// An unknown tab type leaves the adapter with no data.
				list = null;
				break;
			}
			if (intent != null) {
				// graph tabs open their own activity, the list keeps showing the previous tab
				AppState.startActivity(this, intent);
				// Resetting to prevTab makes the next reload load the last list tab again.
				currentTab = prevTab;
			} else {
				// Only a missing adapter is made here; the data is set in onPostExecute.
				if (dayRecordAdapter == null) {
					dayRecordAdapter = new DayRecordItemAdapter(this, unit);
				}
			}
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return DIALOG_RETRY;
		} catch (JSONException e) {
			e.printStackTrace();
			return DIALOG_RETRY;
		} catch (ServerErrorException e) {
			e.printStackTrace();
			return ERROR_DATA;
		}
	}

	/**
	 * The previous button shows only while timeFrom is later than one day before the license
	 * start, e.g. with a start of 950400, timeFrom 864000 hides it and 864001 shows it.
	 */
	public final void changePrevButtonVisibility() {
		if ((unit.getStartLicense()-DAY) < timeFrom) {
			rootView.findViewById(R.id.btnprevious).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.btnprevious).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		android.view.MenuItem validPositions = menu.findItem(R.id.showValid);
		if (validPositions != null) {
			validPositions.setTitle(valid ? R.string.invalid_position : R.string.valid_position);
			validPositions.setIcon(valid ? R.drawable.ic_menu_all_positions : R.drawable.ic_menu_valid_positions);
		}
		if (isAllSelected) {
			menu.findItem(R.id.selectAll).setTitle(getString(R.string.menu_item_un_select_all));
		} else {
			menu.findItem(R.id.selectAll).setTitle(getString(R.string.menu_item_select_all));
		}
		if (isAllExpanded) {
			menu.findItem(R.id.expandAll).setTitle(getString(R.string.menu_item_collapse_all));
		} else {
			menu.findItem(R.id.expandAll).setTitle(getString(R.string.menu_item_expand_all));
		}
		android.view.MenuItem mapMenuItem = menu.findItem(R.id.show_map);
		// The map item needs the map permission, and the realtime item a stored preference; in
		// fullscreen both go into the overflow menu.
		mapMenuItem.setVisible(unit.hasPermission(CAR_SHOW_MAP));
		android.view.MenuItem realTimeMenuItem = menu.findItem(R.id.realtime);
		realTimeMenuItem.setVisible(Configuration.getBoolean(getActivity(), "pref_permission_realtime", false));
		if (Configuration.getBoolean(getActivity(), "pref_fullscreen", false)) {
			MenuItemCompat.setShowAsAction(mapMenuItem, MenuItemCompat.SHOW_AS_ACTION_NEVER);
			MenuItemCompat.setShowAsAction(realTimeMenuItem, MenuItemCompat.SHOW_AS_ACTION_NEVER);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Tracker units and car units use different menu resources.
		if (unit.isTracker()) {
			inflater.inflate(R.menu.trip_tracker, menu);
		} else {
			inflater.inflate(R.menu.trip_car, menu);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public final void updateMenu() {
		// invalidateOptionsMenu exists from API 11; on older systems the menu is rebuilt when it
		// next opens.
		if (Build.VERSION.SDK_INT > 10) {
			getActivity().invalidateOptionsMenu();
		}
	}
	
	public final void showDatePicker() {
		// Seeded with today's GMT date; the picked date comes back through
		// dialogOnDateSetListener.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.setTimeInMillis(System.currentTimeMillis());
		DatePickerDialog dialog = DatePickerDialog.newInstance(REQUEST_DATE, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), this);
		dialog.show(getFragmentManager(), String.valueOf(REQUEST_DATE));
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
			case R.id.changeDate:
				showDatePicker();
				break;
			case R.id.realtime:
				ArrayList<Unit> units = new ArrayList<Unit>();
				units.add(unit);
				Bundle args = new Bundle();
				args.putParcelableArrayList("unit_list", units);
				Intent mIntent = new Intent(getActivity(), MapRealtimeActivity.class);				
				mIntent.putExtras(args);				
				AppState.startActivity(this, mIntent);
				break;                
			case R.id.setting:
				showSettingActivity();
				break;
			case R.id.expandAll:
				setExpandableListViewState(!isAllExpanded);
				break;
			case R.id.selectAll:
				selectAllRecordsInAllDays(!isAllSelected);
				break;
			case R.id.showValid:
				// The valid flag changes what is loaded, so the whole window is fetched again.
				valid = !valid;
				downloadData();
				break;
			case R.id.show_map:
				showSelectedTrips();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		// Handled items return true so the activity does not handle them as well.
		return true;
	}
	
	/**
	 * Called with the record's check box; only trip-like records change their selected state, and
	 * the day's flag and isAllSelected follow it.
	 */
	public void onTripSelect(View view, int groupPosition, int childPosition) {
		CheckBox selectTripCheckBox = (cz.solledor.nil.widget.CheckBox) view;
		DayRecordList list = (DayRecordList) dayRecordAdapter.getGroup(groupPosition);
		DayRecord record = (DayRecord) dayRecordAdapter.getChild(groupPosition, childPosition);
		boolean isAllSelect = true;
		
		boolean trip = false;
		switch (record.getType()) {
			case DAY_RECORD_CAR_TRIP:
			case DAY_RECORD_ACTIVE_CAR_TRIP:
				trip = true;
				break;
			case DAY_RECORD_TRACKER_TRIP:
			case DAY_RECORD_NOTICE:
			case DAY_RECORD_TRANSPORT_TRIP:
				trip = true;
				break;
		}
		if (trip) {
			record.setSelected(selectTripCheckBox.isChecked());
			if (!record.isSelected()) {
				// the day stays marked while any of its records is still selected
				isAllSelect = false;
				int childrenCount = dayRecordAdapter.getChildrenCount(groupPosition);
				for (int i = 0; i < childrenCount; i++) {
					DayRecord rec = (DayRecord) dayRecordAdapter.getChild(groupPosition, i);
					if (rec.isSelected()) {
						isAllSelect = true;
						break;
					}
				}
			} else {
				isAllSelect = true;
			}
			isAllSelected = isAllSelect;
			// The day's flag is set without touching its other records, and the adapter then
			// redraws the check boxes.
			list.setSelectedAll(isAllSelect);
			dayRecordAdapter.notifyDataSetChanged();
		}
		// The menu refreshes for every record type, including records that did not change.
		updateMenu();
	}
	
	/**
	 * Walks every day and record in the adapter data and keeps those that are trip-like and
	 * selected, in list order.
	 */
	public final ArrayList<DayRecord> getSelectedTrips() {
		ArrayList<DayRecord> selectedRecordList = new ArrayList<DayRecord>();
		for (DayRecordList list : dayRecordAdapter.getData().list) {
			for (DayRecord record : list.list) {
				boolean trip = false;
				switch (record.getType()) {
					case DAY_RECORD_CAR_TRIP:
					case DAY_RECORD_ACTIVE_CAR_TRIP:
						trip = true;
						break;
					case DAY_RECORD_TRACKER_TRIP:
					case DAY_RECORD_NOTICE:
					case DAY_RECORD_TRANSPORT_TRIP:
						trip = true;
						break;
				}
				if (trip && record.isSelected()) {
					selectedRecordList.add(record);
				}
			}
		}
		return selectedRecordList;
	}
	
	/**
	 * Picks the map screen by the current tab: inputs open InputMapActivity, stops open
	 * NoticeMapActivity with the inner RecordNotice objects, and others open MapTripActivity with
	 * the valid flag.
	 */
	public void showSelectedTrips() {
		ArrayList<DayRecord> selectedRecordList = getSelectedTrips();
		Intent intent = null;
		Bundle args = null;
		
		switch (currentTab.getType()) {
		default:
			// With no selection an info dialog asks for at least one trip; its button only closes
			// it.
			if (selectedRecordList.size() > 0) {
				// Where the Play Services check fails, no map opens and nothing is shown.
				if (GooglePlayService.isAvailable(getActivity())) {
					args = new Bundle();
					args.putBoolean("valid_position", valid);
					args.putParcelableArrayList("trips", selectedRecordList);
					intent = new Intent(getActivity(), MapTripActivity.class);
					intent.putExtras(args);
					AppState.startActivity(this, intent);
				}
			} else {
				InfoDialog dialog = InfoDialog.newInstance(DIALOG_SELECT_TRIP, getString(R.string.trip_select_at_least_one), this);
				dialog.show(getFragmentManager(), String.valueOf(DIALOG_SELECT_TRIP));
			}
			break;
		case TAB_INPUTS:
			if (selectedRecordList.size() > 0) {
				args = new Bundle();
				args.putParcelableArrayList("trips", selectedRecordList);
				intent = new Intent(getActivity(), InputMapActivity.class);
				intent.putExtras(args);
				AppState.startActivity(this, intent);
			} else {
				InfoDialog dialog = InfoDialog.newInstance(DIALOG_SELECT_TRIP, getString(R.string.trip_select_at_least_one), this);
				dialog.show(getFragmentManager(), String.valueOf(DIALOG_SELECT_TRIP));
			}
			break;
		case TAB_STOPS:
			if (selectedRecordList.size() > 0) {
				if (GooglePlayService.isAvailable(getActivity())) {
					ArrayList<RecordNotice> selectedNoticeList = new ArrayList<RecordNotice>();
					for (DayRecord record : selectedRecordList) {
						selectedNoticeList.add((RecordNotice) record.getObject());
					}				
					args = new Bundle();
					args.putParcelableArrayList("notice.list", selectedNoticeList);
					intent = new Intent(getActivity(), NoticeMapActivity.class);
					intent.putExtras(args);
					AppState.startActivity(this, intent);
				}
			} else {
				InfoDialog dialog = InfoDialog.newInstance(DIALOG_SELECT_TRIP, getString(R.string.trip_select_at_least_one), this);
				dialog.show(getFragmentManager(), String.valueOf(DIALOG_SELECT_TRIP));
			}
			break;
		}
	}
	
	/**
	 * Same tab-based choice as showSelectedTrips, for one record wrapped in a list.
	 */
	public final void showSelectedTrip(DayRecord record) {
		ArrayList<DayRecord> selectedRecordList = new ArrayList<DayRecord>();
		selectedRecordList.add(record);
		
		Intent intent = null;
		Bundle args = null;
		
		switch (currentTab.getType()) {
		default:
			if (selectedRecordList.size() > 0) {
				if (GooglePlayService.isAvailable(getActivity())) {
					args = new Bundle();
					args.putBoolean("valid_position", valid);
					args.putParcelableArrayList("trips", selectedRecordList);
					intent = new Intent(getActivity(), MapTripActivity.class);
					intent.putExtras(args);
					AppState.startActivity(this, intent);
				}
			} else {
				InfoDialog dialog = InfoDialog.newInstance(DIALOG_SELECT_TRIP, getString(R.string.trip_select_at_least_one), this);
				dialog.show(getFragmentManager(), String.valueOf(DIALOG_SELECT_TRIP));
			}
			break;
		case TAB_INPUTS:
			if (selectedRecordList.size() > 0) {
				args = new Bundle();
				args.putParcelableArrayList("trips", selectedRecordList);
				intent = new Intent(getActivity(), InputMapActivity.class);
				intent.putExtras(args);
				AppState.startActivity(this, intent);
			} else {
				InfoDialog dialog = InfoDialog.newInstance(DIALOG_SELECT_TRIP, getString(R.string.trip_select_at_least_one), this);
				dialog.show(getFragmentManager(), String.valueOf(DIALOG_SELECT_TRIP));
			}
			break;
		case TAB_STOPS:
			if (selectedRecordList.size() > 0) {
				if (GooglePlayService.isAvailable(getActivity())) {
					ArrayList<RecordNotice> selectedNoticeList = new ArrayList<RecordNotice>();
					for (DayRecord r : selectedRecordList) {
						selectedNoticeList.add((RecordNotice) r.getObject());
					}				
					args = new Bundle();
					args.putParcelableArrayList("notice.list", selectedNoticeList);
					intent = new Intent(getActivity(), NoticeMapActivity.class);
					intent.putExtras(args);
					AppState.startActivity(this, intent);
				}
			} else {
				InfoDialog dialog = InfoDialog.newInstance(DIALOG_SELECT_TRIP, getString(R.string.trip_select_at_least_one), this);
				dialog.show(getFragmentManager(), String.valueOf(DIALOG_SELECT_TRIP));
			}
			break;
		}
	}

	public final void showSettingActivity() {
		// Leaving settings without RESULT_OK only redraws the list.
		AppState.startActivityForResult(this, new Intent(getActivity(), PreferencesTripActivity.class), REQUEST_SETTINGS_CHANGED);
	}

	/**
	 * Positions outside the tab list are ignored.
	 */
	public final void changeTab(int position) {
		if (position < tabArrayList.size()) {
			Tab tab = tabArrayList.get(position);
			currentTab = tab;
			// List tabs set the activity title and become prevTab; graph tabs leave prevTab so
			// loadTripList can fall back to it.
			switch (tab.getType()) {
			case TAB_BASIC:
			case TAB_LIVE:
			case TAB_STOPS:
			case TAB_INPUTS:
				getActivity().setTitle(tab.getDescription());
				prevTab = tab;
				break;
			}
			if (tabArrayList == null) {
				reload();
			} else {
				// Any running task is cancelled, so only the newest tab fills the list.
				if (tripTask != null) {
					tripTask.cancel(true);
					tripTask = null;
				}
				ProgressDialog dialog = ProgressDialog.newInstance(this);
				dialog.show(getFragmentManager(), String.valueOf(DIALOG_PROGRESS));
				// tabs are already known, only the records of the new tab are loaded
				tripTask = new TripTask(this, null);
				tripTask.execute();
			}
		}
	}

	/**
	 * Inner class, so its callbacks call the fragment's methods and read its fields directly;
	 * dialogToShow carries loadTripList's result from the background thread to onPostExecute.
	 */
	public class TripTask extends AsyncTask<Void, Void, Boolean> {
		public TripFragment fragment;
		public JSONArray data;
		public int dialogToShow = -1;
		
		public TripTask(TripFragment fragment, JSONArray data) {
			this.fragment = fragment;
			this.data = data;
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public Boolean doInBackground(Void... params) {
			// Tabs are parsed only when the task got a tab-list reply; changeTab passes null and
			// keeps the tabs it has.
			if (data != null) {
				loadTabs(data);
			}
			dialogToShow = loadTripList();
			// True only for the -1 success code.
			if (dialogToShow == -1) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		public void onPostExecute(Boolean response) {
			if (response) {
				// The list is handed to the adapter here, on the UI thread the list view reads it on.
				dayRecordAdapter.setData(list);
				dayRecordAdapter.notifyDataSetChanged();
				notifyActivityTaskCompleted();
			} else {
				// On failure the progress dialog closes, and a retry dialog opens with
				// REQUEST_RETRY, whose positive button calls downloadData.
				myDismissDialog(DIALOG_PROGRESS);
				switch (dialogToShow) {
				case DIALOG_RETRY:
					ConfirmDialog dialog = ConfirmDialog.newInstance(REQUEST_RETRY, getString(R.string.error_occured_loading_title), getString(R.string.error_msg), TripFragment.this);
					dialog.show(getFragmentManager(), String.valueOf(REQUEST_RETRY));
					break;
				case ERROR_DATA:
					dialog = ConfirmDialog.newInstance(REQUEST_RETRY, getString(R.string.error_occured_on_server), getString(R.string.error_msg), TripFragment.this);
					dialog.show(getFragmentManager(), String.valueOf(REQUEST_RETRY));
					break;
				}
			}
		}

		/**
		 * Completion runs only while the fragment is still attached to an activity.
		 */
		public final void notifyActivityTaskCompleted() {
			if (null != fragment && null != fragment.getActivity()) {
				fragment.onTaskCompleted();
			}
		}
	}

	/**
	 * Paging, deletes and activity results all go through here to load tabs and records again.
	 */
	public final void reload() {
		downloadData();
	}

	/**
	 * Clears the finished task, expands every day, refreshes the menu, hides the select-all button
	 * when there is no data, and closes the progress dialog last.
	 */
	public final void onTaskCompleted() {
		tripTask = null;
		setExpandableListViewState(true);
		updateMenu();
		if (dayRecordAdapter == null || dayRecordAdapter.getData() == null || dayRecordAdapter.getData().isEmpty()) {
			View view = listView.findViewById(R.id.selectAllButton);
			if (view != null) {
				view.setVisibility(View.INVISIBLE);
			}
		}
		myDismissDialog(DIALOG_PROGRESS);
	}
	
	public final void setExpandableListViewState(boolean expand) {
		// The flag is set before the null check, so the menu title follows the request even before
		// the views exist.
		isAllExpanded = expand;
		if (dayRecordAdapter == null || listView == null) {
			return;
		}
		
		int groupCount = dayRecordAdapter.getGroupCount();
		for (int groupPosition = 0 ; groupPosition < groupCount; groupPosition++) {
			if (!expand) {
				listView.collapseGroup(groupPosition);
			} else {
				listView.expandGroup(groupPosition);
			}
		}
	}
	
	/**
	 * Marks every day and every record, of any type; getSelectedTrips later keeps only the
	 * trip-like ones.
	 */
	public final void selectAllRecordsInAllDays(boolean select) {
		int groupCount = dayRecordAdapter.getGroupCount();
		isAllSelected = select;
		for (int i = 0; i<groupCount; i++) {
			DayRecordList rl = (DayRecordList) dayRecordAdapter.getGroup(i);
			rl.setSelectedAll(select);
			int childrenCount = dayRecordAdapter.getChildrenCount(i);
			for (int j = 0; j<childrenCount; j++) {
				DayRecord rec = (DayRecord) dayRecordAdapter.getChild(i, j);
				rec.setSelected(select);
			}
		}
		dayRecordAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds the option groups for one record; each MenuItem id is the buttonType handled under
	 * DIALOG_OPTIONS, and empty groups are dropped, so an empty result shows no dialog.
	 */
	public final ArrayList<MenuItemGroup> getOptions(DayRecord item) {
		ArrayList<MenuItemGroup> groups = new ArrayList<MenuItemGroup>();
		MenuItemGroup group = new MenuItemGroup();
		MenuItemGroup groupAdd = new MenuItemGroup(getString(R.string.group_add));
		
		switch (item.getType()) {
			case DAY_RECORD_CAR_TRIP:
			case DAY_RECORD_ACTIVE_CAR_TRIP:
				RecordCarTrip carTrip = (RecordCarTrip) item.getObject();
				if (unit.hasPermission(CAR_SHOW_MAP)) {
					group.addItem(new MenuItem(R.drawable.menu_show_on_map, getString(R.string.show_trip), 0, true));
				}
				group.addItem(new MenuItem(R.drawable.menu_trip_details, getString(R.string.show_trip_details), 5, true));

				// Fueling can be added only to a finished car trip.
				if (unit.hasPermission(CAR_ADD_FUELING) && carTrip.isFinished()) {
					groupAdd.addItem(new MenuItem(R.drawable.menu_fueling, getString(R.string.option_add_fueling), 3));
				}
				if (unit.hasPermission(CAR_ADD_AND_EDIT_EXPENSE)) {
					groupAdd.addItem(new MenuItem(R.drawable.menu_expenses, getString(R.string.option_add_expense), 1));
				}
				
				break;
			case DAY_RECORD_TRACKER_TRIP:
				if (unit.hasPermission(CAR_SHOW_MAP)) {
					group.addItem(new MenuItem(R.drawable.menu_show_on_map, getString(R.string.show_trip), 0));
				}
				break;
			case DAY_RECORD_TRANSPORT_TRIP:
				group.addItem(new MenuItem(R.drawable.menu_show_on_map, getString(R.string.show_trip), 0));
				break;
			case DAY_RECORD_NOTICE:
				group.addItem(new MenuItem(R.drawable.menu_show_on_map, getString(R.string.show_notice_on_map), 0));
				break;
			case DAY_RECORD_FUELING:
				// Fueling and expense records can be edited or deleted only on non-tracker units
				// with the matching permission.
				if (!unit.isTracker() && unit.hasPermission(CAR_ADD_FUELING)) {
					group.addItem(new MenuItem(R.drawable.menu_add, getString(R.string.option_edit), 3, true));
					group.addItem(new MenuItem(R.drawable.menu_delete, getString(R.string.option_del), 4, true));
				}
				break;
			case DAY_RECORD_EXPENSE:
				if (!unit.isTracker() && unit.hasPermission(CAR_ADD_AND_EDIT_EXPENSE)) {
					group.addItem(new MenuItem(R.drawable.menu_add, getString(R.string.option_edit), 1, true));
					group.addItem(new MenuItem(R.drawable.menu_delete, getString(R.string.option_del), 2, true));
				}
				break;
		}

		if (group.size() > 0) {
			groups.add(group);
		}
		if (groupAdd.size() > 0) {
			groups.add(groupAdd);
		}
		return groups;
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Kept for the options dialog, which answers later through dialogOnBtnClickListener.
		selectedRecord = (DayRecord) dayRecordAdapter.getChild(groupPosition, childPosition);
		Intent intent;
		Bundle args;
		switch (selectedRecord.getType()) {
			// records of these types offer no action
			case 1000:
			case 1001:
				break;
			case DAY_RECORD_EVENT:
				args = new Bundle();
				// Events pass their inner object, not the DayRecord, to the event screen.
				args.putParcelable("day_record", selectedRecord.getObject());
				intent = new Intent(getActivity(), TrackerEventActivity.class);
				intent.putExtras(args);
				AppState.startActivityForResult(this, intent, REQUEST_TRACKER_EVENT);
				break;
			default:
				ArrayList<MenuItemGroup> options = getOptions(selectedRecord);
				if (options.size() > 0) {
					MenuDialog dialog = MenuDialog.newInstance(DIALOG_OPTIONS, options, TripFragment.this);
					dialog.show(getFragmentManager(), String.valueOf(DIALOG_OPTIONS));
				}
				break;
		}
		// The click is always consumed, so the list does not handle it further.
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any screen that returns RESULT_OK causes a full reload, whatever the request code.
		if (resultCode == Activity.RESULT_OK) {
			reload();
		} else {
			if (requestCode == REQUEST_SETTINGS_CHANGED) {
				if (dayRecordAdapter != null) {
					dayRecordAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public boolean onFail(int requestType) {
		// The progress dialog downloadData shows closes when the tab list fails; a retry shows a
		// new one.
		myDismissDialog(DIALOG_PROGRESS);
		// The base class decides what happens next, such as offering a retry.
		return super.onFail(requestType);
	}

	@Override
	public void onTryAgain(int requestType) {
		// A failed tab list downloads again, with a new progress dialog; a failed delete resends
		// lastParams.
		if (requestType == REQUEST_TAB_LIST) {
			downloadData();
		} else if (requestType == REQUEST_DELETE) {
			delteItem();
		}
	}
	
	@Override
	public void onDestroy() {
		// The options dialog depends on this fragment's selectedRecord, so it closes with the
		// fragment.
		myDismissDialog(DIALOG_OPTIONS);
		super.onDestroy();
	}
	
	/**
	 * Sends the stored delete parameters to the delete endpoint; success returns through
	 * onDownloadDataListener, which reloads the window.
	 */
	public final void delteItem() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		Collections.addAll(params, lastParams);
		String urlLine = RequestData.prepareUrl("/cnt/mobile/delete", "https://");
		executeRequestAsyncJsonArray(urlLine, params, REQUEST_DELETE);
	}
}
