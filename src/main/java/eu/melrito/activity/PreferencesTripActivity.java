/*
 * Shows the trip preferences loaded from XML. Its change callback writes the key of whichever
 * preference changed under trip.rider_score_icon_prorogress through Configuration, so that entry
 * holds the last changed key, not the new value.
 */
package eu.melrito.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import cz.solledor.nil.BasePreferencesActivity;
import cz.solledor.nil.util.Configuration;

import seven.solution.R;

/**
 * Edit Trip Preference.
 * 
 *
 */
public class PreferencesTripActivity extends BasePreferencesActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/*
	 * life cycle
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.activity_preference);
		addPreferencesFromResource(R.xml.preferences_trip);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		Configuration.set(this, "trip.rider_score_icon_prorogress", key);
	}
	
}
