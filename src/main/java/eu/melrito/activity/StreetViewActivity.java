/*
 * Shows a street view screen for a StreetView object passed in the starting intent under
 * "streetview".
 */
package eu.melrito.activity;

import android.os.Bundle;

import cz.solledor.nil.BaseFragmentActivity;

import eu.melrito.model.StreetView;

import seven.solution.R;

public class StreetViewActivity extends BaseFragmentActivity {

    public StreetView streetView = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_streetview);

        // The intent must carry extras, since the Bundle is used without a null check.
        if (streetView == null) {
            Bundle bundle = getIntent().getExtras();
            streetView = bundle.getParcelable("streetview");
        }

    }


}
