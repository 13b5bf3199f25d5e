package eu.melrito.activity;

import android.os.Bundle;

import cz.solledor.nil.BaseFragmentActivity;

import seven.solution.R;

/**
 * Trip request form of the unit in the "unit" extra, shown by TripRequestFragment.
 */
public class TripRequestActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_request);
        setTitle(R.string.menu_trip_request);
    }
}
