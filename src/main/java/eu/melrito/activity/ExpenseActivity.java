/*
 * Shows the expenses layout under its title.
 */
package eu.melrito.activity;

import android.os.Bundle;

import cz.solledor.nil.BaseFragmentActivity;

import seven.solution.R;

public class ExpenseActivity extends BaseFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expense);
		setTitle(R.string.activity_expenses);
	}

	@Override
	public void onBackPressed() {
		// Set before super handles back, so the result is in place if the screen closes.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
