/*
 * Shows the list of service items. onCreate inflates the service layout and sets its title, and
 * everything else is left to the base activity.
 */
package eu.melrito.activity;

import android.os.Bundle;

import cz.solledor.nil.BaseFragmentActivity;

import seven.solution.R;

/**
 * Display list of service items
 * 
 *
 */
public class ServiceActivity extends BaseFragmentActivity {

	/*
	 * life cycle
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service);

		setTitle(R.string.activity_service);
	}
}
