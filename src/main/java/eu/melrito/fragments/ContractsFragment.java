/*
 * Lists a unit's contracts in two expandable groups, assigned and unassigned, and lets the user
 * assign or unassign the one tapped. load posts the unit id; the type 1 response holds two arrays,
 * parsed into the two lists and shown through a new ContractsAdapter with both groups expanded.
 * Tapping a child stores it in selectedContract and opens a menu dialog, tag 34, offering assign
 * or unassign according to its state. Assign opens ContractAssignDialog, tag 35, whose number,
 * typed or scanned as a barcode, is sent as request 2, while unassign sends the history id as
 * request 3; both reload the lists afterwards. The search box filters through the adapter, and
 * both lists and the selected contract are kept in saved state.
 */
package eu.melrito.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.fragment.app.DialogFragment;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import cz.solledor.nil.BaseFragment;

import eu.melrito.dialog.ContractAssignDialog;
import eu.melrito.dialog.MenuDialog;
import eu.melrito.dialog.ProgressDialog;
import eu.melrito.model.Contract;
import eu.melrito.model.MenuItem;
import eu.melrito.model.MenuItemGroup;
import eu.melrito.model.unit.Unit;
import eu.melrito.util.RequestData;
import eu.melrito.widget.ContractsAdapter;

import java.util.ArrayList;
import java.util.List;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

public class ContractsFragment extends BaseFragment {
	
	public ExpandableListView listView;
	public Unit unit;
	/**
	 * Filled from index 0 of the list response; index 1 fills unAssigmendContracts.
	 */
	public ArrayList<Contract> assigmendContracts = new ArrayList<Contract>();
	public ArrayList<Contract> unAssigmendContracts = new ArrayList<Contract>();
	public ContractsAdapter adapter;
	public Contract selectedContract;
	public EditText searchBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Restores what onSaveInstanceState stored so onCreateView can rebuild the adapter without
		// a request.
		if (savedInstanceState != null) {
			assigmendContracts = savedInstanceState.getParcelableArrayList("assigmendContracts");
			unAssigmendContracts = savedInstanceState.getParcelableArrayList("unAssigmendContracts");
			selectedContract = savedInstanceState.getParcelable("selectedContract");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelableArrayList("assigmendContracts", assigmendContracts);
		outState.putParcelableArrayList("unAssigmendContracts", unAssigmendContracts);
		outState.putParcelable("selectedContract", selectedContract);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_contracts,null);
		this.listView = (ExpandableListView) v.findViewById(R.id.listView);
		
		Bundle params = getActivity().getIntent().getExtras();
		// The unit comes from the intent's "unit" extra, not from AppState.
		unit = params.getParcelable("unit");
		
		searchBox = (EditText) v.findViewById(R.id.searchbox);
		searchBox.addTextChangedListener(filterTextWatcher);
		
		// When _onCreate is true the lists are downloaded; otherwise the adapter is rebuilt from
		// the lists already held, such as those restored from saved state.
		if (_onCreate)
			load(true);
		else {
			this.adapter = new ContractsAdapter(this, assigmendContracts, unAssigmendContracts); 
			this.listView.setAdapter(adapter);
		}
		
