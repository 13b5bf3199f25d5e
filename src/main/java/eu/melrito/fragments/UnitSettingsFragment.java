/*
 * Shows and edits the settings of one unit: module text, GPRS switch, IMEI, phone number, titles,
 * licence plate and three fuel choices. onResume calls load, which asks the server for the unit
 * info with request code 1; onDownloadDataListener stores the positional reply in fields and
 * fillInfo copies them into the views. The save button sends getFormValues with request code 2,
 * and an empty error reply updates the unit's title and plate and closes the activity with
 * RESULT_OK. The spinners map their positions to server codes through two integer arrays read from
 * resources.
 */
package eu.melrito.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import cz.solledor.nil.BaseFragment;

import eu.melrito.model.unit.Unit;
import eu.melrito.util.RequestData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

public class UnitSettingsFragment extends BaseFragment {
	public View rootView;
	public TextView modelView, titleView, shortTitleView, licencePlateView, imeiView, phoneNumberView;
	public SwitchCompat gprsView;
	/**
	 * Raw values from the unitInfo reply, kept so fillInfo can refill a recreated view without a
	 * new request.
	 */
	public String modul, firewall, imei;
	public String phoneNumber, shortTitle;
	public Unit unit;
	public boolean gprs;
	public Spinner fuel1, fuel2, consumption;
	public int fuelType1, fuelType2, consumptionFuelType;
	/**
	 * Server codes by spinner position: position i of a fuel spinner stands for fueltypeValues[i],
	 * and of the consumption spinner for consumptionTypeValues[i].
	 */
	public int[] consumptionTypeValues, fueltypeValues;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extra = getActivity().getIntent().getExtras();
		// The unit comes from the activity's intent under the key unit; every request below uses
		// its id.
		this.unit = extra.getParcelable("unit");
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout parameters from the XML are not applied;
		// the lint warning about this is suppressed.
		rootView = inflater.inflate(R.layout.unit_settings_fragment, null);

		modelView = rootView.findViewById(R.id.modul);
		gprsView = rootView.findViewById(R.id.gprs);
		imeiView = rootView.findViewById(R.id.imei);
		phoneNumberView = rootView.findViewById(R.id.phone_number);
		titleView = rootView.findViewById(R.id.title);
		shortTitleView = rootView.findViewById(R.id.short_title);
		licencePlateView = rootView.findViewById(R.id.licence_plate);
		fuel1 = rootView.findViewById(R.id.fuel1);
		fuel2 = rootView.findViewById(R.id.fuel2);
		consumption = rootView.findViewById(R.id.consumption);

		// Must be read before fillInfo runs, since fillInfo indexes these arrays to find each
		// spinner's position.
		consumptionTypeValues = getResources().getIntArray(R.array.consumption_type_values);
		fueltypeValues = getResources().getIntArray(R.array.fueltype_values);

		rootView.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		// Trackers get no plate or fuel rows; the hidden widgets are still read and sent by
		// getFormValues on save.
		if(unit.isTracker()) {
			rootView.findViewById(R.id.licensePlateRow).setVisibility(View.GONE);
			rootView.findViewById(R.id.tableRowFuelingType1).setVisibility(View.GONE);
			rootView.findViewById(R.id.tableRowFuelingType2).setVisibility(View.GONE);
			rootView.findViewById(R.id.tableRowFuelingConsumption).setVisibility(View.GONE);
		}

		// When the reply already came in for an earlier view, fill this one now, since load will
		// not ask again.
		if(dataLoaded) {
			fillInfo();
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// load runs on every resume but sends a request only while dataLoaded is false.
		load();
	}

