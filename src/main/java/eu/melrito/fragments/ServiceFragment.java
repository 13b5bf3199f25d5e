/*
 * Shows a unit's service records and lets the user confirm or delete one. All three requests post
 * to the same serviceList endpoint with the unit id as d. The action goes in s_a (0 confirm, 1
 * delete), and the caller IDs 1 (load), 2 (confirm) and 3 (delete) let onTryAgain repeat the
 * request that failed. Every reply is read as the complete current list: it replaces serviceList
 * and a new adapter is set. selectedService, currentServiceValue and selectedServiceIndex carry
 * the user's choice across the edit dialog and across retries.
 */
package eu.melrito.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import cz.solledor.nil.BaseFragment;

import eu.melrito.dialog.ServiceDialog;
import eu.melrito.model.Service;
import eu.melrito.model.ServiceList;
import eu.melrito.model.unit.Unit;
import eu.melrito.util.RequestData;
import eu.melrito.widget.ServiceAdapter;

import java.util.ArrayList;
import java.util.List;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

public class ServiceFragment extends BaseFragment {
	public ServiceList serviceList;
	public ListView serviceListView;
	public Unit unit;
    public int currentServiceValue;
    public Service selectedService;

	public int selectedServiceIndex;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The null check means the intent is read only once, even when onCreate runs again.
		loadUnit();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Keeping the instance preserves unit and serviceList across configuration changes, so
		// onStart can redisplay them without a new request.
		setRetainInstance(true);
		View v = inflater.inflate(R.layout.fragment_service, container, false);
		
		serviceListView = (ListView)v.findViewById(R.id.service_listView);

		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// When the base class's _onCreate flag is set, the list is fetched; otherwise the held
		// serviceList is shown again.
		if(_onCreate){
		    init();
		}else{
			showService();
		}
		
	}
	
	public final void loadUnit() {
		if (unit == null) {
			Bundle data = getActivity().getIntent().getExtras();
			unit = data.getParcelable("unit");
		}
	}

	public final void init(){
		// serviceList must exist before any reply arrives, because onDownloadDataListener clears
		// and refills it.
		serviceList = new ServiceList(getActivity(), unit);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("d", unit.getId().toString()));
		String url = RequestData.prepareUrl("/cnt/mobile/serviceList", "https://");
		executeRequestAsyncJsonArray(url, nameValuePairs, 1);
	}

    public void confirmService(Service service, Integer meter) {
        selectedService = service;
        currentServiceValue = meter;
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("d", unit.getId().toString()));
        nameValuePairs.add(new BasicNameValuePair("s_b", selectedService.getId().toString()));
        nameValuePairs.add(new BasicNameValuePair("s_a", "0"));
        // The meter reading s_c is sent only for services of type 0.
        if (service.getType() == 0) {
            nameValuePairs.add(new BasicNameValuePair("s_c", meter.toString()));
        }
        String url = RequestData.prepareUrl("/cnt/mobile/serviceList", "https://");
        executeRequestAsyncJsonArray(url, nameValuePairs, 2);
    }

    public void deleteService(Service service) {
        selectedService = service;
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("d", unit.getId().toString()));
        nameValuePairs.add(new BasicNameValuePair("s_b", selectedService.getId().toString()));
        nameValuePairs.add(new BasicNameValuePair("s_a", "1"));
        String url = RequestData.prepareUrl("/cnt/mobile/serviceList", "https://");
        executeRequestAsyncJsonArray(url, nameValuePairs, 3);
    }

    @Override
	public void onDownloadDataListener(Object result, Response response, int callerID){
		super.onDownloadDataListener(result, response, callerID);
		// The list is emptied first. A JSON error partway through leaves the entries read so far,
		// and those are still shown.
		serviceList.clear();
		
		try {
			for (int i = 0; i < ((JSONArray)result).length(); i++) {
                serviceList.addService(new Service(((JSONArray)result).getJSONArray(i)));
			}			
		} catch(JSONException e) {
			e.printStackTrace();
		}

		showService();
	}

    @Override
    public void onTryAgain(int callerID) {
        switch (callerID) {
            case 1: init(); break;
            // Retries resend with the service and meter stored by the failed call.
            case 2: confirmService(selectedService, currentServiceValue);break;
            case 3: deleteService(selectedService); break;
        }
    }

    public final void showService(){	
		serviceListView.setAdapter(new ServiceAdapter(this, R.id.service_listView, serviceList));	
	}

    public void showEditDialog(int position) {
        // The index is kept so the dialog's button handler can find the chosen service once the
        // dialog returns. The dialog is prefilled with the unit's last total distance and tagged
        // 32.
        selectedServiceIndex = position;
        ServiceDialog.newInstance(unit.getLastMeter().totalDistance.toString(), this).show(getFragmentManager(), String.valueOf(32));
    }

    @Override
    public void dialogOnBtnClickListener(int callerID, DialogFragment dialog, int button) {
        // Reads the typed reading from the dialog's field; a valid number confirms the stored
        // service and closes the dialog.
        View layout = dialog.getDialog().findViewById(R.id.service_entered_odometer_value);
        String newOdometer = ((EditText)layout).getText().toString();
        // A value Integer.valueOf cannot read (one beyond int, say) shows the dialog's error, as an
        // empty one does, and the dialog stays open.
        try {
            confirmService(serviceList.getService(selectedServiceIndex), Integer.valueOf(newOdometer));
        } catch (NumberFormatException e) {
            dialog.getDialog().findViewById(R.id.errors_box).setVisibility(View.VISIBLE);
            return;
        }
        dialog.dismiss();
    }
}
