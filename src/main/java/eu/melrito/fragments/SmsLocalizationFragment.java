/*
 * Locates a unit by SMS and puts the position on a map. onCreate shows a progress dialog and
 * starts SmsLocalizationTask, which blocks in the background through three stages. First it asks
 * the server to send the SMS, which returns the send time and SMS id. Next it polls the SMS state
 * every 5 seconds until the state reaches 3 or more. Last it polls the unit location every 5
 * seconds until a fix no older than the send time arrives. The task's progress field drives the
 * dialog text. If the first stage fails, a retry dialog is shown. Final state 5 ends with an error
 * toast; otherwise a marker is placed. Detaching cancels the task.
 */
package eu.melrito.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.m4b.maps.CameraUpdateFactory;
import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;

import cz.solledor.nil.BaseMapFragment;
import cz.solledor.nil.util.Configuration;

import eu.melrito.activity.MapRealtimeActivity;
import eu.melrito.dialog.ConfirmDialog;
import eu.melrito.dialog.MenuDialog;
import eu.melrito.dialog.ProgressStatusDialog;
import eu.melrito.model.LastPosition;
import eu.melrito.model.unit.Unit;
import eu.melrito.util.AppState;
import eu.melrito.util.Formater;
import eu.melrito.util.MapUtil;
import eu.melrito.util.RequestData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

public class SmsLocalizationFragment extends BaseMapFragment {
	public SmsLocalizationTask task;
	public Unit unit;

	public LastPosition position;
	public String groupId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to "0" when unset; the task sends it as c in both polling requests.
		groupId = Configuration.getString(getActivity(), "set.groupId", "0");
		unit = getActivity().getIntent().getExtras().getParcelable("unit");

		task = new SmsLocalizationTask(this, groupId);
		setHasOptionsMenu(true);

