/*
 * Shows the speed graph screen; onCreate only inflates its layout, with no title or other setup.
 */
package eu.melrito.activity;

import android.os.Bundle;

import cz.solledor.nil.BaseFragmentActivity;

import seven.solution.R;

public class SpeedGraphActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_graph);
    }

}
