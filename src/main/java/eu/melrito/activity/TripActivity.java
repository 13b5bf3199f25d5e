/*
 * Shows the trip screen; onResume passes index 2 to setNavigationDrawerItemActive each time the
 * screen returns to the foreground.
 */
package eu.melrito.activity;

import android.os.Bundle;

import cz.solledor.nil.BaseFragmentActivity;

import seven.solution.R;

public class TripActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setNavigationDrawerItemActive(2);
    }
}
