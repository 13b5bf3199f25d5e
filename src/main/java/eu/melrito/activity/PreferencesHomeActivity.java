/*
 * Edits home preferences, and users with permission flag 1 also get a group picker. onCreate adds
 * the group and extra preference screens, then fills the picker with the recent groups from
 * getLast10Groups plus a trailing entry whose value is -1. onPreferenceChange turns a picked id
 * into a Group, remembers it and makes it the current group. The value -1 instead opens
 * GroupListActivity and is rejected.
 */
package eu.melrito.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import cz.solledor.nil.BasePreferencesActivity;
import cz.solledor.nil.util.Configuration;

import eu.melrito.model.Group;
import eu.melrito.util.AppState;

import java.util.LinkedHashMap;
import java.util.Map;

import seven.solution.R;

/**
 * Edit set preference.
 * 
 *
 */
public class PreferencesHomeActivity extends BasePreferencesActivity implements Preference.OnPreferenceChangeListener {
	
	/*
	 * life cycle
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.activity_preference);
		
		// group settings
		if(Configuration.isFlagSet(this, "user.permision", 1)) {
			addPreferencesFromResource(R.xml.preferences_home_group);
			// The stored group id is a string and is parsed here; with nothing stored it falls
			// back to 0.
			setSelection(Integer.parseInt(Configuration.getString(this, "set.groupId", "0")));
		}

		addPreferencesFromResource(R.xml.preferences_home_extra);
			
		if(Configuration.isFlagSet(this, "user.permision", 1)) {
			// The permission check is repeated because the set.groupId preference exists only when
			// the group screen was added above.
			LinkedHashMap<Integer, String> lastGroup = eu.melrito.util.Configuration.getLast10Groups(this);
			ListPreference list = (ListPreference)findPreference("set.groupId");
			list.setOnPreferenceChangeListener(this);
	
			// last groups plus an entry opening the full group list
			String[] entries = new String[lastGroup.size() + 1];
			int index = 0;
			for (Map.Entry<Integer, String> e : lastGroup.entrySet()) {
				entries[index++] = e.getValue();
			}
			entries[index] = getResources().getString(R.string.preference_more_group);
			list.setEntries(entries);
	
			String[] entryVal = new String[lastGroup.size() + 1];
			index = 0;
			for (Map.Entry<Integer, String> e : lastGroup.entrySet()) {
				entryVal[index++] = e.getKey().toString();
			}
			// -1 marks the extra entry, and onPreferenceChange treats it as a request for the full
			// group list.
			entryVal[index] = "-1";
			list.setEntryValues(entryVal);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		// The group preference is looked up only when the flag says it was added; otherwise
		// findPreference would find nothing to cast.
		if(Configuration.isFlagSet(this, "user.permision", 1))
			((ListPreference)findPreference("set.groupId")).saveHierarchyState(state);
		findPreference("pref_home_extra").saveHierarchyState(state);
		super.onSaveInstanceState(state);
	}

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
    	boolean r = true;
    	
        if (preference.getKey().equals("set.groupId")) {
        	int groupId = Integer.parseInt((String) newValue);
        	if(groupId == -1) {
        		AppState.startActivity(this, new Intent(this, GroupListActivity.class));
        		finish();
        	} else {        	
	        	LinkedHashMap<Integer, String> lastGroup = eu.melrito.util.Configuration.getLast10Groups(this);
	    		// The name comes from the same recent-groups map the list was built from, so it is
	    		// null if the id is no longer in that map.
	    		String groupName = lastGroup.get(groupId);
	    		Group g = new Group();
	    		g.setId(groupId);
	    		g.setName(groupName);
	    		eu.melrito.util.Configuration.rememberGroup(this, g);
	    		AppState.setActualGroup(g, true);
        	}
        	// Returning false for -1 keeps -1 from being saved as the group id, while any real id
        	// is accepted and stored.
        	r = groupId != -1;
        }
    	
        return r;
    }
    
}
