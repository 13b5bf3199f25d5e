/*
 * Lets the user submit an odometer reading for a unit, stamped with the unit's last position time,
 * and shows any error messages the server sends back. load() runs in onCreate and takes the unit,
 * the time and the service flag from the activity's intent extras. onCreateView then inflates the
 * layout, lets init() fill it and wires the save button. save() posts the form, and the JSON array
 * that comes back is read as a list of errors: if it holds any, they are shown; if it is empty,
 * the activity finishes with RESULT_OK.
 */
package eu.melrito.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import cz.solledor.nil.BaseFragment;
import cz.solledor.nil.dialog.TryAgainDialog;

import eu.melrito.model.unit.Unit;
import eu.melrito.util.Formater;
import eu.melrito.util.RequestData;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

public class OdometerFragment extends BaseFragment {
	public Unit unit;
	public Integer time;
	public View rootView;
	public JSONArray data;
	public boolean hasServis;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This runs in onCreate, before any view exists, so unit, time and hasServis are set
		// before init() and getFormValues() read them; it needs the launching intent to carry
		// extras.
		load();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_odometer, container, false);
		
		// init() searches rootView, so it must come after the inflate above.
		init();
		
		rootView.findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		TableRow servis = (TableRow)rootView.findViewById(R.id.TableRowServis);
		if(hasServis){
			servis.setVisibility(View.VISIBLE);
		}else{
			servis.setVisibility(View.GONE);
		}
		
		return rootView;
	}
	
	/**
	 * Returns true only when data holds at least one entry; only then is the progress dialog
	 * dismissed. On the first call from init() data is still null, so the box is just hidden.
	 */
	public final boolean showErrors(){
		boolean flag = false;
		if(data != null && data.length() > 0){
			rootView.findViewById(R.id.errors_box).setVisibility(View.VISIBLE);
			TextView errors =(TextView)rootView.findViewById(R.id.errors);
			errors.setText("");
			
			for (int i = 0; i < data.length(); i++) {
				try {
					// Entries are split by a blank line, with nothing after the last one:
					// ["A","B"] gives "A\n\nB". An entry that cannot be read as a string is logged
					// and skipped.
					if(i == data.length() - 1){
						errors.append(data.getString(i));
					}else{
						errors.append(data.getString(i) + "\n");
						errors.append("\n");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			myDismissDialog(PROGRESS_DIALOG);
			flag = true;
		}else{
			rootView.findViewById(R.id.errors_box).setVisibility(View.GONE);
		}
		
		return flag;
	}
	
	public final void load() {
		Activity activity = getActivity();
		Intent intent = activity.getIntent();
		Bundle extras = intent.getExtras();
		unit = extras.getParcelable("unit");
		// Bundle.getInt yields 0 for a missing key, so the service row is shown only when the
		// extra is exactly 1.
		time = extras.getInt("last_position_time");
		hasServis = extras.getInt("unit_servis") == 1;
	}
	
	public final void init(){
		showErrors();
		
		TextView timeText = (TextView)rootView.findViewById(R.id.time);
		timeText.setText(cz.solledor.nil.util.Formater.time(time,
				cz.solledor.nil.util.Formater.getFormat(getActivity(), Formater.DATE_TIME_SECOND),
				unit.getSetting().timezone));
		
		CheckBox servis = (CheckBox) rootView.findViewById(R.id.servis);
		if(hasServis){
			servis.setChecked(false);
		}
				
		// Without this permission, both the validation row and the odometer warning row are
		// hidden.
		if(!unit.hasPermission(131072)){
			TableRow validation = (TableRow)rootView.findViewById(R.id.tableRowValidation);
			validation.setVisibility(View.GONE);
			TableRow odometerWarning = (TableRow)rootView.findViewById(R.id.TableRowOdometerWarning);
			odometerWarning.setVisibility(View.GONE);
		}
	}
	
	public final List<NameValuePair> getFormValues(){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		String id = unit.getId().toString();
		nameValuePairs.add(new BasicNameValuePair("o_b", id));		
		
		// Converts the instant to the unit's local wall-clock seconds plus one. getOffset takes
		// milliseconds, so time is widened to long before the multiply. Example: time 1000 in a
		// zone at +1 h gives 1000 + 1 + 3600 = 4601.
		int seconds = time + 1 + (TimeZone.getTimeZone(unit.getSetting().timezone).getOffset((long)time * 1000) / 1000);
		String end = String.valueOf(seconds);
		nameValuePairs.add(new BasicNameValuePair("o_e", end));		
		
		EditText odometerValue = (EditText)rootView.findViewById(R.id.odometerValue);
		String kilometers = odometerValue.getText().toString();
		// The typed text is sent as it stands and is not checked here.
		nameValuePairs.add(new BasicNameValuePair("o_c", kilometers));
		
		CheckBox validation = (CheckBox)rootView.findViewById(R.id.validating);
		nameValuePairs.add(new BasicNameValuePair("o_d", validation.isChecked() ? "1" : "0"));
		
		// o_f is sent only when the service row is shown.
		if(hasServis){
			CheckBox servis = (CheckBox)rootView.findViewById(R.id.servis);
			nameValuePairs.add(new BasicNameValuePair("o_f", servis.isChecked() ? "1" : "0"));
		}
		
		return nameValuePairs;
	}

	@Override
	public void dialogOnBtnClickListener(int callerID, DialogFragment dialog, int button){
		// Both dialog IDs behave the same way. Positive dismisses the dialog and sends the form
		// again. Negative closes the activity. Any other button is ignored.
		switch (callerID) {
		case TryAgainDialog.ID:
		case 15:
			switch (button) {
			case Dialog.BUTTON_POSITIVE:
				dialog.dismiss();
				save();
				break;
			case Dialog.BUTTON_NEGATIVE:
				getActivity().finish();
				break;
			}
			break;
		}
	}
	
	public void save(){
		List<NameValuePair> nameValuePairs = getFormValues();
		String url = RequestData.prepareUrl("/cnt/mobile/saveOdometer", "https://");
		// Caller ID 1; the reply arrives in onDownloadDataListener.
		executeRequestAsyncJsonArray(url, nameValuePairs, 1);
	}
	
	@Override
	public void onDownloadDataListener(Object result, Response response, int callerID){
		super.onDownloadDataListener(result, response, callerID);
		// An empty array counts as success, and the activity closes.
		data = (JSONArray)result;
		if(!showErrors()){
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();	
		}
	}
}
