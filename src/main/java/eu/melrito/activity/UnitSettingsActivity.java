package eu.melrito.activity;

import android.os.Bundle;

import cz.solledor.nil.BaseFragmentActivity;

import seven.solution.R;

/**
 * Settings of the unit in the "unit" extra, shown by UnitSettingsFragment, which sets RESULT_OK
 * after a save.
 */
public class UnitSettingsActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit_settings);
        setTitle(R.string.unit_setting);
    }
}
