/*
 * Shows the service items as a dialog-style screen. The enter animation is set before
 * super.onCreate. The activity then inflates the tablet layout, marks itself as a dialog, fills
 * the title view, and wires the close button to finish with no exit animation.
 */
package eu.melrito.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cz.solledor.nil.BaseFragmentActivity;

import seven.solution.R;

/**
 * Display list of service items
 * 
 *
 */
public class ServiceActivityTablet extends BaseFragmentActivity {

	/*
	 * life cycle
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.animation_enter_dialog, 0);
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_service_tablet);
		setIsDialog(true);
		
		((TextView)findViewById(R.id.title)).setText(getString(R.string.activity_service));
		
		// back button
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, 0);
			}
		});
	}
}
