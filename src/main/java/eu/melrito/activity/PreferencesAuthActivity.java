/*
 * Shows the authorization preferences loaded from XML under the preference title. The class
 * declares itself a shared-preference change listener, but its callback body is empty, so a change
 * triggers no extra work from it.
 */
package eu.melrito.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import cz.solledor.nil.BasePreferencesActivity;

import seven.solution.R;

/**
 * Edit authorization preferences.
 * 
 *
 */
public class PreferencesAuthActivity extends BasePreferencesActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/*
	 * life cycle
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_auth);
		setTitle(R.string.activity_preference);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
	}

}
