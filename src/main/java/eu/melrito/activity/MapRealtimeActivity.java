/*
 * Shows the unit's position on a map in real time. onCreate inflates the realtime layout and sets
 * its title. onResume marks drawer item 1 active and shows items 2 to 4 only when the inherited
 * _unit field is non-null.
 */
package eu.melrito.activity;

import android.os.Bundle;

import cz.solledor.nil.BaseFragmentActivity;

import eu.melrito.fragments.NavigationDrawerFragment;

import seven.solution.R;

/**
 * Display current unit position on map in real time.
 *
 *
 */
public class MapRealtimeActivity extends BaseFragmentActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /*
     * life cycle
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set content view
        setContentView(R.layout.activity_realtime);

        setTitle(R.string.activity_realtime);
    }

    @Override
    public void onResume() {
        super.onResume();

        setNavigationDrawerItemActive(1);
        setNavigationDrawerItemVisible(2, _unit != null);
        setNavigationDrawerItemVisible(3, _unit != null);
        setNavigationDrawerItemVisible(4, _unit != null);
    }

}
