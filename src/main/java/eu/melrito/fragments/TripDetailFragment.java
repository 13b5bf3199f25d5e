/*
 * Shows the detail screen of one car trip and lets the user edit its purpose, defect, driver and
 * trip type, and the user points at its start and end. Unit and trip come from the activity
 * intent. A details request fetches purpose and defect, and its response runs init, which fills
 * each table row or hides it when nothing can be shown or edited. Edits go through dialogs or the
 * driver list activity: button callbacks reach dialogOnBtnClickListener, which sends an async
 * request tagged with an access code, and onDownloadDataListener routes each response by that code
 * back to the view. Fields that tie a dialog to its later response (delete, tripTypeList,
 * editingPosition) go into the saved instance state, so a pending flow survives recreation.
 */
package eu.melrito.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import cz.solledor.nil.App;
import cz.solledor.nil.BaseFragment;
import cz.solledor.nil.util.Configuration;

import eu.melrito.activity.DriverListActivity;
import eu.melrito.activity.PurposeActivity;
import eu.melrito.dialog.ConfirmDialog;
import eu.melrito.dialog.DefectDialog;
import eu.melrito.dialog.ListDialog;
import eu.melrito.dialog.MenuDialog;
import eu.melrito.dialog.PurposeDialog;
import eu.melrito.dialog.UserPointDialog;
import eu.melrito.model.Defect;
import eu.melrito.model.JourneyType;
import eu.melrito.model.MenuItem;
import eu.melrito.model.MenuItemGroup;
import eu.melrito.model.Position;
import eu.melrito.model.Purpose;
import eu.melrito.model.UserPoint;
import eu.melrito.model.UserPointValue;
import eu.melrito.model.record.DayRecord;
import eu.melrito.model.record.RecordCarTrip;
import eu.melrito.model.unit.RiderBehavior;
import eu.melrito.model.unit.Unit;
import eu.melrito.util.AppState;
import eu.melrito.util.Formater;
import eu.melrito.util.ParseUtil;
import eu.melrito.util.RequestData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

public class TripDetailFragment extends BaseFragment{

	/**
	 * Source of the permission checks, id, timezone, speed limit and measuring units used
	 * throughout the screen.
	 */
	public Unit unit; 
	/**
	 * Stays null when the intent holds no day record. Type and driver edits are written here
	 * before their request is sent, and the response handlers then read them back.
	 */
	public RecordCarTrip trip;
	/**
	 * Filled from the details response. The purpose dialog writes the new description here before
	 * the save request, so the save response only has to redisplay it.
	 */
	public Purpose purpose;
	public Defect defect;
	public View baseView;
	/**
	 * Position whose user point is being edited. It is set when the point is requested, read when
	 * the dialog is confirmed, and cleared on cancel or after a successful save.
	 */
	public Position editingPosition;
	
	public ArrayList<Integer> perm;
	/**
	 * Which item a pending delete targets: "4" for the purpose, "1" for the defect. The option
	 * dialogs set it, the confirm dialog sends it as m, and the delete response reads it to clear
	 * the matching text.
	 */
	public String delete = "";
	/**
	 * Access codes passed with each async request; onDownloadDataListener switches on them to
	 * route the response.
	 */
	private static final int IS_PURPOSE_DEFECT = 1;
	private static final int SAVE_PURPOSE = 2;
	private static final int SAVE_DEFECT = 3;
	private static final int DELETE_PURPOSE_DEFECT = 4;
	private static final int CHANGE_DRIVER = 5;
	private static final int HAS_CHANGE_TRIP_TPYE = 6;
	private static final int SAVE_POI=7;
	private static final int REQUEST_USER_POINTS=8;

	/**
	 * Menu item ids that the option dialogs return as btnId. They are compared only inside the
	 * option dialog cases, so sharing the value 8 with REQUEST_USER_POINTS causes no mix-up.
	 */
	private static final int EDIT_PURPOSE = 8;
	private static final int DEL_PURPOSE = 9;
	private static final int EDIT_DEFECT = 11;
	private static final int DEL_DEFECT = 12;

	/**
	 * Dialog codes, also used as fragment tags through String.valueOf so that response handlers
	 * can find the dialog that is still open.
	 */
	private static final int DIALOG_INFO = 2;
	private static final int DIALOG_DEFECT = 16;
	private static final int DIALOG_PURPOSE = 17;
	private static final int DIALOG_CONFIRM = 19;
	private static final int DIALOG_OPTION_PURPOSE = 21;
	private static final int DIALOG_OPTION_DEFECT = 22;
	private static final int DIALOG_TRIP_TYPE_MANAGER = 26;
	private static final int DIALOG_USER_POINT = 28;

	/**
	 * Activity request codes checked in onActivityResult.
	 */
	private static final int REQUEST_SELECT_DRIVER = 48333;
	private static final int REQUEST_PURPOSE_LIST = 47821;

	/**
	 * Values passed to unit.hasPermission; each is a distinct power of two.
	 */
	private static final int PERMISSION_PURPOSE = 16;
	private static final int PERMISSION_DEFECT = 128;
	private static final int PERMISSION_DRIVER = 65536;
	private static final int PERMISSION_USER_POINT = 33554432;