		this.listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView listView, View v,
					int groupPosition, int childPosition, long id) {
				// Stored before the menu opens because getOptionList and the later assign or
				// unassign request all read it.
				selectedContract = (Contract)adapter.getChild(groupPosition, childPosition);
				String tag = String.valueOf(34);
				// Tag 34 is also the buttonid case that handles this menu's choice in
				// dialogOnBtnClickListener.
				MenuDialog.newInstance(34, getOptionList(), ContractsFragment.this).show(getFragmentManager(), tag);
				return true;
			}
		});
		
		v.findViewById(R.id.btnreload).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				reload(true);
			}
		});
		return v;
	}
	
	public final void reload(boolean showProgressDialog) {
		// New lists rather than cleared ones, so the current adapter keeps its data until the
		// response builds a new adapter.
		assigmendContracts = new ArrayList<Contract>();
	    unAssigmendContracts = new ArrayList<Contract>();
	    
	    load(showProgressDialog);
	}
	
	public final void load(boolean showProgressDialog) {
		String url = RequestData.prepareUrl("/cnt/mobile/contractList", "https://");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("d", this.unit.getId().toString()));
		executeRequestAsyncJsonArray(url, params, 1, showProgressDialog);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the search text so the list still matches the box after the fragment resumes.
		if (adapter != null)
			adapter.getFilter().filter(searchBox.getText().toString());
	}
	
	@Override
	public void onDownloadDataListener(Object data, Response response,
			int requestType) {
		super.onDownloadDataListener(data, response, requestType);
		switch (requestType) {
		case 1:
			try {
				JSONArray arr = (JSONArray)data;
				// The response must hold at least two arrays: index 0 becomes assigned contracts,
				// index 1 unassigned. On JSONException the remaining steps, including closing the
				// progress dialog, are skipped.
				for (int i = 0; i < 2; i++) {
					// 0 - assigment, 1 - unassigment
					JSONArray item = arr.getJSONArray(i);
					int length = item.length();
					for (int j = 0; j < length; j++ ) {
						if (i == 0) {
							assigmendContracts.add(new Contract(item.getJSONArray(j), true));
						}
						else {
							unAssigmendContracts.add(new Contract(item.getJSONArray(j), false));
						}
					}
				}
				this.adapter = new ContractsAdapter(this, assigmendContracts, unAssigmendContracts);
				this.listView.setAdapter(adapter);
				
				this.listView.expandGroup(0);
				this.listView.expandGroup(1);
				
				myDismissDialog(PROGRESS_DIALOG);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		// An empty array counts as success: the dialog closes and the lists reload without a
		// progress dialog. A non-empty array is handed to the dialog as errors. If the dialog is
		// no longer present, the response is ignored.
		case 2:	
			ContractAssignDialog dialog = (ContractAssignDialog)getFragmentManager().findFragmentByTag(String.valueOf(35));
			if (dialog != null) {
				JSONArray arr = (JSONArray) data;
				if (arr.length() == 0) {
					dialog.dismissAllowingStateLoss();
					reload(false);
				}
				else {
					dialog.setError(arr);
				}
			}
			break;
		case 3:
			reload(false);
			break;
		}
	}
	
	@Override
	public void dialogOnBtnClickListener(int buttonid, DialogFragment fragment,
			int itemId) {
		super.dialogOnBtnClickListener(buttonid, fragment, itemId);
		
		switch (buttonid) {
		case 34:
			// Item ids 0 and 1 are the ones getOptionList gives to assign and unassign; the menu
			// is dismissed in either case.
			switch (itemId) {
			case 0:
				showAssignContractDialog();
				break;
			case 1:
				unAssignContract();
				break;
			}
			fragment.dismiss();
			break;
		case 35:
			switch (itemId) {
			// The dialog stays open here; it closes only once the request 2 response reports no
			// errors.
			case -1: 
				ContractAssignDialog conDia = (ContractAssignDialog)fragment;
				assignContract(conDia.getHistoryTag());
				break;
			case -2:
				fragment.dismiss();
				break;
			case R.id.btn_barcode_reader:
				// The scan is started from this fragment, so its result arrives in
				// onActivityResult below.
				IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
		        integrator.setBeepEnabled(false);
				integrator.setOrientationLocked(false);
		        integrator.initiateScan();
			}
			break;
		}

	}
	
	public final void showAssignContractDialog() {
		ContractAssignDialog.newInstance(this).show(getFragmentManager(), String.valueOf(35));
	}

	public final void assignContract(String contractNumber) {
		ProgressDialog.newInstance(this).show(getFragmentManager(), String.valueOf(PROGRESS_DIALOG));
		String url = RequestData.prepareUrl("/cnt/mobile/saveContractAssign", "https://");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ch_b", this.unit.getId().toString()));
		// Request 2 sends the unit, the selected contract's id and the entered number.
		params.add(new BasicNameValuePair("ch_c", String.valueOf(selectedContract.getId())));
		params.add(new BasicNameValuePair("ch_d", contractNumber));
		executeRequestAsyncJsonArray(url, params, 2);
	}
	
	public final void unAssignContract() {
		ProgressDialog.newInstance(this).show(getFragmentManager(), String.valueOf(PROGRESS_DIALOG));
		
		String url = RequestData.prepareUrl("/cnt/mobile/saveContractAssign", "https://");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ch_b", this.unit.getId().toString()));
		// Request 3 sends only the unit and the contract's history id; its response content is
		// ignored and the lists reload.
		params.add(new BasicNameValuePair("ch_a", String.valueOf(selectedContract.getHistoryId())));
		executeRequestAsyncJsonArray(url, params, 3, false);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// parseActivityResult returns null for results that are not from a scan, and getContents
		// is null when the scan was cancelled; only a real value fills the open assign dialog.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if (scanResult != null) {
			if (scanResult.getContents() != null) {
				ContractAssignDialog dialog = (ContractAssignDialog)getFragmentManager().findFragmentByTag(String.valueOf(35));
				if (dialog != null) {
					dialog.setHistoryTag(scanResult.getContents());
				}
			}
		}		
	}
	
	@Override
	public void onTryAgain(int requestId) {
		// Every retry reloads the lists with a progress dialog, whatever request failed.
		reload(true);
	}
	
	public final ArrayList<MenuItemGroup> getOptionList() {
		ArrayList<MenuItemGroup> optionList = new ArrayList<MenuItemGroup>();
		MenuItemGroup group1 = new MenuItemGroup();
		// One group with one item, chosen by the contract's current state, so assign is never
		// offered for an assigned contract or the reverse.
		if (selectedContract.isAssigned())
			group1.addItem(new MenuItem(R.drawable.menu_contract_unassign, getString(R.string.option_contract_unassign), 1, false));
		else
			group1.addItem(new MenuItem(R.drawable.menu_contract_assign, getString(R.string.option_contract_assign), 0, false));
		optionList.add(group1);
		return optionList;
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
}
