/*
 * Inflates the activity_chicken layout and adds no title, listeners or state of its own.
 */
package eu.melrito.activity;

import android.os.Bundle;

import cz.solledor.nil.BaseFragmentActivity;

import seven.solution.R;

public class ChickenActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chicken);
    }
}
