/*
 * Shows the contracts layout as a dialog-style tablet screen, with its own title view and a close
 * button in place of the usual title.
 */
package eu.melrito.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cz.solledor.nil.BaseFragmentActivity;

import seven.solution.R;

public class ContractsActivityTablet extends BaseFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the enter animation applies to this screen's opening.
        overridePendingTransition(R.anim.animation_enter_dialog, 0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contracts_tablet);
        setIsDialog(true);
        ((TextView)findViewById(R.id.title)).setText(getString(R.string.contracts));

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContractsActivityTablet.this.finish();
                // Zero animations make the close immediate instead of using the default exit
                // transition.
                ContractsActivityTablet.this.overridePendingTransition(0, 0);
            }
        });
	}
	
	@Override
	public void onResume() {
		super.onResume();

		setNavigationDrawerItemActive(4);
	}
}
