package eu.melrito.activity;

import android.os.Bundle;

import cz.solledor.nil.BaseFragmentActivity;

import seven.solution.R;

/**
 * Detail view of a single trip.
 */
public class TripDetailActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.activity_trip_detail);
        setContentView(R.layout.activity_trip_detail);
    }

    @Override
    public void onBackPressed() {
        // Set before the default back handling finishes the screen, so the caller gets RESULT_OK.
        setResult(RESULT_OK);
        super.onBackPressed();

        finish();
    }

}
