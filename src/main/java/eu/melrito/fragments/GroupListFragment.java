/*
 * Shows a searchable list of groups fetched from the server and lets the user pick one as the
 * current group. When the view is created and the list is still empty, it requests the group list.
 * The response is parsed into id/group entries and wrapped in an adapter that marks the current
 * group, and the list scrolls to that group. Typing in the search box filters the adapter. The OK
 * button stores the selected group in app state and configuration, then closes the hosting
 * activity with a success result.
 */
package eu.melrito.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cz.solledor.nil.BaseListFragment;

import eu.melrito.model.Group;
import eu.melrito.model.Searchable;
import eu.melrito.util.AppState;
import eu.melrito.util.Configuration;
import eu.melrito.util.RequestData;
import eu.melrito.widget.ListFragmentAdapter;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Response;

import org.apache.http.NameValuePair;

import seven.solution.R;

public class GroupListFragment extends BaseListFragment {

	/**
	 * Null until the first download finishes, so the text watcher and the OK handler both check it
	 * before use.
	 */
	public ListFragmentAdapter adapter;
	/**
	 * Each entry pairs a group id with its Group, which is the form the adapter and
	 * onPositiveButtonClick read.
	 */
	public ArrayList<Map.Entry<Integer, Searchable>> groupList = new ArrayList<>();
	/**
	 * Row index of the current group in the last parsed response, used to scroll the list to that
	 * group.
	 */
	public int scrollPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setLayoutId(R.layout.fragment_group_list);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		((EditText) v.findViewById(R.id.searchbox)).addTextChangedListener(filterTextWatcher);

		v.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPositiveButtonClick();
			}
		});

		// Downloads only when nothing is loaded yet, so a recreated view keeps the entries already
		// parsed.
		if (groupList.size() == 0) {
			downloadGroupList();
		}

		return v;
	}

	public final void downloadGroupList() {
		ArrayList<NameValuePair> params = new ArrayList<>();

		executeRequestAsyncJsonArray(RequestData.prepareUrl("/cnt/mobile/groupList", "https://"), params, 1);
	}

	@Override
	public void onDownloadDataListener(Object responseFromServer, Response response, int requestMode) {
		super.onDownloadDataListener(responseFromServer, response, requestMode);
		// The response is read as a JSON array of rows, and the adapter is rebuilt each time so it
		// gets the freshly parsed list and the current group id.
		parseGroupList((JSONArray) responseFromServer);
		adapter = new ListFragmentAdapter(getActivity(), groupList, AppState.getActualGroup().getId());
		setListAdapter(adapter);
		getListView().setSelection(scrollPosition);
		adapter.notifyDataSetChanged();
	}

	public final void parseGroupList(JSONArray data) {
		JSONArray row;
		try {
			int rowcount = data.length();
			int actualGroup = AppState.getActualGroup().getId();
			for (int i = 0; i < rowcount; i++) {
				// Each row holds the group id at index 0 and the name at index 1; for example,
				// rows [[5,"A"],[9,"B"]] with current group 9 give scrollPosition 1.
				row = data.getJSONArray(i);
				int id = row.getInt(0);

				if (id == actualGroup) {
					scrollPosition = i;
				}
				Group group = new Group();
				group.setId(id);
				group.setName(row.getString(1));
				groupList.add(new AbstractMap.SimpleEntry<Integer, Searchable>(id, group));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start,
									  int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Filtering is ignored until the adapter exists, that is, before the list has been
			// downloaded.
			if (adapter != null)
				adapter.getFilter().filter(s);
		}

	};

	/**
	 * Click listener for "Ok" button
	 * set selected group if there is some.
	 * then simply finish current activity.
	 */
	public void onPositiveButtonClick() {
		// With no adapter or no selection, nothing is stored, but the activity still finishes with
		// RESULT_OK.
		Map.Entry<Integer, Searchable> selectedEntry = adapter != null ? adapter.getSelectedItem() : null;

		if (selectedEntry != null) {
			int id_group = selectedEntry.getKey();
			String group_name = selectedEntry.getValue().getText();

			Group newGroup = new Group();
			newGroup.setName(group_name);
			newGroup.setId(id_group);
			// Only a group different from the current one is written to app state and remembered,
			// so picking the current group again changes nothing.
			if (!newGroup.getId().equals(AppState.getActualGroup().getId())) {
				AppState.setActualGroup(newGroup, true);
				Configuration.rememberGroup(getActivity(), newGroup);
			}
		}
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
	}
}
