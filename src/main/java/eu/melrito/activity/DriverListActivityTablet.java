/*
 * Shows the driver list as a dialog-style tablet screen, with its own title view and a close
 * button.
 */
package eu.melrito.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cz.solledor.nil.BaseFragmentActivity;

import seven.solution.R;

public class DriverListActivityTablet extends BaseFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the enter animation plays when this screen opens.
        overridePendingTransition(R.anim.animation_enter_dialog, 0);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_driver_changed_tablet);
        setIsDialog(true);
        ((TextView)findViewById(R.id.title)).setText(getString(R.string.activity_driver_list));

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DriverListActivityTablet.this.finish();
                // No exit animation, so the screen closes at once.
                DriverListActivityTablet.this.overridePendingTransition(0, 0);
            }
        });
	}
}
