/*
 * Lists the planned routes of the unit passed in the intent. Tapping one fetches its waypoints
 * from the server and opens a Google Maps directions link built from them. The adapter is created
 * once and kept, so a rebuilt view reuses it instead of making a new list.
 */
package eu.melrito.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cz.solledor.nil.BaseListFragment;

import eu.melrito.model.unit.Unit;
import eu.melrito.util.RequestData;
import eu.melrito.widget.RouteAdapter;

import java.util.ArrayList;
import java.util.List;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

public class RouteListFragment extends BaseListFragment {
	public Unit unit;
	public RouteAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayoutId(R.layout.fragment_route_list);
		unit = getActivity().getIntent().getExtras().getParcelable("unit");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		// A null check keeps the same adapter when the view is created again.
		if(adapter == null){
			adapter = new RouteAdapter(getActivity(), unit.getRoutePlanList());
			setListAdapter(adapter);
		}
		
		return rootView;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		String url = RequestData.prepareUrl("/cnt/mobile/getRouteWaypoints", "https://");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// The tapped route's id goes out as a_i under caller ID 12; its points come back in
		// onDownloadDataListener.
		nameValuePairs.add(new BasicNameValuePair("a_i", adapter.getItem(position).getId().toString()));
		executeRequestAsyncJsonArray(url, nameValuePairs, 12);
	}
	
	@Override
	public void onDownloadDataListener(Object result, Response response, int callerID) {		
		try {
			JSONArray list = (JSONArray)result;
			// An empty list opens nothing.
			if(list.length() > 0) {
				// navigace v mapach google
				StringBuilder url = new StringBuilder("https://www.google.com/maps/dir/?api=1");
				// Only the first middle point gets "&waypoints="; later ones are joined with "|".
				// With four points the link is origin=p0&waypoints=p1|p2&destination=p3. One point
				// gives only an origin, and two give origin and destination.
				boolean waypoints = true;
				for (int i = 0; i < list.length(); i++) {
					// Each item is a [lat, lon] pair.
					JSONArray s = list.getJSONArray(i);
					Double lat = s.getDouble(0);
					Double lon = s.getDouble(1);
					
					if(i == 0){
						url.append("&");
						url.append("origin=");
					}else if(i == list.length() - 1){
						url.append("&");
						url.append("destination=");
					}else if(waypoints){
						url.append("&");
						url.append("waypoints=");
						waypoints = false;
					}else{
						url.append("|");
					}
					
					url.append(lat.toString()).append(",").append(lon.toString());
				}
				
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
				startActivity(intent);
			}
			
		} catch (JSONException e) {
			// One malformed item stops the whole link from being built, so nothing is opened.
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
}
