/*
 * Shows the odometer list. onCreate inflates the odometer layout and sets its title, and
 * everything else is left to the base activity.
 */
package eu.melrito.activity;

import android.os.Bundle;

import cz.solledor.nil.BaseFragmentActivity;

import seven.solution.R;

/**
 * Display odometer list.
 * 
 *
 */
public class OdometerActivity extends BaseFragmentActivity {

	/*
	 * life cycle
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_odometer);
		setTitle(R.string.activity_odometer);
	}
}
