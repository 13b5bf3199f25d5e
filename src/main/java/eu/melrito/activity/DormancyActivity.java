/*
 * Lets the user set a daily dormancy window on two 24-hour pickers, read from Configuration on
 * create and written back on each pause as minutes since midnight.
 */
package eu.melrito.activity;

import android.os.Bundle;
import android.widget.TimePicker;

import cz.solledor.nil.BaseFragmentActivity;
import cz.solledor.nil.util.Configuration;

import seven.solution.R;

public class DormancyActivity extends BaseFragmentActivity {
	public TimePicker timeFrom;
	public TimePicker timeTo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dormancy);
		setTitle(R.string.wear_dormancy_acitivty);

		timeFrom = (TimePicker) findViewById(R.id.timeFrom);
		timeTo = (TimePicker) findViewById(R.id.timeTo);
		timeFrom.setIs24HourView(true);
		timeTo.setIs24HourView(true);
		
		// Defaults are 0 and 360 minutes, that is 00:00 to 06:00.
		int dFrom = Configuration.getInt(this, "dormancy.time.from", 0);
		int dTo = Configuration.getInt(this, "dormancy.time.to", 6 * 60);
		// A -1 on either end leaves both pickers at their initial time.
		if (dFrom != -1 && dTo != -1) {
			// For example, 390 splits into hour 6 and minute 30.
			timeFrom.setCurrentHour(dFrom / 60);
			timeFrom.setCurrentMinute(dFrom % 60);
			timeTo.setCurrentHour(dTo / 60);
			timeTo.setCurrentMinute(dTo % 60);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// Saves whatever the pickers show, so a stored -1 is replaced here.
		int from = timeFrom.getCurrentHour() * 60 + timeFrom.getCurrentMinute();
		int to = timeTo.getCurrentHour() * 60 + timeTo.getCurrentMinute();
		Configuration.set(this, "dormancy.time.from", from);
		Configuration.set(this, "dormancy.time.to", to);
		super.onPause();
	}
}