	/**
	 * Trip types offered by the last trip type dialog, in dialog order. The dialog's selected
	 * index is looked up in this list, which is why it is saved with the instance state.
	 */
	public ArrayList<JourneyType> tripTypeList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved purpose, defect, pending delete and the position of an open user point dialog are
		// restored before the views are built. Unit and trip are read from the activity intent
		// every time.
		loadSavedData(savedInstanceState);
		loadUnit();
		loadRecord();
	}
	
	/**
	 * Restores only what onSaveInstanceState wrote; on a first create every field keeps its
	 * initial value.
	 */
	public final void loadSavedData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			purpose = savedInstanceState.getParcelable("purpose");
			defect = savedInstanceState.getParcelable("defect");
			delete = savedInstanceState.getString("delete");
			perm = savedInstanceState.getIntegerArrayList("perm");
			tripTypeList=savedInstanceState.getParcelableArrayList("tripTypeList");
			editingPosition = savedInstanceState.getParcelable("editingPosition");
		}
	}	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("purpose", purpose);
		outState.putParcelable("defect", defect);
		outState.putString("delete", delete);
		outState.putIntegerArrayList("perm", perm);
		outState.putParcelableArrayList("tripTypeList", tripTypeList);
		outState.putParcelable("editingPosition", editingPosition);
	    super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated first because every init method looks up its views on baseView.
		baseView = inflater.inflate(R.layout.fragment_trip_detail, container, false);
		// Driver score depends only on the trip from the intent, so it is filled at once, unlike
		// the rows that wait for purpose and defect.
		initDriverScore();
		// When the inherited _onCreate flag is set, details are downloaded and init runs from the
		// response. Otherwise init runs at once with the purpose and defect restored from saved
		// state.
		if (_onCreate) {
			downloadDetails();
		} else {
			init();
		}
		return baseView;
	}
	
	/**
	 * Load unit
	 */
	public final void loadUnit() {
		unit = getActivity().getIntent().getExtras().getParcelable("unit");
	}
	
	/**
	 * Load record
	 */
	public final void loadRecord() {
		// The trip is held as the day record's object and cast to RecordCarTrip.
		DayRecord recordHead = getActivity().getIntent().getExtras().getParcelable("day_record");
		if (recordHead
				!= null) {
			trip = (RecordCarTrip) recordHead.getObject();
		}
	}
	
	/**
	 * Initialization
	 */
	public final void init() {
		// Must run only after purpose and defect are set, because initPurpose and initDefect
		// decide row visibility from them.
		initFrom();
		initTo();
		initJourneyType();
		initPurpose();
		initDefect();
		initAvgSpeed();
		initMaxSpeed();
		initDistance();
		initTime();
		initDriver();

	}
	
	public final void initFrom() {
		TextView tv = (TextView) baseView.findViewById(R.id.from);
		// Start time is formatted with seconds in the unit's timezone, followed on a new line by
		// the start place name.
		tv.setText(cz.solledor.nil.util.Formater.time(
				trip.getPositionFrom().time, 
				cz.solledor.nil.util.Formater.getFormat(getActivity(), Formater.DATE_TIME_SECOND),
				unit.getSetting().timezone));
		tv.append("\n");
		tv.append(trip.getPositionFrom().name);
		
		// Only with the user point permission does a tap fetch this position's user point through
		// downloadUserPoint.
		if(unit.hasPermission(PERMISSION_USER_POINT)) {
			tv.setOnClickListener(new View.OnClickListener() {
				@Override 
				public void onClick(View v) {
					downloadUserPoint(trip.getPositionFrom());	
				}
			});
		}
	}
	
	public final void initTo() {
		// Same layout as the start row, using the end position.
		TextView tv = (TextView) baseView.findViewById(R.id.to);
		tv.setText(cz.solledor.nil.util.Formater.time(
				trip.getPositionTo().time, 
				cz.solledor.nil.util.Formater.getFormat(getActivity(), Formater.DATE_TIME_SECOND),
				unit.getSetting().timezone));
		tv.append("\n");
		tv.append(trip.getPositionTo().name);
		
		if(unit.hasPermission(PERMISSION_USER_POINT)) {
			tv.setOnClickListener(new View.OnClickListener() {
				@Override 
				public void onClick(View v) {
					downloadUserPoint(trip.getPositionTo());
						
				}
			});
		}
	
	}
	
	public final void initJourneyType() {		
		// The label is looked up by the trip's type id in the current group's journey type
		// manager.
		JourneyType tripType = AppState.getActualGroup().getJourneyTypeManager().getJourneyType(trip.getType());
		TextView tv = (TextView) baseView.findViewById(R.id.trip_type);
		tv.setText(tripType.getName());		
		
		// Counts the types the user may switch to. With one or none there is nothing to choose, so
		// the label is made plain instead of clickable. For example, two changeable types give
		// size 2 and a click listener.
		int size =0;
		for (Map.Entry<Integer, JourneyType> entry : AppState.getActualGroup().getJourneyTypeManager().getJourneyTypeList().entrySet()) {
			if(entry.getValue().getCanChange()){
				size++;
			}
		}
		
		if(size >1){
			tv.setOnClickListener(new View.OnClickListener() {
				@Override 
				public void onClick(View v) {
					showTripTypeChangeDialog();			
				}
			});
		}else {
			// Drops the compound drawables and zeroes the margins, so the label sits plain.
			tv.setCompoundDrawables(null, null, null, null);
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
			params.setMargins(0, 0, 0, 0);
			tv.setLayoutParams(params);
		}
	}
	
	public final void initPurpose() {
		// The purpose rows are hidden only when there is no trimmed text and the unit cannot add a
		// purpose. With the permission they stay visible even when empty, so the user can tap to
		// add one.
		if ((
				purpose == null || 
				purpose.getDescription().trim().length() <= 0) && !unit.hasPermission(PERMISSION_PURPOSE)) {			
			TableLayout tl = (TableLayout) baseView.findViewById(R.id.trip_detail_table_layout);
			// The child indices follow the table layout's row order; moving rows in the layout
			// changes what is hidden here.
			tl.getChildAt(6).setVisibility(View.GONE);
			tl.getChildAt(7).setVisibility(View.GONE);
		} else {
			// This local TextView shadows the purpose field, hence this.purpose below and
			// TripDetailFragment.this.purpose in the listener.
			final TextView purpose = (TextView) baseView.findViewById(R.id.purpose);
			if (this.purpose != null) {
				purpose.setText(this.purpose.getDescription());
			}
			TableRow row = (TableRow) purpose.getParent();
			if (unit.hasPermission(PERMISSION_PURPOSE)) {
				row.setOnClickListener(new View.OnClickListener() {
					@Override 
					public void onClick(View v) {
						// Non-empty text opens the edit/delete menu; empty text goes straight to
						// the edit dialog.
						if(unit.hasPermission(PERMISSION_PURPOSE) && purpose.getText().length() > 0) {
							showPurposeOptionDialog();
						} else {
							showPurposeDialog(TripDetailFragment.this.purpose.getDescription());
						}
					}
				});
			}
		}
	}
	
	public final void initDefect() {
		// Same rule as the purpose rows, applied to table children 8 and 9.
		if ((
				defect == null || 
				defect.getDescription().trim().length() <= 0) && !unit.hasPermission(PERMISSION_DEFECT)) {
			TableLayout tl = (TableLayout) baseView.findViewById(R.id.trip_detail_table_layout);
			tl.getChildAt(8).setVisibility(View.GONE);
			tl.getChildAt(9).setVisibility(View.GONE);
		} else {
			final TextView defect = (TextView) baseView.findViewById(R.id.defect);
			if (this.defect != null) {
				defect.setText(this.defect.getDescription());
			}
			TableRow row = (TableRow) defect.getParent();
			if (unit.hasPermission(PERMISSION_DEFECT)) {
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Non-empty text opens the edit/delete menu; empty text opens the defect
						// dialog directly.
						if (unit.hasPermission(PERMISSION_DEFECT) && defect.getText().length() > 0) {
							showDefectOptionDialog();
						} else {
							showDefectDialog();
						}
					}
				});
			}
		}
	}
	
	public final void initAvgSpeed() {
		TextView avg = (TextView) baseView.findViewById(R.id.average_speed);
		// Rounds to one decimal from length and duration over 3600.0. Example: length 12.34 and
		// duration 1800 give 123.4 / 0.5 = 246.8, which rounds to 247 and shows as 24.7.
		avg.setText(
				Math.round(trip.getLength().doubleValue() * 10.0 / (trip.getDuration().intValue() / 3600.0)) / 10.0
				+ " "
				+ unit.getMeasuringUnit().speed);
	}
	
	public final void initMaxSpeed() {
		// A value of -1 or below hides table row 11.
		if(trip.getMaxSpeed().intValue() > -1) {
			final TextView max = (TextView) baseView.findViewById(R.id.max_speed);
			// A value at or above the unit's speed limit setting is shown in red HTML font.
			// Example: with a limit of 90, a maximum of 90 turns red and 89 stays plain.
			if (trip.getMaxSpeed().intValue() >= unit.getSetting().maxSpeed.intValue()) {
				max.setText(Html.fromHtml("<font color='#FF0000'>"
								+ trip.getMaxSpeed().toString()
								+ " "
								+ unit.getMeasuringUnit().speed
								+ "</font>"));
			} else {
				max.setText(trip.getMaxSpeed().toString() + " " + unit.getMeasuringUnit().speed);
			}
		} else {
			TableLayout tl = (TableLayout) baseView.findViewById(R.id.trip_detail_table_layout);
			tl.getChildAt(11).setVisibility(View.GONE);
		}
	}
	
	public final void initDistance() {
		TextView distance = (TextView) baseView.findViewById(R.id.distance);
		distance.setText(trip.getLength() + " " + unit.getMeasuringUnit().distance);
	}
	
	public final void initTime() {
		TextView time = (TextView) baseView.findViewById(R.id.time);
		time.setText(cz.solledor.nil.util.Formater.interval(trip.getDuration()));
	}
	
	public final void initDriver() {
		TextView driver = (TextView) baseView.findViewById(R.id.driver);
		driver.setText(trip.getDriverName().trim());
		// With the driver permission, a tap opens the driver list with the current name. The
		// choice comes back in onActivityResult under REQUEST_SELECT_DRIVER.
		if(unit.hasPermission(PERMISSION_DRIVER)) {
			driver.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if(unit.hasPermission(PERMISSION_DRIVER)){
						Intent intent = new Intent(getActivity(), DriverListActivity.class);
						intent.putExtra("driverName",trip.getDriverName());
						AppState.startActivityForResult(TripDetailFragment.this, intent, REQUEST_SELECT_DRIVER);
					}
					
				}
			});
		} else {
			// Without the permission the label is made plain, and row 14 is also hidden when no
			// driver name is set.
			driver.setCompoundDrawables(null, null, null, null);
			ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams) driver.getLayoutParams();
			params2.setMargins(0, 0, 0, 0);
			driver.setLayoutParams(params2);
			if (trip.getDriverName().trim().length() == 0) {
				TableLayout tl = (TableLayout) baseView.findViewById(R.id.trip_detail_table_layout);
				tl.getChildAt(14).setVisibility(View.GONE);
			}
		}
	}
	
	public final void initDriverScore(){
		RiderBehavior riderBehavior= trip.getRiderBehavior();
		
		TableRow driverScoreRow=(TableRow)baseView.findViewById(R.id.table_row_detail_driver_score);
		
		// Each bar shows 100 minus the stored value against a full secondary bar; an acceleration
		// of 30 shows as 70.
		if(riderBehavior.isSet()){
			
			ProgressBar acProgressBar=(ProgressBar)baseView.findViewById(R.id.rider_score_aceleration_progressBar);				
			ProgressBar brProgressBar=(ProgressBar)baseView.findViewById(R.id.rider_score_breaking_progressBar);			
			ProgressBar coProgressBar=(ProgressBar)baseView.findViewById(R.id.rider_score_turning_progressBar);
			
			acProgressBar.setProgress(100-riderBehavior.getAcceleration());
			acProgressBar.setSecondaryProgress(100);
			brProgressBar.setProgress(100-riderBehavior.getBreaking());
			brProgressBar.setSecondaryProgress(100);
			coProgressBar.setProgress(100-riderBehavior.getCornering());
			coProgressBar.setSecondaryProgress(100);
			
			acProgressBar.invalidate();
			brProgressBar.invalidate();
			coProgressBar.invalidate();
			
			driverScoreRow.setVisibility(View.VISIBLE);
		}
		else {
			// When no rider behavior is set, both the splitter and the score row are hidden.
			View v = baseView.findViewById(R.id.spliter_scoreRider);
			v.setVisibility(View.GONE);
			driverScoreRow.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Downloading details
	 */
	public final void downloadDetails() {
		// Requests purpose and defect for this unit between the trip's start and end times,
		// sending l[] twice with values 1 and 2. The response is parsed under IS_PURPOSE_DEFECT,
		// which then runs init.
		String url = RequestData.prepareUrl("/cnt/mobile/unitTimeInfo", "https://");
		List<NameValuePair> nameValuePairs = new ArrayList<>(5);
        nameValuePairs.add(new BasicNameValuePair("d", unit.getId().toString()));
        nameValuePairs.add(new BasicNameValuePair("e", trip.getPositionFrom().time.toString()));
        nameValuePairs.add(new BasicNameValuePair("k", trip.getPositionTo().time.toString()));
        nameValuePairs.add(new BasicNameValuePair("l[]", "1"));
        nameValuePairs.add(new BasicNameValuePair("l[]", "2"));
        executeRequestAsyncJsonArray(url, nameValuePairs, IS_PURPOSE_DEFECT);
	}
	
	/**
	 * Save purpose
	 */
	public final void savePurpose(NameValuePair[] data) {
		String url = RequestData.prepareUrl("/cnt/mobile/savePurpose", "https://");
		// Capacity covers the two id pairs added here plus the caller's fields; the unit and trip
		// ids always come first.
		List<NameValuePair> nameValuePairs = new ArrayList<>(2+data.length);
	    nameValuePairs.add(new BasicNameValuePair("p_a", unit.getId().toString()));
        nameValuePairs.add(new BasicNameValuePair("p_b", trip.getId()));
        Collections.addAll(nameValuePairs, data);
	    executeRequestAsyncJsonArray(url, nameValuePairs, SAVE_PURPOSE);
	}
	
	/**
	 * Save defect
	 */
	public final void saveDefect(NameValuePair[] data) {
		// Same shape as savePurpose, with the defect keys and the SAVE_DEFECT code.
		String url = RequestData.prepareUrl("/cnt/mobile/saveDefect", "https://");
		List<NameValuePair> nameValuePairs = new ArrayList<>(2+data.length);
        nameValuePairs.add(new BasicNameValuePair("d_a",unit.getId().toString()));
        nameValuePairs.add(new BasicNameValuePair("d_b", trip.getId()));
        Collections.addAll(nameValuePairs, data);
        executeRequestAsyncJsonArray(url, nameValuePairs, SAVE_DEFECT);
	}
	
	/**
	 * Delete purpose or defect
	 */
	public final void purposeDefectDelete(NameValuePair[] data) {
		// The caller builds every parameter; this method only wraps them and tags the response for
		// the delete handler.
		String url = RequestData.prepareUrl("/cnt/mobile/delete", "https://");
		List<NameValuePair> nameValuePairs = new ArrayList<>(data.length);
        Collections.addAll(nameValuePairs, data);
        executeRequestAsyncJsonArray(url, nameValuePairs, DELETE_PURPOSE_DEFECT);
	}
	
	/**
	 * Change driver
	 */
	public final void changeDriver(NameValuePair[] data) {
		// The caller supplies unit, trip and driver id; the response only refreshes the label from
		// trip.
		String url = RequestData.prepareUrl("/cnt/mobile/changeDriver", "https://");
		List<NameValuePair> nameValuePairs = new ArrayList<>(data.length);
        Collections.addAll(nameValuePairs, data);
        executeRequestAsyncJsonArray(url, nameValuePairs, CHANGE_DRIVER);
	}
	
	/**
	 * Change tripType
	 */
	public final void hasChange(NameValuePair[] data) {
		// The caller sets trip's new type before this call, so the response can show its name.
		String url = RequestData.prepareUrl("/cnt/mobile/changeTripType", "https://");
		List<NameValuePair> nameValuePairs = new ArrayList<>(data.length);
        Collections.addAll(nameValuePairs, data);
        executeRequestAsyncJsonArray(url, nameValuePairs, HAS_CHANGE_TRIP_TPYE);
	}
	
	
	/**
	 * Save user point
	 */
	public final void updateUserPoint(NameValuePair[] data) {
		// The dialog handler builds every field; the SAVE_POI response decides whether the dialog
		// closes.
		String url = RequestData.prepareUrl("/cnt/mobile/addUserPoint", "https://");
		List<NameValuePair> nameValuePairs = new ArrayList<>(data.length);
        Collections.addAll(nameValuePairs, data);
        executeRequestAsyncJsonArray(url, nameValuePairs, SAVE_POI);
	}

	
	public final void downloadUserPoint(Position position) {
		// Stored before the request, so the dialog confirmed later and its save response know
		// which position is being edited.
		editingPosition = position;
		String url = RequestData.prepareUrl("/cnt/mobile/userPoint", "https://");
		// Group id falls back to "0" when the setting is missing; the same setting is sent again
		// when the point is saved.
		String groupId = Configuration.getString(App.getContext(), "set.groupId", "0");
		List<NameValuePair> nameValuePairs = new ArrayList<>(2);
        nameValuePairs.add(new BasicNameValuePair("h", position.id.toString()));
        nameValuePairs.add(new BasicNameValuePair("c", groupId));
        executeRequestAsyncJsonArray(url, nameValuePairs, REQUEST_USER_POINTS);
	}
	   
    /**
     * Async task callback
     */
	@Override 
	public void onDownloadDataListener(Object data, Response response, int accessCode) {
		super.onDownloadDataListener(data, response, accessCode);
		switch(accessCode) {
			case SAVE_POI:
				// The dialog stays open until the server answers. A non-empty array is treated as
				// errors and handed to the dialog; an empty one closes it, reloads the details and
				// clears editingPosition. If no dialog is found by its tag, the response is
				// dropped.
				final UserPointDialog upd = (UserPointDialog) getFragmentManager().findFragmentByTag(String.valueOf(DIALOG_USER_POINT));
				if (upd != null) {
					if (((JSONArray) data).length() > 0) {
						upd.setError((JSONArray) data);
					} else {							
						upd.dismiss();
						downloadDetails();
						Toast.makeText(getActivity(), R.string.defect_saved, Toast.LENGTH_SHORT).show();
						editingPosition=null;
					}
				}
				break;
				
			case IS_PURPOSE_DEFECT:
				try {
					// Purpose comes from element 0 and defect from element 1. If either parse
					// throws, init is skipped and the rows stay unfilled.
					purpose = parsePurpose((JSONArray)data);
					defect  = parseDefect((JSONArray)data);
					init();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case SAVE_PURPOSE:
				// update purpose to textView
				final PurposeDialog pd = (PurposeDialog) getFragmentManager().findFragmentByTag(String.valueOf(DIALOG_PURPOSE));
				// Same open-until-answered rule as SAVE_POI. The description was written to
				// purpose before the request, so initPurpose only redisplays it.
				if (pd != null) {
					if (((JSONArray) data).length() > 0) {
						pd.setError((JSONArray) data);
					} else {							
						pd.dismiss();
						initPurpose();
						Toast.makeText(getActivity(), R.string.purpose_saved, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case SAVE_DEFECT:
				// update defect to textView
				final DefectDialog dd = (DefectDialog) getFragmentManager().findFragmentByTag(String.valueOf(DIALOG_DEFECT));
				// Same rule for the defect, whose description and type were set before saving.
				if (dd != null) {
					if (((JSONArray) data).length() > 0) {
						dd.setError((JSONArray) data);
					} else {							
						dd.dismiss();
						initDefect();
						Toast.makeText(getActivity(), R.string.defect_saved, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case DELETE_PURPOSE_DEFECT:
				// The marker says which item the confirmed delete targeted. It is reset afterwards
				// whether or not it matched.
				if (delete.equals("4")) {
					purpose.setDescription("");
					initPurpose();
				}
				if (delete.equals("1")) {
					defect.setDescription("");
					initDefect();
				}
				delete = "";
				break;
				
			case CHANGE_DRIVER:
				// The name was set on trip when the driver list returned, so the label only
				// mirrors it.
				final TextView driver = (TextView) baseView.findViewById(R.id.driver);
				driver.setText(trip.getDriverName());
				break;
				
			case HAS_CHANGE_TRIP_TPYE:
				// The type id was set on trip before the request; the label is refreshed from the
				// manager by that id.
				TextView tripType = (TextView) baseView.findViewById(R.id.trip_type);
				tripType.setText(AppState.getActualGroup().getJourneyTypeManager().getJourneyType(trip.getType()).getName());
				break;
			case REQUEST_USER_POINTS:
				// Expects the user point at index 0 and two POI lists at 1 and 2, merged into one
				// list before the dialog opens. An empty response shows nothing.
				if (((JSONArray) data).length() > 0) {
					try {
						UserPoint poi = ParseUtil.parseUserPoint(((JSONArray) data).getJSONArray(0));
						poi.addToPoiList(ParseUtil.parsePoiList(((JSONArray) data).getJSONArray(1)));
						poi.addToPoiList(ParseUtil.parsePoiList(((JSONArray) data).getJSONArray(2)));
						showUserPointDialog(poi);
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}
				break;
		}
	}
	
	/**
	 * Show defect dialog
	 */
	public final void showDefectDialog() {
		// Prefills the current defect type and description; buttons come back through
		// dialogOnBtnClickListener under DIALOG_DEFECT.
		DefectDialog.newInstance(defect.getType(),defect.getDescription(), this).
		show(getFragmentManager(), String.valueOf(DIALOG_DEFECT));
	}
	
	/**
	 * Show purpose dialog
	 */
	public final void showPurposeDialog(String s) {
		// Whether the barcode option is offered depends on Configuration.hasCamera(). The text s
		// prefills the field and comes from the current purpose, a scan or the purpose list.
		PurposeDialog.newInstance(Configuration.hasCamera(),s, this).
		show(getFragmentManager(), String.valueOf(DIALOG_PURPOSE));
	}
	
	public final void showUserPointDialog(UserPoint up) {
		UserPointDialog.newInstance(up, this).
		show(getFragmentManager(), String.valueOf(DIALOG_USER_POINT));
	}
	/**
	 * Show option purpose dialog
	 */
	public final void showPurposeOptionDialog() {
		// Edit is added with the purpose permission, and delete only when a description also
		// exists. With no items the menu is not shown at all.
		ArrayList<MenuItemGroup> items = new ArrayList<>();
		MenuItemGroup group = new MenuItemGroup();
		if(unit.hasPermission(PERMISSION_PURPOSE)) {
			group.addItem(new MenuItem(R.drawable.menu_add, getString(R.string.option_edit), EDIT_PURPOSE, true));
		}
		if(unit.hasPermission(PERMISSION_PURPOSE) && purpose.getDescription().length() > 0) {
			group.addItem(new MenuItem(R.drawable.menu_delete, getString(R.string.option_del), DEL_PURPOSE, true));
		}
		if (group.size() > 0) {
			items.add(group);
		}
		if (items.size() > 0) {
			MenuDialog.newInstance(DIALOG_OPTION_PURPOSE, items, this).
					show(getFragmentManager(), String.valueOf(DIALOG_OPTION_PURPOSE));
		}
	}
	
	/**
	 * Show option defect dialog
	 */
	public final void showDefectOptionDialog() {
		// Same menu rules as the purpose options, using the defect permission and ids.
		ArrayList<MenuItemGroup> items = new ArrayList<>();
		MenuItemGroup group = new MenuItemGroup();
		if(unit.hasPermission(PERMISSION_DEFECT)) {
			group.addItem(new MenuItem(R.drawable.menu_add, getString(R.string.option_edit), EDIT_DEFECT, true));
		}
		if (unit.hasPermission(PERMISSION_DEFECT) && defect.getDescription().length() > 0) {
			group.addItem(new MenuItem(R.drawable.menu_delete, getString(R.string.option_del), DEL_DEFECT, true));
		}
		if (group.size() > 0) {
			items.add(group);
		}
		if (items.size() > 0) {
			MenuDialog.newInstance(DIALOG_OPTION_DEFECT, items, this).
					show(getFragmentManager(), String.valueOf(DIALOG_OPTION_DEFECT));
		}
	}
	
	/**
	 * Show confirm deleting dialog
	 */
	public final void showConfirmDeleteDialog()	{
		// The tag "" + DIALOG_CONFIRM is the same string that String.valueOf gives elsewhere.
		ConfirmDialog.newInstance(DIALOG_CONFIRM, getString(R.string.confirm_delete), this).
			show(getFragmentManager(), "" +DIALOG_CONFIRM);
	}
	
	public final void showTripTypeChangeDialog() {
		int i=0;
		String[] tripTypes;
		// The current type is matched by name to preselect it. With duplicate names the last match
		// wins, and if the current type is not changeable, index 0 is preselected.
		String current=AppState.getActualGroup().getJourneyTypeManager().getJourneyType(trip.getType()).getName();
		int current_index=0;
		// Rebuilt on each opening in the map's iteration order, because the dialog's selected
		// index refers to this list.
		tripTypeList=new ArrayList<>();
		
		for (Map.Entry<Integer, JourneyType> item : AppState.getActualGroup().getJourneyTypeManager().getJourneyTypeList().entrySet()) {
			if(item.getValue().getCanChange() ){
				tripTypeList.add(item.getValue());
			}
		}
		
		
		
		tripTypes = new String[tripTypeList.size()];
		Iterator<JourneyType> it = tripTypeList.iterator();
		while (it.hasNext()) {
			tripTypes[i]=it.next().getName();
			
			if(current.equals(tripTypes[i])){
				current_index=i;
			}
			
			i++;
		}
		
		ListDialog.newInstance(DIALOG_TRIP_TYPE_MANAGER, tripTypes, current_index, this).show(getFragmentManager(), String.valueOf(DIALOG_TRIP_TYPE_MANAGER));
	}
	
	/**
	 * Dialog onButton click listener
	 */
	@SuppressLint("CutPasteId")
	@Override
	public void dialogOnBtnClickListener(int dialogCode, DialogFragment dialog, int btnId) {
		switch(dialogCode){
			case DIALOG_CONFIRM:
				// Sends the unit, the delete marker and the trip id. On any other button the
				// marker is cleared, so a later response cannot act on it.
				if (btnId == Dialog.BUTTON_POSITIVE) {
					purposeDefectDelete(new NameValuePair[]{
							new BasicNameValuePair("d", unit.getId().toString()),
							new BasicNameValuePair("m", delete),
							new BasicNameValuePair("n", trip.getId())});
				} else {
					delete = "";
				}
				dialog.dismiss();
				break;
				
			case DIALOG_INFO:
				if(btnId==Dialog.BUTTON_POSITIVE){
					// Reloads the details, which runs init again from the response.
					downloadDetails();
				}				
				dialog.dismiss();
				
				break;
				
			case DIALOG_OPTION_DEFECT:				
				dialog.dismiss();
				// The option dialog closes first; btnId carries the chosen menu item id.
				switch (btnId) {
					case EDIT_DEFECT:
						showDefectDialog();
						break;
		
					case DEL_DEFECT:
						// Marker "1" routes the delete response to the defect.
						delete = "1";
						showConfirmDeleteDialog();
						break;
				}
				
				break;
								
			case DIALOG_OPTION_PURPOSE:	
				dialog.dismiss();
				switch (btnId) {
				
					case EDIT_PURPOSE:
						showPurposeDialog(TripDetailFragment.this.purpose.getDescription());
						break;
						
					case DEL_PURPOSE:	
						// Marker "4" routes the delete response to the purpose.
						delete = "4";
						showConfirmDeleteDialog();
						break;
				}	
				
				break;	
				
			case DIALOG_TRIP_TYPE_MANAGER:
				// btnId is the chosen index into tripTypeList. Picking the current type sends
				// nothing; otherwise the type is set on trip first so the response handler can
				// show its name.
				if (trip.getType().intValue() != tripTypeList.get(btnId).getId().intValue()) {
					trip.setType(tripTypeList.get(btnId).getId());
					hasChange(new NameValuePair[] {
							new BasicNameValuePair("d", unit.getId().toString()),
							new BasicNameValuePair("h", trip.getId()),
							new BasicNameValuePair("o", tripTypeList.get(btnId).getId().toString()),
						});
				}
				
				dialog.dismiss();
				break;
				
			case DIALOG_DEFECT:
				// On positive the dialog is left open until SAVE_DEFECT closes it or shows errors.
				// The stored description keeps the raw text, while the request sends the trimmed
				// one.
				if (btnId == Dialog.BUTTON_POSITIVE) {
					Spinner type = (Spinner)dialog.getDialog().findViewById(R.id.type);
					TextView spz = (TextView) dialog.getDialog().findViewById(R.id.spz);
					String desc = spz.getText().toString().trim();
					
					defect.setType(type.getSelectedItemPosition());
					defect.setDescription(spz.getText().toString());
					saveDefect(new NameValuePair[]{
							new BasicNameValuePair("d_c", desc),
							new BasicNameValuePair("d_d", String.valueOf(type.getSelectedItemPosition()))
							});
				} else {
					dialog.dismiss();
				}
				break;
				
			case DIALOG_PURPOSE:
				if(btnId==Dialog.BUTTON_NEGATIVE) {
					dialog.dismiss();
				} else if (btnId == Dialog.BUTTON_POSITIVE) {
					TextView spz = (TextView) dialog.getDialog().findViewById(R.id.spz);
					String desc = spz.getText().toString().trim();
					purpose.setDescription(spz.getText().toString());
					savePurpose(new NameValuePair[]{
							new BasicNameValuePair("p_c", desc)});
				} else if (btnId == R.id.btn_barcode_reader) {
					// Starts a scan from this fragment. Its result comes back through
					// onActivityResult and reopens the purpose dialog with the scanned text.
					IntentIntegrator purposeIntegrator = IntentIntegrator.forSupportFragment(this);
					purposeIntegrator.setBeepEnabled(false);
					purposeIntegrator.setOrientationLocked(false);
					purposeIntegrator.initiateScan();
					dialog.dismiss();
				} else if (btnId == R.id.btn_list) {
					// The chosen purpose returns through onActivityResult and prefills a fresh
					// purpose dialog.
					Intent intent = new Intent(getActivity(), PurposeActivity.class);
					AppState.startActivityForResult(this, intent, REQUEST_PURPOSE_LIST);
					dialog.dismiss();
				}
				break;
				
			case DIALOG_USER_POINT:
				// Collects the form fields plus the edited position's id and coordinates. The
				// dialog closes only on an empty SAVE_POI response.
				if(btnId==Dialog.BUTTON_POSITIVE){
					 
					Spinner show = (Spinner) dialog.getDialog().findViewById(R.id.dialog_user_point_show);
					Spinner poi = (Spinner) dialog.getDialog().findViewById(R.id.dialog_user_point_poi);
					 
					EditText title = (EditText) dialog.getDialog().findViewById(R.id.dialog_user_point_name); 
					EditText description = (EditText) dialog.getDialog().findViewById(R.id.dialog_user_point_description); 
					EditText route = (EditText) dialog.getDialog().findViewById(R.id.dialog_user_point_city); 
					EditText street = (EditText) dialog.getDialog().findViewById(R.id.dialog_user_point_street);
					EditText number = (EditText) dialog.getDialog().findViewById(R.id.dialog_user_point_address_number); 
					EditText zip = (EditText) dialog.getDialog().findViewById(R.id.dialog_user_point_zip); 
					EditText radius = (EditText) dialog.getDialog().findViewById(R.id.dialog_user_point_radius); 
					
					// Both spinners hold UserPointValue items, and only their ids are sent.
					UserPointValue itemPoi = (UserPointValue) poi.getSelectedItem();
					UserPointValue itemShow = (UserPointValue) show.getSelectedItem();
					
					String groupId = Configuration.getString(App.getContext(), "set.groupId", "0");
	 
			 		updateUserPoint(new NameValuePair[]{
							new BasicNameValuePair("poi", itemPoi.getId()),
							new BasicNameValuePair("showOnMap", itemShow.getId()),
							new BasicNameValuePair("i", editingPosition.id.toString()),
							new BasicNameValuePair("title", title.getText().toString()),
							new BasicNameValuePair("description", description.getText().toString()),
							new BasicNameValuePair("route", route.getText().toString()),
							new BasicNameValuePair("street", street.getText().toString()),
							new BasicNameValuePair("no", number.getText().toString()),
							new BasicNameValuePair("zip", zip.getText().toString()),
							new BasicNameValuePair("radius", radius.getText().toString()),
							new BasicNameValuePair("lat", String.valueOf(editingPosition.lat)),
							new BasicNameValuePair("lng", String.valueOf(editingPosition.lng)),
							new BasicNameValuePair("c", groupId)
					});
				
				} else{
					//cancel
					dialog.dismiss();
					editingPosition = null;
				}
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// parseActivityResult returns non-null only for the scan request, so it is checked first.
		// A cancelled scan gives null contents and nothing happens.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if(result != null) {
			if(result.getContents() != null) {
				showPurposeDialog(result.getContents());
			}
		} else if (data != null && requestCode == REQUEST_SELECT_DRIVER) {			
			
			// The name is stored on trip before the request, for the CHANGE_DRIVER handler to
			// show.
			trip.setDriverName(data.getStringExtra("driverName"));			
			int driver = data.getIntExtra("driverId",-1); // -1 default value						
			changeDriver(new NameValuePair[]{
				new BasicNameValuePair("d", unit.getId().toString()),
				new BasicNameValuePair("h", trip.getId()),
				new BasicNameValuePair("p", String.valueOf(driver))
			});
			
		} else if(data != null && requestCode == resultCode) {
			showPurposeDialog(data.getExtras().getString("PURPOSE"));
		}
	}
	
	public final Purpose parsePurpose(JSONArray data) throws JSONException { 
		// Reads the first string of the first inner array. Example: [["Meeting"],[2,"Flat tyre"]]
		// gives the purpose Meeting.
		String purpose = data.getJSONArray(0).getString(0);
		return new Purpose(purpose);

	}
	
	public final Defect parseDefect(JSONArray data) throws JSONException {
			// Reads type and description from the second inner array; the same example gives type
			// 2 and the text Flat tyre.
			JSONArray defects = data.getJSONArray(1);
			int type = defects.getInt(0);
			String description = defects.getString(1);
			return new Defect(type, description);
	}
}
