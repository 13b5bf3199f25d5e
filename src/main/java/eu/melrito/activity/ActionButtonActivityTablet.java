/*
 * Shows the action buttons content in the tablet layout as a dialog. The title is written into the
 * layout's own title view, and a close button ends the activity.
 */
package eu.melrito.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cz.solledor.nil.BaseFragmentActivity;

import seven.solution.R;

public class ActionButtonActivityTablet extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or the title and close
        // button lookups find nothing.
        setContentView(R.layout.activity_action_buttons_tablet);
        setIsDialog(true);
        ((TextView)findViewById(R.id.title)).setText(getString(R.string.option_action_buttons));

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
