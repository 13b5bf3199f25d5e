/*
 * Shows a form for creating or editing a fueling entry of a unit and posts it to the server.
 * onCreate restores saved state and reads the unit and the day record from the host activity's
 * intent. onCreateView inflates the layout, wires the listeners and calls init, which fills each
 * field from an existing fueling record (record type 3) or from defaults and stored configuration.
 * Leaving one of the quantity, price-per-unit and total-price fields recomputes one of them from
 * the other two. save turns the form into name-value pairs and sends them asynchronously; the JSON
 * array that comes back is kept in data and shown as errors, and an empty or null array closes the
 * activity with RESULT_OK.
 */
package eu.melrito.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import cz.solledor.nil.BaseFragment;
import cz.solledor.nil.dialog.TryAgainDialog;
import cz.solledor.nil.text.DecimalDigitsInputFilter;
import cz.solledor.nil.util.Configuration;
import cz.solledor.nil.util.SerializableJSONArray;

import eu.melrito.model.record.DayRecord;
import eu.melrito.model.record.RecordCarTrip;
import eu.melrito.model.record.RecordFueling;
import eu.melrito.model.unit.Unit;
import eu.melrito.util.AppState;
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

/**
 * The fragment is its own listener: checked changes come from the only_tank_value box, and focus
 * and key events come from the quantity, price-per-unit and total-price fields.
 */