		// The tag is what updateMessage and myDismissDialog(PROGRESS_DIALOG) look up.
		ProgressStatusDialog f = ProgressStatusDialog.newInstance(getString(R.string.progress_loading_label), getString(R.string.progress), this);
		// The task is started only after the dialog is shown, so its first progress update can
		// find it.
		f.show(getFragmentManager(), String.valueOf(PROGRESS_DIALOG));
		task.execute();
	}

	public void onTaskCompleted(LastPosition p) {
		// task is cleared so onDetach does not cancel a task that has already finished.
		task = null;
		position = p;
		myDismissDialog(PROGRESS_DIALOG);
		
		showPosition();
	}
	
	public final void onTaskErrorCompleted(){
		task = null;
		
		myDismissDialog(PROGRESS_DIALOG);
        Toast.makeText(getActivity(), R.string.error_sms_sent, Toast.LENGTH_LONG).show();
	}
	
    public final void showPosition() {
		// A null position leaves the map untouched.
		if (position != null) {
			String title = unit.getTitle();
			// The snippet holds the fix time, formatted in the unit's time zone, followed by the
			// location text.
			String info = "<img src='ic_time'> " + cz.solledor.nil.util.Formater.time(position.getTime(),
					cz.solledor.nil.util.Formater.getFormat(getActivity(), Formater.DATE_TIME_SECOND),
					unit.getSetting().timezone) + "<br />";
			info += "<img src='ic_location'> " + position.getPosition();

			GoogleMap map = gMapFrag.getMap();			
			MarkerOptions marker = new MarkerOptions();
			marker.title(title);
			// The coordinates are asked for with the current map type.
			marker.position(position.getLatLng(gMapFrag.getMap().getMapType()));
			marker.snippet(info);
			// The anchor centres the icon on the point.
			marker.anchor(0.5f, 0.5f);
			marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_ball_green));
			
			Marker markerNew = map.addMarker(marker);
			// The marker is also registered in the wrapper layout's marker list.
			gMapFrag.getMapWrapperLayout().addMarkerToMarkelList(markerNew);
			// Zooms to level 15 over a 1000 ms animation.
			gMapFrag.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(position.getLatLng(gMapFrag.getMap().getMapType()), 15), 1000, null);
		}
    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.map_sms, menu);
		// The realtime item is visible only with that permission preference.
		MenuItem realtime = menu.findItem(R.id.realtime).setVisible(Configuration.getBoolean(getActivity(), "pref_permission_realtime", false));
		 
        // In fullscreen mode, the realtime item goes to the overflow menu.
        if((Configuration.getBoolean(getActivity(), "pref_fullscreen", false))){
			MenuItemCompat.setShowAsAction(realtime, MenuItemCompat.SHOW_AS_ACTION_NEVER);
		}
		
		super.onCreateOptionsMenu(menu, inflater); 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Dialog 37 returns the chosen map type as the button value, handled in
		// dialogOnBtnClickListener.
		case R.id.layer: MenuDialog.newInstance(37, MapUtil.getMapTypeMenuList(), this).show(getFragmentManager(), String.valueOf(37));
			break;
        case R.id.realtime:
            // The realtime map is opened with a list holding just this unit.
            ArrayList<Unit> up = new ArrayList<>();
            up.add(unit);

            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("unit_list", up);
            Intent intent = new Intent(getActivity(), MapRealtimeActivity.class);
            intent.putExtras(bundle);
            AppState.startActivity(this, intent);
            break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onDetach() {
		// Cancelling with interruption stops the blocking polling loops, because both loops check
		// isCancelled() and an interrupted sleep is caught.
		if(task != null){
			task.cancel(true);
			task = null;
		}
		super.onDetach();
	}
	
	public final void showTryAgainDialog() {
		String text = getString(R.string.error_msg);
		ConfirmDialog.newInstance(2, getString(R.string.error_occured_loading_title), text, this).show(getFragmentManager(), String.valueOf(2));
	}
	
	@Override
	public void dialogOnBtnClickListener(int callerID, DialogFragment dialog, int button) {
		// The dialog is dismissed first for every caller ID.
		dialog.dismiss();
		
		switch (callerID) {
		case 2:
            // Positive cancels any running task and starts a fresh one from the SMS send. Negative
            // cancels it and closes the activity.
            if(button == Dialog.BUTTON_POSITIVE){
            	if(task != null) {
                	task.cancel(true);
                }
            	task = new SmsLocalizationTask(this, groupId);
            	task.execute();
            }else{
            	if(task != null) {
                	task.cancel(true);
                }
                getActivity().finish();
            }
			break;
		case 37: 
			// The button value is stored as the map type and applied at once.
			Configuration.set(getActivity(), "map.type.new", button);
            gMapFrag.getMap().setMapType(button);
            break;
		}	
	}
	
	/**
	 * A non-static inner class, so it reads the outer unit. doInBackground returns true whenever
	 * the send stage produced a send time. The final progress value then decides between the
	 * success and error callbacks.
	 */
	public class SmsLocalizationTask extends AsyncTask<Void, Void, Boolean> {
		public SmsLocalizationFragment fragment;
		public LastPosition lastPosition;
		public Integer timeSent;
		public Integer smsId;
		public String groupId;
		public int progress;
		
		public SmsLocalizationTask(SmsLocalizationFragment fragment, String groupId) {
			this.fragment = fragment;
			this.groupId = groupId;
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public Boolean doInBackground(Void... params) {
			// poslani smsky
	        sentLocalizationSms();
	        
	        // timeSent stays null when the send request failed or returned unreadable JSON, which
	        // leads to the retry dialog.
	        if(timeSent != null) {
	            // cekam na odpoved
	            progress = 1;
	            publishProgress();
	            checkSmsState();
	            
	            // cekam na polohu; after a failed localization (5) no position comes
	            publishProgress();
	            // After the state loop, progress is 5 when the SMS failed (no location is fetched
	            // then); on cancellation it may still be below 3.
	            if (progress != 5) {
	                getLocation();
	            }
	            return true;
	        }else{
	        	return false;
	        }
		}

		@Override
		public void onProgressUpdate(Void... values) {
			// States 1 and 2 are the SMS stages, and 3 and 4 mean the position is awaited. Any
			// other value, such as 5, leaves the message as it was.
			switch (progress) {
			case 1:
				updateMessage(getString(R.string.sms_waiting_to_sent));
				break;
			case 2:
				updateMessage(getString(R.string.sms_waiting_for_reply));
				break;
			case 3:
			case 4:
				updateMessage(getString(R.string.sms_waiting_for_location));
				break;
			}
		}
		
		/**
		 * This runs on the main thread via onProgressUpdate. The progress dialog is found by its
		 * tag, and if the manager, the fragment or its dialog is missing, nothing happens.
		 */
		public final void updateMessage(String message) {
			if (fragment != null) {
				FragmentManager fm = fragment.getFragmentManager();
				if(fm != null) {
					DialogFragment d = (DialogFragment) fm.findFragmentByTag(String.valueOf(PROGRESS_DIALOG));
					if(d != null) {
						if(null != d.getDialog()) {
							((ProgressDialog) d.getDialog()).setMessage(message);
						}
					}
				}
			}
		}
		
		@Override
		public void onPostExecute(Boolean result) {
			// A detached fragment gets no callback.
			if (fragment != null && fragment.getActivity() != null) {
				if(result) {
					notifyActivityTaskCompleted();
				}
				else {
					fragment.showTryAgainDialog();
				}
			}
		}
		
		public final void sentLocalizationSms(){
			String url = RequestData.prepareUrl("/cnt/mobile/smsLocalization", "https://");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("d", unit.getId().toString()));
		    
		    try {
		        Response response = RequestData.getInstance().post(url, nameValuePairs);
		        // The reply is [time sent, sms id]; both are needed by the later stages.
		        JSONArray json = new JSONArray(response.body().string());
		        timeSent = json.getInt(0);
		        smsId = json.getInt(1);
		    } catch (IOException e) {
		    	e.printStackTrace();
		    } catch (JSONException e) {
		    	e.printStackTrace();
		    }
		}
		
		public final void checkSmsState(){
			progress = 1;
			publishProgress();
			
	        String url = RequestData.prepareUrl("/cnt/mobile/smsState", "https://");
	        // Prepare a request object
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// c is the group id and q the SMS id from the send stage.
			nameValuePairs.add(new BasicNameValuePair("c", groupId));
			nameValuePairs.add(new BasicNameValuePair("q", String.valueOf(smsId)));
	        
	        // Execute the request
	        while(!isCancelled() && progress < 3){
	            try {
	                Response response = RequestData.getInstance().post(url, nameValuePairs);
	                JSONArray json = new JSONArray(response.body().string());
	                progress = json.getInt(0);
	                publishProgress();// -> progresDialog.setMessage()
	            } catch (IOException e) {
	            	e.printStackTrace();
	            } catch (JSONException e) { }
	           
	            // States 1, 2, 1, 3 poll four times with three 5 s pauses; state 3 or 4 ends the
	            // loop without a pause, while 5 pauses once more before the loop exits.
	            if(progress != 3 && progress != 4){
		            // cekam na dalsi stav
		    	    try {
		    	        Thread.sleep(5000);
		    	    } catch (InterruptedException e) { }
	            }
	        }
		}
		
		public final void getLocation(){
			String url = RequestData.prepareUrl("/cnt/mobile/unitLocation", "https://");
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("c", groupId));
			nameValuePairs.add(new BasicNameValuePair("d", unit.getId().toString()));
			// e passes the send time to the location request.
			nameValuePairs.add(new BasicNameValuePair("e", timeSent.toString()));
	       
	        while(!isCancelled()){
	        	// Polling continues until a fix at or after the send time arrives. With timeSent
	        	// 1000, a fix at 990 waits 5 s and asks again, while a fix at 1005 breaks out.
	        	if(lastPosition == null || lastPosition.getTime() < timeSent) {
	            
		            try {
		                Response response = RequestData.getInstance().post(url, nameValuePairs);
		                JSONArray json = new JSONArray(response.body().string());
		                
		                int time = json.getInt(0);
		                double lat = json.getDouble(1);
		                double lon = json.getDouble(2);
		                String location = json.getString(3);
		                
		                lastPosition = new LastPosition(time, lat, lon, location, 0);
		            } catch (IOException e) {
		            	e.printStackTrace();
		            } catch (JSONException e) {
		            	e.printStackTrace();
		            }
		            
		            if(lastPosition == null || lastPosition.getTime() < timeSent){
						// cekam na pozici jednotky
					    try {
					        Thread.sleep(5000);
					    } catch (InterruptedException e) { }
		            }
	        	}else{
	        		break;
	        	}
	        }
	        
	        Log.d("ta", "shgsdhg");
		}
		
		/**
		 * Runs from onPostExecute on the main thread; progress 5 reports an error toast, and any
		 * other value passes lastPosition on to be shown.
		 */
		public final void notifyActivityTaskCompleted() {
			if (null != fragment) {
				// state 5 means the localization failed
				if(progress == 5){
					fragment.onTaskErrorCompleted();
				}else{
					fragment.onTaskCompleted(lastPosition);
				}
			}
		}
	}
}
