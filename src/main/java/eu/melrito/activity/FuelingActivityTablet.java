/*
 * Shows the fueling layout as a dialog-style tablet screen with a title view and a close button;
 * back reports RESULT_CANCELED.
 */
package eu.melrito.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cz.solledor.nil.BaseFragmentActivity;

import seven.solution.R;

public class FuelingActivityTablet extends BaseFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate so the enter animation applies when this screen opens.
        overridePendingTransition(R.anim.animation_enter_dialog, 0);
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fueling_tablet);
        setIsDialog(true);
        ((TextView)findViewById(R.id.title)).setText(getString(R.string.activity_fueling));

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FuelingActivityTablet.this.finish();
                // Zero animations close the screen without an exit transition.
                FuelingActivityTablet.this.overridePendingTransition(0, 0);
            }
        });
	}

	@Override
	public void onBackPressed() {
		// Set before super handles back, so the result is already in place.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
