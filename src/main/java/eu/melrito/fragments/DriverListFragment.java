/*
 * Lets the user pick a driver for the current unit and returns the choice to the calling activity.
 * onCreateView wires the search box and OK button and downloads the list if no adapter exists yet.
 * The first array of the response gives id and name pairs, wrapped as Searchable entries; a name
 * matching the "driverName" intent extra, ignoring case, marks that id as preselected for
 * ListFragmentAdapter. OK returns the selected item's name and id, or an empty name and id 0, and
 * finishes the activity.
 */
package eu.melrito.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cz.solledor.nil.App;
import cz.solledor.nil.BaseListFragment;

import eu.melrito.model.Searchable;
import eu.melrito.util.AppState;
import eu.melrito.util.RequestData;
import eu.melrito.widget.ListFragmentAdapter;
import eu.shared.Util.StringUtil;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

public class DriverListFragment extends BaseListFragment {

	public String currentDriverName = "";
	public ArrayList<Map.Entry<Integer, Searchable>> driverList;
	public ListFragmentAdapter adapter;
	/**
	 * Stays -1 when no downloaded name matches currentDriverName.
	 */
	public int selectedDriverId = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentDriverName = getActivity().getIntent().getStringExtra("driverName");
		setLayoutId(R.layout.fragment_driver_list);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		EditText searchBox = (EditText) v.findViewById(R.id.searchbox);
		searchBox.addTextChangedListener(filterTextWatcher);
		
		View okBtn = v.findViewById(R.id.ok_button);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPositiveButtonClick();
			}
		});
		
		// The adapter exists only after a response, so a recreated view on the same instance skips
		// the request.
		if (adapter == null)
			downloadDriverList();

		return v;
	}
	
	public final void downloadDriverList() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("d", AppState.getActualUnit().getId().toString()));
		params.add(new BasicNameValuePair("l[]", String.valueOf(5)));
		String url = RequestData.prepareUrl("/cnt/mobile/unitInfo", "https://");
		executeRequestAsyncJsonArray(url, params, 1);
	}
	
	@Override
	public void onDownloadDataListener(Object data, Response response,
			int requestType) {
		// The request type is not checked; every response is parsed as the driver list.
		parseDriverList((JSONArray)data);
		adapter = new ListFragmentAdapter(App.getContext(), driverList, selectedDriverId);
		setListAdapter(adapter);
	}
	
	public final void parseDriverList(JSONArray data) {
		try {
			// Only the first array is read; each of its rows is [id, name].
			JSONArray driverArr = data.getJSONArray(0);
			int num = driverArr.length();
			driverList = new ArrayList<Map.Entry<Integer,Searchable>>();
			for (int i = 0; i < num; i++) {
				JSONArray item = driverArr.getJSONArray(i);
				int id = item.getInt(0);
				final String userName = item.getString(1);
				
				driverList.add(new AbstractMap.SimpleEntry<Integer, Searchable>(id, new Searchable() {
					
					@Override
					public String getText() {
						return userName;
					}
					
					@Override
					public String getNormalizedText() {
						// The filter text is the name after StringUtil.normalize, then lowercased.
						return StringUtil.normalize(userName).toLowerCase();
					}
				}));
				
				// If several names match, the last one in the list wins.
				if (userName.equalsIgnoreCase(currentDriverName)) {
					selectedDriverId = id;
				}
			}

		} catch (JSONException e) {
			// After an error, driverList keeps the entries parsed so far, or its previous value if
			// the first array could not be read.
			e.printStackTrace();
		}
	}

	
	@Override
	public void onDetach() {
		super.onDetach();
    }
	
	public TextWatcher filterTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	if (adapter != null)
        		adapter.getFilter().filter(s);
        }
    };
    
    public void onPositiveButtonClick() {
    	// Until the list has loaded there is nothing to choose from.
    	if (adapter == null) {
    		return;
    	}
    	// With no selection the result still returns RESULT_OK, with an empty name and id 0.
    	Map.Entry<Integer, Searchable> item = adapter.getSelectedItem();
    	String driverName = "";
    	int driverId = 0;
    	if (item != null) {
    		driverName = item.getValue().getText();
    		driverId = item.getKey();
    	}
    	Intent intent = new Intent();
    	intent.putExtra("driverName", driverName);
    	intent.putExtra("driverId", driverId);
    	getActivity().setResult(Activity.RESULT_OK, intent);
    	getActivity().finish();
    }
   
}
