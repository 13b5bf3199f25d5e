/*
 * Shows the graph of unit meters. onCreate only inflates its layout and sets no title or drawer
 * state of its own.
 */
package eu.melrito.activity;

import android.os.Bundle;

import cz.solledor.nil.BaseFragmentActivity;

import seven.solution.R;

/**
 * Display graph of unit meters.
 * 
 *
 */
public class MeterGraphActivity extends BaseFragmentActivity {

	/*
	 * life cycle
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meter_graph);
	}
}
