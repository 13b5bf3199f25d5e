/*
 * Lists the action buttons of the current unit and keeps their states fresh by polling the server.
 * onCreate requests the full list with code 1. When that reply arrives, the list and adapter are
 * built and a 15-second timer starts, whose runnable requests state updates with code 2 and
 * schedules itself again. onPause cancels the timer and sets the handler to null, and onResume
 * restarts the timer only when the handler is null, so it restarts after a pause but not on the
 * first resume. Tapping a row opens a MenuDialog with request 38; the chosen action is sent to the
 * server for that button, and the reply updates button states in place.
 */
package eu.melrito.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import cz.solledor.nil.BaseListFragment;

import eu.melrito.dialog.MenuDialog;
import eu.melrito.model.ActionButton;
import eu.melrito.model.MenuItem;
import eu.melrito.model.MenuItemGroup;
import eu.melrito.util.AppState;
import eu.melrito.util.RequestData;

import java.util.ArrayList;
import java.util.List;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Response;

import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

public class ActionButtonListFragmentFragment extends BaseListFragment {
	
	/**
	 * Replaced as a whole by each code 1 reply, while code 2 replies change the states of the
	 * existing objects so the adapter keeps showing the same list.
	 */
	public ArrayList<ActionButton> buttonList;
	public ActionButton currentButton;
	public ButtonAdapter adapter;
	/**
	 * Responses arriving while this is not 0 are dropped without being handled.
	 */
	public int semaphore = 0;
	public Handler timerHandler = new Handler();
	/**
	 * Polls with the no-argument updateActionButtonList and schedules itself again every 15
	 * seconds, until onPause removes it.
	 */
	public Runnable timerRunnable = new Runnable() {
		 
		@Override
		public void run() {
			updateActionButtonList();
			timerHandler.postDelayed(this, 15000L);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		downloadButtonList();
	}
	

	/**
	 * pri resume spustim reload buttonov
	 */
	@Override
	public void onResume() {
		super.onResume();
		// A null handler means onPause ran, so a new handler is made and polling restarts. On the
		// first resume the handler still exists, and the timer is started instead by the code 1
		// reply.
		if(timerHandler == null){
			timerHandler = new Handler();
			timerHandler.postDelayed(timerRunnable,15000L);
		}
	}


	/**
	 * vyžádání actionButtons - vždy při vzniku fragmentu
	 */
	public final void downloadButtonList() {
		List<org.apache.http.NameValuePair> params = new ArrayList();
		// The only parameter is the current unit id, so the server returns the buttons of the unit
		// selected in AppState.
		params.add(new BasicNameValuePair("d",AppState.getActualUnit().getId().toString()));
		
		String url = RequestData.prepareUrl("/cnt/mobile/actionButtonList", "https://");
		executeRequestAsyncJsonArray(url,params, 1);	
		
	}

	@Override
	public void onDownloadDataListener(Object data, Response response, int code) {
		/*pokud nebude semafor =0 tak preskocim */
		if(semaphore != 0){
			return;
		}
		else{
			semaphore++;
		}
		
		switch (code) {
		case 1:
			parseButtonList((JSONArray)data);
			// The adapter is given the same list object that updateButtonList later changes, so
			// notifyDataSetChanged is enough to show new states.
			adapter = new ButtonAdapter(getActivity(),buttonList);
			this.setListAdapter(adapter);
			// paused before the list came: onResume starts the timer
			if (timerHandler != null) {
				timerHandler.postDelayed(timerRunnable,15000L);
			}
			break;
		case 2:
			updateButtonList((JSONArray)data);
			break;
		}	
		// Also runs for code 2, so it needs the adapter made by an earlier code 1 reply.
		adapter.notifyDataSetChanged();
		semaphore--;
	}

	/**
	 * metoda, sloužící k naparsování získaných button dat
	 * @param response
	 */
	public final void parseButtonList(JSONArray response) {
		// Each element must itself be an array, which ActionButton reads. If one fails to parse,
		// the buttons parsed before it are kept and the rest are dropped.
		int size = response.length();
		try{
			buttonList = new ArrayList<>();
			for(int i=0; i < size; i++){
				JSONArray rows = response.getJSONArray(i);
				buttonList.add(new ActionButton(rows));
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	/**
	 * metoda update aktuálních dat actionbuttonlistu
	 * @param response
	 */
	public final void updateButtonList(JSONArray response) {
		// Each row is read as [buttonId, state]. For example, [[12, 8]] sets state 8 on the button
		// with id 12. Ids not in buttonList are skipped, and a bad row stops the remaining rows
		// from being applied.
		int responseSize = response.length();
		try{
			for(int i=0; i<responseSize; i++){
				JSONArray resButton = response.getJSONArray(i);
				int id = resButton.getInt(0);
				for(ActionButton actionButton: buttonList){
					if(actionButton.getId() == id){
						actionButton.setState(resButton.getInt(1));
						break;
					}
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Remembered so that updateActionButtonList(int) can send this button's id when the menu
		// reports its choice.
		currentButton = buttonList.get(position);
		ArrayList<MenuItemGroup> groups = new ArrayList<>();
		MenuItemGroup group = new MenuItemGroup();
		groups.add(group);
		// States 1 and 9 offer only activate, and state 8 only deactivate; both use menu item 1.
		// Any other state offers reset-activate (3) and reset (2).
		if(currentButton.getState()==1 || currentButton.getState()==9){
			group.addItem(new MenuItem(R.drawable.menu_buttons_activate,getString(R.string.menu_buttons_activate),1,true));
		}
		else if(currentButton.getState()==8){ // je zapnuté = jen možnost vypnout
			group.addItem(new MenuItem(R.drawable.menu_buttons_activate,getString(R.string.menu_buttons_deactivate),1,true));
		}
		else{
			group.addItem(new MenuItem(R.drawable.menu_buttons_reset_active,getString(R.string.menu_buttons_reset_activate),3,true));
			group.addItem(new MenuItem(R.drawable.menu_buttons_reset,getString(R.string.menu_buttons_reset), 2, true));
		}
		
		DialogFragment menuDialog = MenuDialog.newInstance(38, groups, this);
        menuDialog.show(getFragmentManager(), String.valueOf(38));
	}
	
	@Override
	public void dialogOnBtnClickListener(int requestCode,DialogFragment dialog, int resultCode) {
		super.dialogOnBtnClickListener(requestCode, dialog, resultCode);
		// The result code reported by the menu dialog is passed on unchanged as the action value
		// "s" for the current button.
		updateActionButtonList(resultCode);
		dialog.dismiss();
	}
	
	/**
	 * vyžádání reloadu buttonů - po kliku a action buttonu
	 * @param action
	 */
	public final void updateActionButtonList(int action) {
		List<org.apache.http.NameValuePair> params = new ArrayList();
		params.add(new BasicNameValuePair("d",AppState.getActualUnit().getId().toString()));
		// "h" carries the tapped button id and "s" the chosen action, on top of the unit id "d".
		params.add(new BasicNameValuePair("h", String.valueOf(currentButton.getId())));
		params.add(new BasicNameValuePair("s", String.valueOf(action)));
		String url = RequestData.prepareUrl("/cnt/mobile/updateActionButtonList", "https://");
		executeRequestAsyncJsonArray(url,params, 2);		
	}
	
	/**
	 * vyžádání actionButtons - pokud již fragment běží
	 */
	public final void updateActionButtonList() {
		List<org.apache.http.NameValuePair> params = new ArrayList();
		params.add(new BasicNameValuePair("d",AppState.getActualUnit().getId().toString()));
		
		String url = RequestData.prepareUrl("/cnt/mobile/updateActionButtonList", "https://");
		executeRequestAsyncJsonArray(url,params, 2,false);		
		
	}
	

	@Override
	public void onPause() {
		// Setting the handler to null is the signal onResume checks before restarting polling.
		if (timerHandler != null && timerRunnable != null) {			
			timerHandler.removeCallbacks(timerRunnable);
		}
		timerHandler= null;
		super.onPause();
	}


	/**
	 * Holds the fragment's buttonList by reference rather than a copy, so state changes made there
	 * appear after notifyDataSetChanged.
	 */
	public class ButtonAdapter extends BaseAdapter {
		public Context context;
		public ArrayList<ActionButton> items;
		 
		public ButtonAdapter(Context c, ArrayList<ActionButton> items) {
			context = c;
			this.items = items;
		}
		 
		@Override
		public int getCount() {
			return items.size();
		}
		 
		@Override
		public ActionButton getItem(int pos) {
			return items.get(pos);
		}
		 
		 
		@Override
		public long getItemId(int pos) {
			return pos;
		}
		 
		@Override
		public View getView(int pos, View view, ViewGroup group) {
			// Reuses the recycled row when the ListView passes one, and inflates a new one only
			// when none is given.
			if (view == null){
				view = LayoutInflater.from(context).inflate(R.layout.component_action_button, group, false);
			}
			
			ActionButton actionButton = getItem(pos);
			
			((TextView)view.findViewById(R.id.text)).setText(actionButton.getName());
			
			ImageView image = ((ImageView) view.findViewById(R.id.icon));
			image.setImageResource(actionButton.getIcon());
			
			view.findViewById(R.id.background).setBackgroundColor(actionButton.getBackgroundColor());
			view.findViewById(R.id.border).setBackgroundColor(actionButton.getBorderColor());
			
			// The progress bar is shown or hidden on every bind, because a reused row may still
			// carry the visibility from another button.
			if(actionButton.showProgress())
				view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			else
				view.findViewById(R.id.progressBar).setVisibility(View.GONE);
			
			return view;
			
		}
		 
	}
}
