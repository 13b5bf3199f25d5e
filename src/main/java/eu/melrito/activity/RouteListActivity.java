/*
 * Shows the list of created routes. onCreate sets the route plan title and inflates the route list
 * layout, with no other logic.
 */
package eu.melrito.activity;

import android.os.Bundle;

import cz.solledor.nil.BaseFragmentActivity;

import seven.solution.R;

/**
 * Display list of created route.
 * 
 *
 */
public class RouteListActivity extends BaseFragmentActivity {

	/*
	 * life cycle 
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.route_plan);
		setContentView(R.layout.activity_route_list);
	}

}
