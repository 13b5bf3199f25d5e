/*
 * Shows notice positions on a map. onCreate inflates the notice map layout and sets the notice
 * title, and everything else is left to the base activity.
 */
package eu.melrito.activity;

import android.os.Bundle;

import cz.solledor.nil.BaseFragmentActivity;

import eu.melrito.fragments.NavigationDrawerFragment;

import seven.solution.R;

/**
 * Display notice positions on map. 
 * 
 *
 */
public class NoticeMapActivity extends BaseFragmentActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	/*
	 * life cycle
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_map);

		setTitle(R.string.notice);
	}
	
}
