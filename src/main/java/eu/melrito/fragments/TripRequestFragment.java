/*
 * Lets the user fill in a trip request for one unit and sends it to the server. load reads the
 * unit from the hosting activity's intent and sets the departure to the current time with no
 * arrival. init wires the two date-and-time pickers and the clear button, and showDateAndTime
 * writes both times onto their buttons. save gathers the form through getFormValues and posts it;
 * the reply, a JSON array of error messages, is shown by showErrors, and an empty reply ends the
 * activity with RESULT_OK. fromDateTime and toDateTime hold epoch milliseconds, with 0 in
 * toDateTime meaning no arrival.
 */
package eu.melrito.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import cz.solledor.nil.BaseFragment;
import cz.solledor.nil.dialog.TryAgainDialog;

import eu.melrito.component.picker.date.DatePickerDialog;
import eu.melrito.component.picker.date.OnDateSetListener;
import eu.melrito.component.picker.time.OnTimeSetListener;
import eu.melrito.component.picker.time.TimePickerDialog;
import eu.melrito.model.unit.Unit;
import eu.melrito.util.EsDateUtil;
import eu.melrito.util.RequestData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

public class TripRequestFragment extends BaseFragment {
	public View rootView;
	public Button fromPicker, toPicker;
	/**
	 * Epoch milliseconds. fromDateTime always holds a value, while toDateTime is 0 until an
	 * arrival is chosen; getFormValues and showDateAndTime both test for that 0.
	 */
	public long fromDateTime, toDateTime;
	/**
	 * Last server reply, read as a list of error messages; null until the first save answers, so
	 * the error box starts hidden.
	 */
	public JSONArray data;
	public Unit unit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before onCreateView, so the unit and the starting times exist before init and
		// showDateAndTime read them.
		load();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_trip_request, container, false);

		// Needs rootView already inflated, because init looks up every widget through it.
		init();

		rootView.findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		return rootView;
	}

	/**
	 * Writes each string of data into the error box with a blank line between entries and returns
	 * true when there is at least one; for example ["a", "b"] shows a, an empty line, then b. An
	 * entry that cannot be read is logged and skipped. With errors the progress dialog is closed,
	 * since no success follows; a null or empty data hides the box and returns false.
	 */
	public final boolean showErrors() {
		boolean error = false;

		if(data != null && data.length() > 0) {
			error = true;

			View errorBox = rootView.findViewById(R.id.errors_box);
			errorBox.setVisibility(View.VISIBLE);
			TextView errors = rootView.findViewById(R.id.errors);
			errors.setText("");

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

			myDismissDialog(PROGRESS_DIALOG);
		} else {
			rootView.findViewById(R.id.errors_box).setVisibility(View.GONE);
		}

		return error;
	}

	public final void load() {
		// Expects the activity's intent to carry the unit as a Parcelable under the key unit.
		Bundle extra = getActivity().getIntent().getExtras();
		unit = extra.getParcelable("unit");

		this.fromDateTime = System.currentTimeMillis();
		this.toDateTime = 0L;
	}

	public final void init() {
		showErrors();

		fromPicker = rootView.findViewById(R.id.trip_request_departure_time);
		toPicker = rootView.findViewById(R.id.trip_request_arrival_time);

		ImageButton clearToDate = rootView.findViewById(R.id.trip_request_arrival_time_clear);
		clearToDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// showDateAndTime leaves the arrival text untouched while toDateTime is 0, so the
				// text has to be emptied here.
				toDateTime = 0L;
				toPicker.setText("");
			}
		});

		showDateAndTime();

		fromPicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Date first, then time. The time dialog is seeded with the already updated date,
				// and the departure changes only once the time is set too. Seconds and
				// milliseconds are never set, so they carry over from the starting value.
				DatePickerDialog dpd = DatePickerDialog.getInstance(fromDateTime);
				dpd.show(getFragmentManager(), "dateDialog");
				dpd.setOnDateSetListener(new OnDateSetListener() {
					@Override
					public void onDateSet(int year, int month, int day) {
						final Calendar c = Calendar.getInstance();
						c.setTimeInMillis(fromDateTime);
						c.set(Calendar.YEAR, year);
						c.set(Calendar.MONTH, month);
						c.set(Calendar.DAY_OF_MONTH, day);

						TimePickerDialog tpd = TimePickerDialog.getInstance(c.getTimeInMillis());
						tpd.show(getFragmentManager(), "timeDialog");
						tpd.setOnTimeSetListener(new OnTimeSetListener() {
							@Override
							public void onTimeSet(int hour, int minute) {

								// The time is applied on top of the date picked just before.
								c.set(Calendar.HOUR_OF_DAY, hour);
								c.set(Calendar.MINUTE, minute);

								fromDateTime = c.getTimeInMillis();

								showDateAndTime();
							}
						});
					}
				});
			}
		});

		toPicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pickers always start at the current time, even if an arrival was set
				// before. The arrival changes only once the date and the time are set.
				final long now = System.currentTimeMillis();

				DatePickerDialog dpd = DatePickerDialog.getInstance(now);
				dpd.show(getFragmentManager(), "dateDialog");
				dpd.setOnDateSetListener(new OnDateSetListener() {
					@Override
					public void onDateSet(int year, int month, int day) {
						final Calendar c = Calendar.getInstance(Locale.getDefault());
						c.setTimeInMillis(now);
						c.set(Calendar.YEAR, year);
						c.set(Calendar.MONTH, month);
						c.set(Calendar.DAY_OF_MONTH, day);

						TimePickerDialog tpd = TimePickerDialog.getInstance(c.getTimeInMillis());
						tpd.show(getFragmentManager(), "timeDialog");
						tpd.setOnTimeSetListener(new OnTimeSetListener() {
							@Override
							public void onTimeSet(int hour, int minute) {
								c.set(Calendar.HOUR_OF_DAY, hour);
								c.set(Calendar.MINUTE, minute);

								toDateTime = c.getTimeInMillis();

								showDateAndTime();
							}
						});

					}
				});
			}
		});
	}

	/**
	 * Builds the request body: the unit id, the departure, the arrival if one is set, and the four
	 * text fields as typed, empty text included. Each time is passed through EsDateUtil.gmtToTime
	 * with the device zone and then divided by 1000, which drops the milliseconds, so a result of
	 * 90500 is sent as 90.
	 */
	public final List<NameValuePair> getFormValues() {
	    List<NameValuePair> params = new ArrayList<>();

	    params.add(new BasicNameValuePair("tr_g", unit.getId().toString()));
	    long fromDateTime = EsDateUtil.gmtToTime(this.fromDateTime, TimeZone.getDefault());
	    params.add(new BasicNameValuePair("tr_b", String.valueOf(fromDateTime / 1000)));

	    // With no arrival chosen, tr_c is left out of the request entirely rather than sent as 0.
	    if(toDateTime != 0) {
		    long toDateTime = EsDateUtil.gmtToTime(this.toDateTime, TimeZone.getDefault());
		    params.add(new BasicNameValuePair("tr_c", String.valueOf(toDateTime / 1000)));
	    }

        EditText crew = rootView.findViewById(R.id.trip_request_crew);
        params.add(new BasicNameValuePair("tr_h", crew.getText().toString()));
		EditText origin = rootView.findViewById(R.id.trip_request_origin);
		params.add(new BasicNameValuePair("tr_d", origin.getText().toString()));
		EditText destination = rootView.findViewById(R.id.trip_request_destination);
		params.add(new BasicNameValuePair("tr_e", destination.getText().toString()));
		EditText reason = rootView.findViewById(R.id.trip_request_reason);
		params.add(new BasicNameValuePair("tr_i", reason.getText().toString()));


		return params;
	}

	@Override
	public void dialogOnBtnClickListener(int dialogId, DialogFragment dialog, int which) {
		// TryAgainDialog.ID and 15 are handled alike as a retry prompt: the positive button sends
		// the form again, the negative one closes the whole activity.
		if(dialogId == TryAgainDialog.ID || dialogId == 15) {
			if(which == Dialog.BUTTON_POSITIVE) {
				dialog.dismiss();
				save();
			} else if(which == Dialog.BUTTON_NEGATIVE) {
				getActivity().finish();
			}
		}
	}

	public final void showDateAndTime() {
		// Day, month, year and a 24-hour time, in the device's default zone; five past nine in the
		// evening shows as 21:05.
		SimpleDateFormat dmyhm = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());

		fromPicker.setText(dmyhm.format(fromDateTime));

		if(toDateTime != 0) {
			toPicker.setText(dmyhm.format(toDateTime));
		}
	}

	public void save() {
		// The form is read at the moment of the tap; the reply arrives in onDownloadDataListener,
		// which does not check the request code 1.
		List<NameValuePair> params = getFormValues();

		String url = RequestData.prepareUrl("/cnt/mobile/saveTripRequest", "https://");
		executeRequestAsyncJsonArray(url, params, 1);
	}

	@Override
	public void onDownloadDataListener(Object result, Response response, int what) {
		super.onDownloadDataListener(result, response, what);


		// The reply is taken to be a JSON array; an empty one counts as success.
		data = (JSONArray) result;

		// The activity closes with RESULT_OK only when showErrors found nothing; otherwise the
		// user stays on the form with the errors in view.
		if(!showErrors()) {
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
	}
}
