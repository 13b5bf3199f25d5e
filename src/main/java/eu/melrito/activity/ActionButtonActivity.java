/*
 * Shows the action buttons screen as a full activity, titled with the action buttons string and
 * built from its own layout.
 */
package eu.melrito.activity;

import android.os.Bundle;

import cz.solledor.nil.BaseFragmentActivity;

import seven.solution.R;

public class ActionButtonActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.option_action_buttons);
        setContentView(R.layout.activity_action_buttons);
    }
}
