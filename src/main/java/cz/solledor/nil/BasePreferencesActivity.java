package cz.solledor.nil;

import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Base of the preference screens. A screen that implements OnSharedPreferenceChangeListener is
 * told about changes of its own preferences while it is in the foreground (not of other keys in
 * the same file, such as those the screen itself writes from the callback).
 */
public class BasePreferencesActivity extends PreferenceActivity {

    private final SharedPreferences.OnSharedPreferenceChangeListener ownChanges =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
                    if (findPreference(key) != null) {
                        ((SharedPreferences.OnSharedPreferenceChangeListener) BasePreferencesActivity.this)
                                .onSharedPreferenceChanged(sp, key);
                    }
                }
            };

    @Override
    public void onResume() {
        super.onResume();
        if (this instanceof SharedPreferences.OnSharedPreferenceChangeListener) {
            PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(ownChanges);
        }
    }

    @Override
    public void onPause() {
        if (this instanceof SharedPreferences.OnSharedPreferenceChangeListener) {
            PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(ownChanges);
        }
        super.onPause();
    }
}
