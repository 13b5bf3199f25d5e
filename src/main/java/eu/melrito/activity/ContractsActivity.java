/*
 * Shows the contracts layout under its title and marks navigation drawer item 4 as current on each
 * resume.
 */
package eu.melrito.activity;

import android.os.Bundle;

import cz.solledor.nil.BaseFragmentActivity;

import seven.solution.R;

public class ContractsActivity extends BaseFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contracts);
		setTitle(R.string.contracts);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		setNavigationDrawerItemActive(4);
	}
}
