/*
 * Displays the inputs layout under the inputs title; everything else comes from that layout and
 * BaseFragmentActivity.
 */
package eu.melrito.activity;

import android.os.Bundle;

import cz.solledor.nil.BaseFragmentActivity;

import seven.solution.R;

public class InputMapActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_map);
        setTitle(getString(R.string.inputs));
    }

}
