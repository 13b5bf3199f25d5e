/*
 * Shows the SMS localization screen: onCreate sets its layout and title, and the class takes
 * navigation drawer callbacks through the implemented interface.
 */
package eu.melrito.activity;

import android.os.Bundle;

import cz.solledor.nil.BaseFragmentActivity;

import eu.melrito.fragments.NavigationDrawerFragment;

import seven.solution.R;

public class SmsActivity extends BaseFragmentActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_localization);
        setTitle(R.string.unit_option_sms_localization);


    }

}
