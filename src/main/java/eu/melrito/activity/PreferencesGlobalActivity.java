/*
 * Shows the global preferences and applies the keep-screen-on choice immediately. onCreate loads
 * the XML and registers this activity as the listener of the pref_keep_screen_on checkbox.
 * onPreferenceChange passes the new boolean to ScreenUtil, so the screen behaviour changes before
 * the user leaves the screen.
 */
package eu.melrito.activity;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import cz.solledor.nil.BasePreferencesActivity;

import eu.shared.Util.ScreenUtil;

import seven.solution.R;

/**
 * Extend BasePreferencesActivity and enable/disable keep screen on.
 * 
 *
 */
public class PreferencesGlobalActivity extends BasePreferencesActivity implements Preference.OnPreferenceChangeListener {
	
	/*
	 * life cycle
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.global_setting);
		addPreferencesFromResource(R.xml.preferences_global);
		
		((CheckBoxPreference) findPreference("pref_keep_screen_on")).setOnPreferenceChangeListener(this);
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equals("pref_keep_screen_on")) {
        	ScreenUtil.setKeepScreenOn(this, (Boolean) newValue);
        }
        // Returning true lets the checkbox store its new value. Returning false would apply the
        // screen flag but leave the saved setting unchanged.
        return true;
	}	
}
