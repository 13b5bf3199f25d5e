/*
 * Lets the user enter or edit an expense for a unit and submit it to the server. The unit and an
 * optional day record come from the hosting activity's intent. When the record holds an expense,
 * its values fill the form; otherwise currency and VAT default to the last values stored in
 * Configuration. Saving turns the form into name/value pairs and sends them asynchronously. The
 * JSON array that comes back is kept in data and shown as error messages, and an empty array
 * finishes the activity with RESULT_OK. data is written to the saved-instance Bundle so the
 * messages survive recreation.
 */
package eu.melrito.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cz.solledor.nil.BaseFragment;
import cz.solledor.nil.util.Configuration;
import cz.solledor.nil.util.SerializableJSONArray;

import eu.melrito.model.record.DayRecord;
import eu.melrito.model.record.RecordCarTrip;
import eu.melrito.model.record.RecordExpense;
import eu.melrito.model.unit.Unit;
import eu.melrito.util.AppState;
import eu.melrito.util.Formater;
import eu.melrito.util.RequestData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

public class ExpenseFragment extends BaseFragment {

	public Unit unit;
	public DayRecord record;
	public View rootView;

	/**
	 * Error messages from the last save response; null or empty means nothing to show. It is
	 * restored in loadSavedData and read by showErrors.
	 */
	public JSONArray data;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		load();
		// Runs after load so the intent arguments are set first; on a fresh start the Bundle is
		// null and data stays null.
		loadSavedData(savedInstanceState);
	}

	public final void loadSavedData(Bundle savedInstanceState) {
		if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
			SerializableJSONArray data = (SerializableJSONArray) savedInstanceState.getSerializable("data");
			if (data != null) {
				this.data = data.getJSONArray();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		try {
			// If wrapping fails, the error is printed and the state is saved without data, so the
			// messages are not shown again after recreation.
			outState.putSerializable("data", new SerializableJSONArray(data));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_expense, container, false);
		rootView.findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				save();
			}
		});

		// The adapter must be attached before init runs, so that initCurrencySpinner has items to
		// match against.
		ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
				AppState.getActualGroup().getCurrencyCodeList());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner)rootView.findViewById(R.id.currency)).setAdapter(adapter);

		// init needs rootView and the currency adapter in place. It shows any restored errors and
		// fills fields only when a day record was passed.
		init();

		return rootView;
	}

	public final void load() {
		loadUnit();
		loadRecord();
	}

	public final void loadUnit() {
		unit = getActivity().getIntent().getExtras().getParcelable("unit");
	}

	public final void loadRecord() {
		// The record may be absent from the extras; then it stays null and init fills no fields.
		record = getActivity().getIntent().getExtras().getParcelable("day_record");
	}

	public final void init() {
		showErrors();
		if (record != null) {
			initTypeSpinner();
			initPrice();
			initCurrencySpinner();
			initDescription();
			initVat();
			initTime();
			initPaymentMethod();
		}
	}

	/**
	 * Returns true when messages were displayed, which onDownloadDataListener uses to decide
	 * whether to close the activity.
	 */
	public final boolean showErrors() {
		boolean ret = false;
		TextView errors = (TextView) rootView.findViewById(R.id.errors);
		if (data != null && data.length() > 0) {
			errors.setText("");
			rootView.findViewById(R.id.errors_box).setVisibility(View.VISIBLE);

			for (int i = 0; i < data.length(); i++) {
				try {
					// Every message but the last is followed by a blank line, so ["A","B"] shows
					// A, an empty line, then B.
					if (i == data.length() - 1) {
						errors.append(data.getString(i));
					} else {
						errors.append(data.getString(i) + "\n");
						errors.append("\n");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			ret = true;
		} else {
			rootView.findViewById(R.id.errors_box).setVisibility(View.GONE);
		}

		return ret;
	}

	public final void initTypeSpinner() {
		// Type 4 records carry a RecordExpense, so only they have a stored type to select.
		if (record.getType() == 4) {
			RecordExpense expense = (RecordExpense) record.getObject();
			Spinner spinner = (Spinner) rootView.findViewById(R.id.type);
			String[] expenses_values = getResources().getStringArray(R.array.expenses_values);
			int length = spinner.getCount();
			// expenses_values is read at the same index as the spinner entries. Setting i to
			// length stops at the first case-insensitive match, and no match leaves the default
			// selection.
			for (int i = 0; i < length; i++) {
				if (expenses_values[i].equalsIgnoreCase(expense.getType())) {
					spinner.setSelection(i);
					i = length;
				}
			}
		}
	}

	public final void initPrice() {
		if (record.getType() == 4) {
			RecordExpense expense = (RecordExpense) record.getObject();
			((EditText) rootView.findViewById(R.id.price)).setText(expense.getPrice().toString());
		}
	}

	public final void initCurrencySpinner() {
		String currency;
		if (record.getType() == 4) {
			currency = ((RecordExpense) record.getObject()).getCurrencyCode();
		} else {
			// Falls back to the currency last submitted, which getFormValues stores, or to the
			// unit's own currency setting when none was stored.
			currency = Configuration.getString(getActivity(), "last.currency.code", unit.getSetting().currency);
		}
		Spinner spinner = (Spinner) rootView.findViewById(R.id.currency);
		int length = spinner.getCount();
		for (int i = 0; i < length; i++) {
			if (currency.equalsIgnoreCase(spinner.getItemAtPosition(i).toString())) {
				spinner.setSelection(i);
				i = length;
			}
		}
	}

	public final void initDescription() {
		if (record.getType() == 4) {
			RecordExpense expense = (RecordExpense) record.getObject();
			((EditText) rootView.findViewById(R.id.spz)).setText(expense.getDescription());
		}
	}

	public final void initPaymentMethod() {
		if (record.getType() == 4) {
			// The stored payment method is used directly as a spinner position, mirroring
			// getFormValues, which sends the selected position as e_j.
			RecordExpense expense = (RecordExpense) record.getObject();
			((Spinner) rootView.findViewById(R.id.payment_method)).setSelection(expense.getPaymentMethod().intValue());
		}
	}

	public final void initVat() {
		EditText vatEdit = (EditText) rootView.findViewById(R.id.vat);
		if (record.getType() == 4) {
			RecordExpense expense = (RecordExpense) record.getObject();
			vatEdit.setText(expense.getVat().toString());
		} else {
			// A new expense starts from the last VAT submitted, or 21 when none was stored.
			vatEdit.setText(Configuration.getString(getActivity(), "expense.activity.vat", "21"));
		}
	}

	public final void initTime() {
		int time = getTime();

		TextView textView = (TextView) rootView.findViewById(R.id.time);
		// Seconds from getTime are shown in the unit's timezone.
		textView.setText(cz.solledor.nil.util.Formater.time(
				time,
				cz.solledor.nil.util.Formater.getFormat(
						getActivity(), Formater.DATE_TIME_SECOND),
				unit.getSetting().timezone));
	}

	public final int getTime() {
		int time;
		// Trip records (types 1, 2 and 8) place the expense one second after the trip's end
		// position. Expense records keep their own time, and any other type gives 0.
		switch (record.getType()) {
			case 1:
				time = ((RecordCarTrip) record.getObject()).getPositionTo().time + 1;
				break;
			case 2:
			case 8:
				time = ((RecordCarTrip) record.getObject()).getPositionTo().time + 1;
				break;
			case 4:
				time = ((RecordExpense) record.getObject()).getTime();
				break;
			default:
				time = 0;
				break;
		}
		return time;
	}

	//Save expense
	public void save() {
		String url = RequestData.prepareUrl("/cnt/mobile/saveExpenses", "https://");

		NameValuePair[] formValues = getFormValues();
		List<NameValuePair> data = new ArrayList<>();
		Collections.addAll(data, formValues);
		// Download type 1 tags this request. The JSON array reply arrives in
		// onDownloadDataListener, and onTryAgain repeats the whole save.
		executeRequestAsyncJsonArray(url, data, 1);

	}

	@Override
	public void onDownloadDataListener(Object result, Response response, int downloadType) {
		super.onDownloadDataListener(result, response, downloadType);
		// The response is treated as a list of error messages. An empty array counts as success,
		// so the activity returns RESULT_OK and closes.
		data = (JSONArray) result;
		if (!showErrors()) {
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
	}

	@Override
	public void onTryAgain(int downloadType) {
		// Form values are read again, so edits made since the failed attempt are sent.
		save();
	}

	public final NameValuePair[] getFormValues() {
		List<NameValuePair> values = new ArrayList<>();
		if (record.getType() == 4) {
			// e_a carries the expense id and is sent only when an existing expense is edited.
			values.add(new BasicNameValuePair("e_a", ((RecordExpense)record.getObject()).getId().toString()));
		}
		values.add(new BasicNameValuePair("e_b", unit.getId().toString()));

		String[] expenses_values = getResources().getStringArray(R.array.expenses_values);
		Spinner spinner = (Spinner) rootView.findViewById(R.id.type);
		// The selected position indexes the same expenses_values array that initTypeSpinner uses,
		// so entries and values must stay aligned.
		values.add(new BasicNameValuePair("e_c",
				expenses_values[spinner.getSelectedItemPosition()]));

		EditText price = (EditText) rootView.findViewById(R.id.price);
		values.add(new BasicNameValuePair("e_d", price.getText().toString()));

		spinner = (Spinner) rootView.findViewById(R.id.currency);
		values.add(new BasicNameValuePair("e_e", spinner.getSelectedItem().toString()));
		// Remembered so that initCurrencySpinner preselects it for the next new expense.
		Configuration.set(getActivity(), "last.currency.code", spinner.getSelectedItem().toString());

		EditText description = (EditText) rootView.findViewById(R.id.spz);
		values.add(new BasicNameValuePair("e_f", description.getText().toString()));

		int ts = getTime();
		// getOffset takes and returns milliseconds, so the time is scaled up and the offset scaled
		// down. For ts 1000 in a zone with a 3600000 ms offset, e_h becomes 4600.
		int offsetSeconds = TimeZone.getTimeZone(unit.getSetting().timezone).getOffset(ts * 1000L) / 1000;
		ts += offsetSeconds;
		values.add(new BasicNameValuePair("e_h", String.valueOf(ts)));

		spinner = (Spinner) rootView.findViewById(R.id.payment_method);
		values.add(new BasicNameValuePair("e_j", String.valueOf(spinner.getSelectedItemPosition())));

		EditText vatEdit = (EditText) rootView.findViewById(R.id.vat);
		values.add(new BasicNameValuePair("e_i", vatEdit.getText().toString()));
		// Stored so that initVat fills it in for the next new expense.
		Configuration.set(getActivity(), "expense.activity.vat", vatEdit.getText().toString());

		return values.toArray(new NameValuePair[values.size()]);
	}

}