	public final void load() {
		if (!dataLoaded) {
			String url = RequestData.prepareUrl("/cnt/mobile/unitInfo", "https://");
			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("d", unit.getId().toString()));
			// The reply is read purely by position, indexes 0 to 8, so any change to this list
			// must be matched in onDownloadDataListener.
			params.add(new BasicNameValuePair("l[]", String.valueOf(7)));
			params.add(new BasicNameValuePair("l[]", String.valueOf(6)));
			params.add(new BasicNameValuePair("l[]", String.valueOf(8)));
			params.add(new BasicNameValuePair("l[]", String.valueOf(9)));
			params.add(new BasicNameValuePair("l[]", String.valueOf(11)));
			params.add(new BasicNameValuePair("l[]", String.valueOf(12)));
			params.add(new BasicNameValuePair("l[]", String.valueOf(13)));
			params.add(new BasicNameValuePair("l[]", String.valueOf(14)));
			params.add(new BasicNameValuePair("l[]", String.valueOf(15)));

			executeRequestAsyncJsonArray(url, params, 1, true);
		}
	}

	@Override
	public void onDownloadDataListener(Object result, Response response, int what) {
		super.onDownloadDataListener(result, response, what);

		try {
			// Request code 1 is the unitInfo load and 2 the save; other codes are ignored.
			if (what == 1) {
				firewall = ((JSONArray) result).getString(0);
				modul = ((JSONArray) result).getString(1);
				imei = ((JSONArray) result).getString(2);
				phoneNumber = ((JSONArray) result).getString(3);
				// The switch is on only when the value is exactly 1; any other number turns it
				// off.
				gprs = ((JSONArray) result).getInt(4) == 1;
				shortTitle = ((JSONArray) result).getString(5);
				fuelType1 = ((JSONArray) result).getInt(6);
				fuelType2 = ((JSONArray) result).getInt(7);
				consumptionFuelType = ((JSONArray) result).getInt(8);

				fillInfo();
			} else if (what == 2) {
				// An empty error array means the save went through; the local unit object then
				// takes the title and plate as typed.
				if(!showErrors((JSONArray) result)) {
					unit.setTitle(titleView.getText().toString());
					unit.setLicensePlate(licencePlateView.getText().toString());

					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
				}
			}
		} catch (JSONException e) {
			// A malformed reply is logged and the views stay as they were.
			e.printStackTrace();
		}
	}

	public final void fillInfo() {
		// Module and firewall values combined, so values A and B show as "A (B)".
		String model = this.modul + " (" + this.firewall + ")";

		modelView.setText(model);
		gprsView.setChecked(gprs);
		imeiView.setText(imei);
		phoneNumberView.setText(phoneNumber);

		titleView.setText(unit.getTitle());
		shortTitleView.setText(shortTitle);
		licencePlateView.setText(unit.getLicensePlate());

		// Selects the first position whose code equals the stored value; if none matches, the
		// spinner keeps its current selection. Each code array needs at least as many entries as
		// its spinner has items.
		for (int i = 0; i < fuel1.getCount(); i++) {
			if (fueltypeValues[i] == fuelType1) {
				fuel1.setSelection(i);
				break;
			}
		}

		for (int i = 0; i < fuel2.getCount(); i++) {
			if (fueltypeValues[i] == fuelType2) {
				fuel2.setSelection(i);
				break;
			}
		}

		for (int i = 0; i < consumption.getCount(); i++) {
			if (consumptionTypeValues[i] == consumptionFuelType) {
				consumption.setSelection(i);
				break;
			}
		}
	}

	public final void save() {
		String url = RequestData.prepareUrl("/cnt/mobile/saveGpsUnit", "https://");
		NameValuePair[] formValues = getFormValues();

		List<NameValuePair> params = new ArrayList<>();
		// Copies the array into the list form that executeRequestAsyncJsonArray takes.
		Collections.addAll(params, formValues);

		executeRequestAsyncJsonArray(url, params, 2, true);
	}

	/**
	 * Collects every field as the user left it, sending 1 or 0 for the switch and the server code
	 * behind each spinner's selected position; fuel1 at position 2, for example, sends
	 * fueltypeValues[2].
	 */
	public final NameValuePair[] getFormValues() {
		int[] fueltypeValues = getResources().getIntArray(R.array.fueltype_values);

		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("gu_a", unit.getId().toString()));
		params.add(new BasicNameValuePair("gu_b", gprsView.isChecked() ? "1" : "0"));
		params.add(new BasicNameValuePair("gu_c", imeiView.getText().toString()));
		params.add(new BasicNameValuePair("gu_d", phoneNumberView.getText().toString()));
		params.add(new BasicNameValuePair("gu_e", titleView.getText().toString()));
		params.add(new BasicNameValuePair("gu_f", shortTitleView.getText().toString()));
		params.add(new BasicNameValuePair("gu_g", licencePlateView.getText().toString()));
		params.add(new BasicNameValuePair("gu_h", String.valueOf(fueltypeValues[fuel1.getSelectedItemPosition()])));
		params.add(new BasicNameValuePair("gu_i", String.valueOf(fueltypeValues[fuel2.getSelectedItemPosition()])));
		params.add(new BasicNameValuePair("gu_j", String.valueOf(consumptionTypeValues[consumption.getSelectedItemPosition()])));

		return params.toArray(new NameValuePair[params.size()]);
	}

	/**
	 * Same display as the trip request form: entries separated by a blank line, unreadable ones
	 * logged and skipped; returns true only when data has at least one entry.
	 */
	public final boolean showErrors(JSONArray data) {
		boolean error = false;
		TextView errors = rootView.findViewById(R.id.errors);

		if(data != null && data.length() > 0) {
			error = true;

			errors.setText("");
			rootView.findViewById(R.id.errors_box).setVisibility(View.VISIBLE);

			for(int i = 0; i < data.length(); i++) {
				try {
					if(i == data.length() - 1) {
						errors.append(data.getString(i));
					} else {
						errors.append(data.getString(i) + "\n");
						errors.append("\n");
					}

				} catch(JSONException e) {
					e.printStackTrace();
				}
			}

		} else {
			rootView.findViewById(R.id.errors_box).setVisibility(View.GONE);
		}

		return error;
	}

	@Override
	public void onTryAgain(int what) {
		// A retry repeats the unitInfo load, which does nothing once dataLoaded is true.
		load();
	}
}
