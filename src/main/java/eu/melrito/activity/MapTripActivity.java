/*
 * Shows a trip on a map by inflating the map layout and setting the trip title. The class
 * implements the drawer callbacks interface but declares no methods of its own.
 */
package eu.melrito.activity;

import android.os.Bundle;

import cz.solledor.nil.BaseFragmentActivity;

import eu.melrito.fragments.NavigationDrawerFragment;

import seven.solution.R;

/**
 * Display trip on map.
 *
 *
 */
public class MapTripActivity extends BaseFragmentActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /*
     * life cycle
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        setTitle(R.string.activity_map_trip);
    }

}
