/*
 * Shows an editing form for one user point taken from the fragment arguments. Save and cancel are
 * only reported to the listener, with request code 28 and Dialog.BUTTON_POSITIVE or
 * BUTTON_NEGATIVE, and the entered values are left in the form for the caller to read. Dialogs
 * must be built through newInstance so the point and listener are in the arguments before
 * onCreateView reads them. Error messages passed to setError are kept in jsonError, written to the
 * saved state and read back in onCreate, so onCreateView can show them again after the dialog is
 * recreated.
 */
package eu.melrito.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cz.solledor.nil.dialog.BaseDialog;
import cz.solledor.nil.util.SerializableJSONArray;

import eu.melrito.model.UserPoint;
import eu.melrito.model.UserPointValue;
import eu.melrito.widget.UserPointValueAdapter;

import java.util.ArrayList;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import seven.solution.R;

public class UserPointDialog extends BaseDialog{
	
	public View rootView;	
	public TextView errors;	
	/**
	 * Null means no errors are shown, and onCreateView then hides the whole error box.
	 */
	public JSONArray jsonError; // chybové hlášky z edit osobního bodu
	/**
	 * Packs the listener through BaseDialog.newInstace and adds the point under "user_point", the
	 * key onCreateView reads back.
	 */
	public static UserPointDialog newInstance(UserPoint userpoint, OnButtonClickListener listener){
		Bundle args = BaseDialog.newInstace(listener);
		args.putParcelable("user_point",userpoint);
		UserPointDialog d = new UserPointDialog();
		d.setArguments(args);
		return d;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL,R.style.myCoolDialog);
		
		if(savedInstanceState != null){
			// On recreation the messages are restored here, before onCreateView, so the error box
			// comes back visible with the same text.
			SerializableJSONArray jerror = (SerializableJSONArray)savedInstanceState.getSerializable("jsonError");
			if(jerror!=null)
				jsonError=jerror.getJSONArray();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		try {
			// The JSONArray is wrapped because a Bundle needs a Serializable; if wrapping fails,
			// the error is only printed and the messages are lost on recreation.
			outState.putSerializable("jsonError", new SerializableJSONArray(jsonError));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		rootView=inflater.inflate(R.layout.dialog_user_point, container, false);
		UserPoint point=getArguments().getParcelable("user_point");
		UserPointValueAdapter adapter=new UserPointValueAdapter(getContext(),point.getPoiList());
		Spinner spinner=(Spinner)rootView.findViewById(R.id.dialog_user_point_poi);
		spinner.setAdapter(adapter);
		// The POI spinner lists point.getPoiList() in order, so the position of the point's
		// current POI in that list is the index to select.
		spinner.setSelection(getSelectedIndex(point));
		//přidám typy zobrazení
		spinner=(Spinner)rootView.findViewById(R.id.dialog_user_point_show);
		spinner.setAdapter(new UserPointValueAdapter(getContext(),getShowTypes()));
		// getShowMode is used directly as the spinner position, so it must be 0, 1 or 2 to line up
		// with the order built in getShowTypes.
		spinner.setSelection(point.getShowMode());
		((EditText)rootView.findViewById(R.id.dialog_user_point_name)).setText(point.getName());
		((EditText)rootView.findViewById(R.id.dialog_user_point_description)).setText(point.getDescription());
		((EditText)rootView.findViewById(R.id.dialog_user_point_city)).setText(point.getCity());
		((EditText)rootView.findViewById(R.id.dialog_user_point_street)).setText(point.getStreet());
		((EditText)rootView.findViewById(R.id.dialog_user_point_address_number)).setText(point.getStreetNumber());
		((EditText)rootView.findViewById(R.id.dialog_user_point_zip)).setText(point.getZip());
		((EditText)rootView.findViewById(R.id.dialog_user_point_radius)).setText(String.valueOf(point.getRadius()));
		//pridam clickListener na uložení
		rootView.findViewById(R.id.btn_save).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(listener!=null)
						listener.dialogOnBtnClickListener(28, UserPointDialog.this,Dialog.BUTTON_POSITIVE);
				}
			}
		);
		rootView.findViewById(R.id.btn_cancel).setOnClickListener(
			new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					if(listener!=null)
						listener.dialogOnBtnClickListener(28, UserPointDialog.this,Dialog.BUTTON_NEGATIVE);
				}
			}
		);
		getDialog().setTitle(R.string.dialog_title_user_point);
		errors = (TextView)rootView.findViewById(R.id.errors);
		// setError needs rootView and errors, which are only set a few lines above, so restored
		// errors can be shown only at this point.
		if(jsonError != null){
			setError(jsonError);
		}
		else
			rootView.findViewById(R.id.errors_box).setVisibility(View.GONE);
		return rootView;
	}
		
	/**
	 * Compares each entry's string id with the point's POI id turned into a string, and returns
	 * the first match. For example, with POI id 7 and ids "3", "7", the result is 1. If nothing
	 * matches or the list is empty, position 0 is selected.
	 */
	public final int getSelectedIndex(UserPoint point) {
		ArrayList<UserPointValue> poiList=point.getPoiList();
		int counter=0;
		for(UserPointValue val:poiList){
			if(val.getId().equals(String.valueOf(point.getPoiId()))){
				return counter;
			}
			counter++;
		}
		return 0;
	}

	/**
	 * Builds the three show modes with ids "0", "1" and "2" in that order, so each id equals its
	 * spinner position.
	 */
	public final ArrayList<UserPointValue> getShowTypes() {
		ArrayList<UserPointValue> newValues=new ArrayList<>();
		newValues.add(new UserPointValue("0", getResources().getString(R.string.dialog_user_point_show_mode_never)));
		newValues.add(new UserPointValue("1", getResources().getString(R.string.dialog_user_point_show_mode_normal)));
		newValues.add(new UserPointValue("2", getResources().getString(R.string.dialog_user_point_show_mode_ever)));
		return newValues;
	}

	/**
	 * Must be called after onCreateView, since it writes into the inflated views. It replaces any
	 * earlier text and separates messages with one blank line and no trailing break, so ["a", "b"]
	 * shows as "a", an empty line, then "b". A message that cannot be read is skipped after its
	 * stack trace is printed.
	 */
	public void setError(JSONArray errors){
		this.jsonError = errors;
		this.errors.setText("");
		rootView.findViewById(R.id.errors_box).setVisibility(View.VISIBLE);
		for(int i=0;i<errors.length();i++){
			try {
				if(i==errors.length()-1){
					this.errors.append(errors.getString(i));
				}
				else{
					this.errors.append(errors.getString(i) + "\n");
					this.errors.append("\n");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