public class FuelingFragment extends BaseFragment implements
		CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener,
		View.OnKeyListener {

	/**
	 * Read from the activity intent in onCreate; nearly every init and save method casts
	 * record.getObject() according to record.getType().
	 */
	public DayRecord record;
	public Unit unit;
	/**
	 * Set in onCreateView and null before it, so every method that calls findViewById on it must
	 * run after inflation.
	 */
	public View rootView;

	public boolean shownDialog = false;
	// errors returned by the server, retained in instance state
	public JSONArray data;

	/**
	 * Follows the enter_odometer checkbox and survives recreation, so initOdometer can decide
	 * whether the odometer rows stay visible.
	 */
	public boolean showOdometerForm = false;

	// ----------------------------------------------------------------
	// Base
	// ----------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state is restored before the intent is read, so the error array is already in data
		// when init later calls showErrors.
		this.loadSavedData(savedInstanceState);

		this.load();
	}

	public final void loadSavedData(Bundle savedInstanceState) {
		// On first creation the bundle is null and the fields keep their defaults: false, null and
		// false.
		if (savedInstanceState != null) {
			this.shownDialog = savedInstanceState.getBoolean("shownDialog");

			SerializableJSONArray seriArray = (SerializableJSONArray) savedInstanceState
					.getSerializable("data");
			// data is replaced only when a wrapped array was stored; otherwise it stays null and
			// showErrors hides the error box.
			if (seriArray != null) {
				this.data = seriArray.getJSONArray();
			}

			this.showOdometerForm = savedInstanceState
					.getBoolean("showOdometerForm");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.rootView = inflater.inflate(R.layout.fragment_fueling, container,
				false);

		rootView.findViewById(R.id.saveBtn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						save();
					}
				});

		((CheckBox) rootView.findViewById(R.id.only_tank_value))
				.setOnCheckedChangeListener(this);

		// Full refueling is checked by default, and the tank-value row is hidden to match;
		// initFull and initTankValue may change both for an existing record later in init.
		CheckBox isFull = (CheckBox) rootView.findViewById(R.id.full_refueled);
		isFull.setChecked(true);
		isFull.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFullRefueled(v);
			}
		});
		rootView.findViewById(R.id.tableRowTankValue).setVisibility(View.GONE);

		rootView.findViewById(R.id.only_tank_value).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onOnlyFuelingTankValue(v);
					}
				});

		rootView.findViewById(R.id.enter_odometer).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onEnableOdometer(v);
					}
				});

		// The adapter must be attached before init runs, because initCurrencySpinner searches
		// these items for the code it should select.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item, AppState
						.getActualGroup().getCurrencyCodeList());
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner) rootView.findViewById(R.id.currency))
				.setAdapter(dataAdapter);

		// A unit whose setting has a tank value of zero or less never shows the only-tank-value
		// option.
		if (unit.getSetting().tankValue <= 0) {
			rootView.findViewById(R.id.tableRowOnlyTankValue).setVisibility(
					View.GONE);
		}

		// init runs only after every listener and the currency adapter are in place, because its
		// steps read and change these views.
		this.init();

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// If wrapping data throws, the exception is printed and showOdometerForm is not stored, so
		// on recreation it is restored as false.
		try {
			outState.putBoolean("shownDialog", shownDialog);
			outState.putSerializable("data", new SerializableJSONArray(data));

			outState.putBoolean("showOdometerForm", showOdometerForm);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		super.onSaveInstanceState(outState);
	}

	// ----------------------------------------------------------------
	// Init
	// ----------------------------------------------------------------

	public final void load() {
		// Both objects come from the extras of the activity's intent, so the fragment must already
		// be attached, as it is in onCreate.
		this.loadUnit();
		this.loadRecord();
	}

	/**
	 * Load unit object
	 */
	public final void loadUnit() {
		this.unit = getActivity().getIntent().getExtras()
				.getParcelable("unit");
	}

	/**
	 * Load record object
	 */
	public final void loadRecord() {
		this.record = getActivity().getIntent().getExtras()
				.getParcelable("day_record");
	}

	/**
	 * Init fueling form
	 */
	public final void init() {
		// Order matters: errors come first so restored messages show at once, and
		// initOnlyTankState and initOdometer come last so the rows they hide stay hidden after the
		// other steps.
		this.showErrors();
		this.initQuantity();
		this.initPricePer();
		this.initVat();
		this.initFull();
		this.initPaymentMethod();
		this.initFuelTypeSpinner();
		this.initCurrencySpinner();
		this.initTankValue();
		this.initTotalPrice();
		this.initTime();
		this.initOnlyTankState();
		this.initOdometer();

		// block automatically keyboard show
		getActivity()
				.getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	public final void initQuantity() {
		EditText quantity = (EditText) rootView.findViewById(R.id.quantity);
		quantity.setOnFocusChangeListener(this);
		quantity.setOnKeyListener(this);
		// The filter is built with 3, the same three decimal places to which calculateTotalPrice
		// rounds.
		quantity.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(3) });
		// Quantity is prefilled only when both quantity and unit price are positive; a record
		// where both are zero or less is treated as tank-value-only by initOnlyTankState.
		if (this.record.getType() == 3) {
			RecordFueling fueling = (RecordFueling) this.record.getObject();
			if (fueling.getQuantity() > 0 && fueling.getPricePerUnit() > 0)
				quantity.setText(((RecordFueling) this.record.getObject())
						.getQuantity().toString());
		}
	}

	public final void initPricePer() {
		((TextView) rootView.findViewById(R.id.title_price_per)).append(unit
				.getMeasuringUnit().volume + ":");
		EditText pricePerUnit = (EditText) rootView
				.findViewById(R.id.price_per);
		pricePerUnit.setOnFocusChangeListener(this);
		pricePerUnit.setOnKeyListener(this);
		pricePerUnit.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(
				3) });
		if (this.record.getType() == 3) {
			RecordFueling fueling = (RecordFueling) this.record.getObject();
			if (fueling.getQuantity() > 0 && fueling.getPricePerUnit() > 0)
				pricePerUnit.setText(((RecordFueling) this.record.getObject())
						.getPricePerUnit().toString());
		}
	}

	public final void initVat() {
		EditText vat = (EditText) rootView.findViewById(R.id.vat);
		// An existing record keeps its own VAT; a new one uses the last VAT saved by
		// getFormValues, or 21 if none was ever stored.
		if (this.record.getType() == 3) {
			vat.setText(((RecordFueling) this.record.getObject()).getVat()
					.toString());
		} else {
			vat.setText(Configuration.getString(getActivity(),
					"expense.activity.vat", "21"));
		}
	}

	public final void initFull() {
		// For a new record the full checkbox keeps the checked state set in onCreateView.
		if (this.record.getType() == 3) {
			CheckBox full = (CheckBox) rootView
					.findViewById(R.id.full_refueled);
			full.setChecked(((RecordFueling) this.record.getObject()).isFull());
		}
	}

	public final void initPaymentMethod() {
		if (this.record.getType() == 3) {
			((Spinner) rootView.findViewById(R.id.payment_method))
					.setSelection(((RecordFueling) this.record.getObject())
							.getPaymentMethod());
		}
	}

	public final void initCurrencySpinner() {
		String currencyCode = null;
		// An existing record keeps its currency; a new one uses the last saved code, falling back
		// to the currency in the unit's settings.
		if (this.record.getType() == 3) {
			RecordFueling fueling = (RecordFueling) this.record.getObject();
			currencyCode = fueling.getCurrencyCode();
		} else {
			currencyCode = Configuration.getString(getActivity(),
					"last.currency.code", unit.getSetting().currency);
		}

		Spinner mySpinner = (Spinner) rootView.findViewById(R.id.currency);
		int spinnerItemCount = mySpinner.getCount();

		// The first case-insensitive match is selected and setting i to the count ends the loop;
		// with no match the spinner keeps its current selection.
		for (int i = 0; i < spinnerItemCount; i++) {
			String spinnerItem = mySpinner.getItemAtPosition(i).toString();
			if (currencyCode.equalsIgnoreCase(spinnerItem)) {
				mySpinner.setSelection(i);
				i = spinnerItemCount; // to exit loop
			}
		}
	}

	public final void initFuelTypeSpinner() {
		Spinner fuelType = (Spinner) rootView.findViewById(R.id.type);
		// fueltype_values is read as parallel to the spinner entries: position i stands for value
		// i, and getFormValues applies the same mapping when sending.
		int[] fueltypeValues = getResources().getIntArray(
				R.array.fueltype_values);
		int numSpinnerItems = fuelType.getCount();
		if (this.record.getType() == 3) {
			RecordFueling fueling = (RecordFueling) this.record.getObject();
			for (int i = 0; i < numSpinnerItems; i++) {
				if (fueltypeValues[i] == fueling.getType()) {
					fuelType.setSelection(i);
					i = numSpinnerItems;
				}
			}
		} else {
			for (int i = 0; i < numSpinnerItems; i++) {
				if (fueltypeValues[i] == unit.getSetting().fuelType) {
					fuelType.setSelection(i);
					i = numSpinnerItems;
				}
			}
		}
	}

	public final void initTankValue() {
		if (this.record.getType() == 3) {

			RecordFueling fueling = (RecordFueling) this.record.getObject();
			EditText tankValue = (EditText) rootView
					.findViewById(R.id.fuelingValue);
			// A partly filled record shows its stored tank value; a full one hides the row and
			// clears the field, and getFormValues sends f_g only while full is unchecked.
			if (!fueling.isFull()) {
				((TableRow) rootView.findViewById(R.id.tableRowTankValue))
						.setVisibility(View.VISIBLE);
				tankValue.setText(fueling.getTankValue().toString());
			} else {
				((TableRow) rootView.findViewById(R.id.tableRowTankValue))
						.setVisibility(View.GONE);
				tankValue.setText("");
			}
		}
	}

	public final void initOnlyTankState() {
		if (this.record.getType() == 3) {

			RecordFueling fueling = (RecordFueling) this.record.getObject();
			// Quantity and unit price both zero or less mark a tank-value-only record: the five
			// price rows are hidden and the box is checked, which also fires onCheckedChanged and
			// hides the first six table rows.
			if (fueling.getQuantity() <= 0 && fueling.getPricePerUnit() <= 0) {
				onlyFuelingTankValue(true);
				((CheckBox) rootView.findViewById(R.id.only_tank_value))
						.setChecked(true);
			}
		}
	}

	public final void initTime() {
		// getTime gives seconds, and the value is formatted in the unit's timezone with the
		// date-time-with-seconds pattern.
		int time = this.getTime();
		TextView timeInput = (TextView) rootView.findViewById(R.id.time);
		String format = cz.solledor.nil.util.Formater.getFormat(getActivity(),
				Formater.DATE_TIME_SECOND);

		timeInput.setText(cz.solledor.nil.util.Formater.time(time, format,
				unit.getSetting().timezone));
	}

	public final void initOdometer() {
		// The odometer rows stay hidden unless the flag restored from saved state is true and the
		// unit has permission 2; otherwise they are left as the layout sets them.
		if (!showOdometerForm || !unit.hasPermission(2)) {
			hideOdometerForm();
		}
	}

	public final void hideOdometerForm() {
		((TableRow) rootView.findViewById(R.id.tableRowOdometerValue))
				.setVisibility(View.GONE);
		((TableRow) rootView.findViewById(R.id.tableRowValidation))
				.setVisibility(View.GONE);
		((TableRow) rootView.findViewById(R.id.TableRowOdometerWarning))
				.setVisibility(View.GONE);
	}

	public final void showOdometerForm() {
		((TableRow) rootView.findViewById(R.id.tableRowOdometerValue))
				.setVisibility(View.VISIBLE);

		// With permission 2 alone only the value row appears; the validation and warning rows also
		// need permission 131072.
		if (unit.hasPermission(131072)) {
			((TableRow) rootView.findViewById(R.id.tableRowValidation))
					.setVisibility(View.VISIBLE);
			((TableRow) rootView.findViewById(R.id.TableRowOdometerWarning))
					.setVisibility(View.VISIBLE);
		}
	}

	public final void initTotalPrice() {
		EditText totalPrice = (EditText) rootView
				.findViewById(R.id.total_price);
		totalPrice.setOnFocusChangeListener(this);
		totalPrice.setOnKeyListener(this);

		if (this.record.getType() == 3) {
			RecordFueling fueling = (RecordFueling) this.record.getObject();
			if (fueling.getQuantity() > 0 && fueling.getPricePerUnit() > 0) {
				// The stored total is rounded to two decimals, for example 40.5 × 1.459 = 59.0895,
				// times 100 rounds to 5909, and divided by 100 gives 59.09.
				double vysledek = Math.round(fueling.getQuantity()
						* fueling.getPricePerUnit() * 100);

				totalPrice.setText(String.valueOf(vysledek / 100));
			}
		}

		totalPrice.setOnKeyListener(this);
	}

	public final int getTime() {
		// Trip records (types 1 and 8) give one second after the trip's end position, so the
		// fueling is timed just after the trip; a fueling record gives its own time; any other
		// type gives 0.
		switch (this.record.getType()) {
		case 1:
		case 8:
			RecordCarTrip trip = (RecordCarTrip) this.record
					.getObject();
			return trip.getPositionTo().time + 1;

		case 3:
			RecordFueling fueling = (RecordFueling) this.record.getObject();
			return fueling.getTime();
		default:
			return 0;
		}
	}

	// ----------------------------------------------------------------
	// Dialog
	// ----------------------------------------------------------------

	@Override
	public void dialogOnBtnClickListener(int requestCode, DialogFragment dialog,
			int which) {
		// The retry dialog and request code 15 share this handling: the positive button dismisses
		// the dialog and sends the form again, and the negative one closes the activity without
		// setting a result.
		if (requestCode == TryAgainDialog.ID || requestCode == 15) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				dialog.dismiss();
				this.save();

			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				getActivity().finish();
			}
		}
	}

	// ----------------------------------------------------------------
	// Save
	// ----------------------------------------------------------------

	public void save() {
		List<NameValuePair> postData = this.getFormValues();

		// Request key 1 marks this call; its reply arrives in onDownloadDataListener.
		executeRequestAsyncJsonArray(RequestData.prepareUrl("/cnt/mobile/saveFueling", "https://"),
				postData, 1);
	}

	@Override
	public void onDownloadDataListener(Object json, Response response,
			int reqKey) {
		super.onDownloadDataListener(json, response, reqKey);

		// The reply is cast to a JSON array of error messages and kept in data, so a rotation
		// after a failed save shows the messages again.
		this.data = (JSONArray) json;

		boolean isShown = this.showErrors();

		// close screen
		if (!isShown) {
			// Success is only inferred from an empty or null array; the activity then closes with
			// RESULT_OK.
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
	}

	public final List<NameValuePair> getFormValues() {
		List<NameValuePair> postData = new ArrayList<>();

		// The id of the fueling record is sent only when an existing record is being edited.
		if (this.record.getType() == 3) {
			String value = ((RecordFueling) this.record.getObject()).getId()
					.toString();
			postData.add(new BasicNameValuePair("f_a", value));
		}

		String value = unit.getId().toString();
		postData.add(new BasicNameValuePair("f_b", value));

		long time = this.getTime();
		// getOffset takes and returns milliseconds, so both sides are scaled; for a zone one hour
		// ahead, time 1000 gives offset 3600 and f_j is 4600.
		int offset = TimeZone.getTimeZone(unit.getSetting().timezone).getOffset(time*1000) / 1000;
		value = String.valueOf(time+offset);
		postData.add(new BasicNameValuePair("f_j", value));

		CheckBox full = (CheckBox) rootView.findViewById(R.id.full_refueled);
		value = (full.isChecked()) ? "1" : "0";
		postData.add(new BasicNameValuePair("f_k", value));

		// The payment method is sent as the spinner position, the same number initPaymentMethod
		// uses to select it.
		value = String.valueOf(((Spinner) rootView
				.findViewById(R.id.payment_method)).getSelectedItemPosition());
		postData.add(new BasicNameValuePair("f_p", value));

		CheckBox fillOnlyTankValue = (CheckBox) rootView
				.findViewById(R.id.only_tank_value);
		// In tank-value-only mode only the flag f_h is sent, and the stored VAT and currency
		// defaults are left unchanged.
		if (fillOnlyTankValue.isChecked()) {
			postData.add(new BasicNameValuePair("f_h", "1"));
		} else {
			value = ((EditText) rootView.findViewById(R.id.quantity)).getText()
					.toString();
			postData.add(new BasicNameValuePair("f_c", value));

			value = ((EditText) rootView.findViewById(R.id.price_per))
					.getText().toString();
			postData.add(new BasicNameValuePair("f_d", value));

			value = ((EditText) rootView.findViewById(R.id.total_price))
					.getText().toString();
			postData.add(new BasicNameValuePair("f_e", value));

			EditText vat = (EditText) rootView.findViewById(R.id.vat);
			value = vat.getText().toString();
			postData.add(new BasicNameValuePair("f_i", value));
			// The VAT and currency just sent are stored as defaults for the next new record, as
			// read by initVat and initCurrencySpinner.
			Configuration.set(getActivity(), "expense.activity.vat", vat.getText()
					.toString());

			Spinner spinner = (Spinner) rootView.findViewById(R.id.currency);
			value = spinner.getSelectedItem().toString();
			postData.add(new BasicNameValuePair("f_f", value));
			Configuration.set(getActivity(), "last.currency.code",
					spinner.getSelectedItem().toString());

			Spinner typeSpinner = (Spinner) rootView.findViewById(R.id.type);
			int[] typeValues = getResources().getIntArray(
					R.array.fueltype_values);
			// The selected position is mapped back through fueltype_values to the fuel type value.
			value = String.valueOf(typeValues[typeSpinner
					.getSelectedItemPosition()]);
			postData.add(new BasicNameValuePair("f_l", value));
		}

		// The tank value depends only on the full checkbox, so it is sent in tank-value-only mode
		// too.
		if (!full.isChecked()) {
			value = ((EditText) rootView.findViewById(R.id.fuelingValue)).getText()
					.toString();
			postData.add(new BasicNameValuePair("f_g", value));
		}

		// Odometer fields need both the checkbox and permission 2; f_q is read from the validating
		// checkbox even when permission 131072 keeps its row hidden.
		if ( ((CheckBox) rootView.findViewById(R.id.enter_odometer)).isChecked() &&
				unit.hasPermission(2) ) {

			postData.add(new BasicNameValuePair("f_o", "1"));

			value = ((EditText) rootView.findViewById(R.id.odometerValue)).getText()
					.toString();
			postData.add(new BasicNameValuePair("f_m", value));

			value = (((CheckBox) rootView.findViewById(R.id.validating)).isChecked()) ? "1" : "0";
			postData.add(new BasicNameValuePair("f_q", value));

		}

		return postData;
	}

	public final boolean showErrors() {
		// A null or empty array hides the error box and returns false, which
		// onDownloadDataListener takes as success.
		if (this.data != null && this.data.length() > 0) {
			rootView.findViewById(R.id.errors_box).setVisibility(View.VISIBLE);

			TextView errors = (TextView) rootView.findViewById(R.id.errors);
			errors.setText("");

			// set height to wrap content
			ViewGroup.LayoutParams params = errors.getLayoutParams();
			// The height is reset to wrap content so the box grows with the number of messages.
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			errors.setLayoutParams(params);

			for (int i = 0; i < this.data.length(); i++) {
				try {
					// Messages are separated by one blank line, since each one except the last
					// gets two newlines; an entry that cannot be read is printed and skipped.
					if (i == this.data.length() - 1) { // last error
						errors.append(this.data.getString(i));
					} else {
						errors.append(this.data.getString(i) + "\n");
						errors.append("\n");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return true;

		} else {
			rootView.findViewById(R.id.errors_box).setVisibility(View.GONE);
			return false;
		}
	}

	// ----------------------------------------------------------------
	// Sync data
	// ----------------------------------------------------------------

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// Only the first six children of the table are toggled; rows at index 6 and beyond keep
		// their visibility.
		TableLayout table = (TableLayout) rootView.findViewById(R.id.table);
		for (int i = 0; i < table.getChildCount(); i++) {
			if (i < 6) {
				TableRow row = (TableRow) table.getChildAt(i);
				if (!checked) {
					row.setVisibility(View.VISIBLE);
				} else {
					row.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Calculate total price or price per unit or quantity, depends on view -
	 * which one was edited and filled
	 * 
	 * @param view
	 *            - which field was filled and edited
	 */
	public final void calculateTotalPrice(View view) {

		// Three cases are tried in order, all rounded to three decimals. First, when leaving the
		// total or when price-per-unit is empty, with quantity and total present: the unit price
		// is total ÷ quantity, so total 60 with quantity 40 gives 1.5. Second, when quantity is
		// empty: quantity is total ÷ unit price. Third, when leaving unit price or quantity, or
		// when the total is empty, with both present: the total is their product, so 40 × 1.459
		// gives 58.36. Leaving quantity with all three filled skips the first two cases and
		// recomputes the total.
		EditText pricePerUnitEditText = (EditText) rootView
				.findViewById(R.id.price_per);
		EditText quantityEditText = (EditText) rootView
				.findViewById(R.id.quantity);
		EditText totalPriceEditText = (EditText) rootView
				.findViewById(R.id.total_price);

		if (((view.getId() == R.id.total_price) || pricePerUnitEditText
				.getText().length() == 0)
				&& quantityEditText.getText().length() > 0
				&& totalPriceEditText.getText().length() > 0) {

			// calculate Price Per Unit from Quantity and Total Price
			double ppu = Math.round((Double.valueOf(totalPriceEditText
					.getText().toString()) / Double.valueOf(quantityEditText
					.getText().toString())) * 1000);

			pricePerUnitEditText.setText(String.valueOf(ppu / 1000));

			// round Quantity value
			double quantity = Math.round(Double.valueOf(quantityEditText
					.getText().toString()) * 1000);

			quantityEditText.setText(String.valueOf(quantity / 1000));

			// round Total Price value
			double totalPrice = Math.round(Double.valueOf(totalPriceEditText
					.getText().toString()) * 1000);

			totalPriceEditText.setText(String.valueOf(totalPrice / 1000));

		} else if (quantityEditText.getText().length() == 0
				&& pricePerUnitEditText.getText().length() > 0
				&& totalPriceEditText.getText().length() > 0) {

			// calculate Quantity from Price Per Unit and Total Price
			double quantity = Math.round((Double.valueOf(totalPriceEditText
					.getText().toString()) / Double
					.valueOf(pricePerUnitEditText.getText().toString())) * 1000);

			quantityEditText.setText(String.valueOf(quantity / 1000));

			double ppu = Math.round(Double.valueOf(pricePerUnitEditText
					.getText().toString()) * 1000);

			pricePerUnitEditText.setText(String.valueOf(ppu / 1000));

		} else if ((view.getId() == R.id.price_per
				|| view.getId() == R.id.quantity || totalPriceEditText
				.getText().length() == 0)
				&& pricePerUnitEditText.getText().length() > 0
				&& quantityEditText.getText().length() > 0) {

			// calculate Total Price from Price Per Unit and Quantity
			double totalPrice = Math.round((Double.valueOf(quantityEditText
					.getText().toString()) * Double
					.valueOf(pricePerUnitEditText.getText().toString())) * 1000);

			totalPriceEditText.setText(String.valueOf(totalPrice / 1000));

			double ppu = Math.round(Double.valueOf(pricePerUnitEditText
					.getText().toString()) * 1000);

			pricePerUnitEditText.setText(String.valueOf(ppu / 1000));

			double quantity = Math.round(Double.valueOf(quantityEditText
					.getText().toString()) * 1000);

			quantityEditText.setText(String.valueOf(quantity / 1000));
		}

	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Returning false leaves every key event to the EditText's default handling.
		return false;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Recalculation happens only when a field loses focus, not on every keystroke.
		if (!hasFocus) {
			this.calculateTotalPrice(v);
		}
	}

	// ------------------------------------------------------------------------
	// Events
	// ------------------------------------------------------------------------

	public void onFullRefueled(View v) {
		CheckBox full = (CheckBox) v;

		if (full.isChecked()) {
			rootView.findViewById(R.id.tableRowTankValue).setVisibility(
					View.GONE);
		} else {
			// Unchecking full shows the tank-value row only when the unit's setting has a positive
			// tank value.
			if (unit.getSetting().tankValue > 0)
				rootView.findViewById(R.id.tableRowTankValue).setVisibility(
						View.VISIBLE);
		}
	}

	/**
	 * Hides or shows the quantity, unit price, total, currency and fuel type rows together.
	 */
	public final void onlyFuelingTankValue(boolean state) {
		if (state) {
			rootView.findViewById(R.id.tableRowFuelingQuantity).setVisibility(
					View.GONE);
			rootView.findViewById(R.id.tableRowPricePer).setVisibility(
					View.GONE);
			rootView.findViewById(R.id.tableRowTotalPrice).setVisibility(
					View.GONE);
			rootView.findViewById(R.id.tableRowCurrency).setVisibility(
					View.GONE);
			rootView.findViewById(R.id.tableRowFuelingType).setVisibility(
					View.GONE);
		} else {
			rootView.findViewById(R.id.tableRowFuelingQuantity).setVisibility(
					View.VISIBLE);
			rootView.findViewById(R.id.tableRowPricePer).setVisibility(
					View.VISIBLE);
			rootView.findViewById(R.id.tableRowTotalPrice).setVisibility(
					View.VISIBLE);
			rootView.findViewById(R.id.tableRowCurrency).setVisibility(
					View.VISIBLE);
			rootView.findViewById(R.id.tableRowFuelingType).setVisibility(
					View.VISIBLE);
		}
	}

	public void onOnlyFuelingTankValue(View v) {
		boolean state = ((CheckBox) v).isChecked();
		this.onlyFuelingTankValue(state);
	}

	public void onEnableOdometer(View v) {
		// The flag is stored as well as applied, so the odometer form keeps its state when the
		// fragment is recreated.
		this.showOdometerForm = ((CheckBox) v).isChecked();
		if (this.showOdometerForm)
			this.showOdometerForm();
		else
			this.hideOdometerForm();
	}

}
