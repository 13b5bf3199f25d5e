/*
 * Runs the login screen: the user picks a server from BuildConfig.SERVERS and signs in with typed
 * credentials or a demo account. The login itself runs in a LoginTask on the thread pool. The task
 * shows a progress dialog with request 20, calls LogIn in the background, then dismisses open
 * dialogs and passes the status array through onTaskCompleted to completeAction, which opens the
 * next activity or shows an InfoDialog. Dialog buttons come back through dialogOnBtnClickListener,
 * keyed by request code. Non-demo credentials are saved to the default shared preferences after
 * statuses 1, 5 or 8, and onCreateView signs in again with the saved values when the logged flag
 * is stored.
 */
package eu.melrito.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import cz.solledor.nil.BaseFragment;

import eu.melrito.BuildConfig;
import eu.melrito.activity.ConditionActivity;
import eu.melrito.activity.HomeActivity;
import eu.melrito.activity.PreferencesAuthActivity;
import eu.melrito.dialog.InfoDialog;
import eu.melrito.dialog.ProgressStatusDialog;
import eu.melrito.util.AppState;
import eu.melrito.util.Configuration;
import eu.melrito.util.LogIn;

import java.util.ArrayList;

import seven.solution.R;

public class AuthFragment extends BaseFragment {
	/**
	 * Created in the background step of LoginTask, and read by completeAction to pass the
	 * condition text for status 8.
	 */
	public LogIn login = null;	
	/**
	 * True while the progress dialog from onPreExecute is up, so a second sign-in does not open
	 * another one.
	 */
	public boolean shownDialog = false;
	public TextView userNick, userPass;
	public Spinner serverSpinner;
	/**
	 * Server addresses kept in the same order as the labels in the spinner, so the selected
	 * position maps straight to an address.
	 */
	public final ArrayList<String> servers = new ArrayList<>();
	public LoginTask task;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view =  inflater.inflate(R.layout.fragment_auth, container,false);		
		((TextView)view.findViewById(R.id.version)).setText("v22.03.28");
		
		userNick = (TextView) view.findViewById(R.id.user);
		userPass = (TextView) view.findViewById(R.id.pass);
		serverSpinner = (Spinner)view.findViewById(R.id.serverSpinner);
		String saddr = AppState.getServerAddress();
		
		ArrayList<String> list = new ArrayList<String>();
		int i = 0;
		int defItem = 0;

		for(String token : BuildConfig.SERVERS) {
			// Each token is "label;address": the label goes to the spinner and the address to
			// servers. With "Main;host1" and "Test;host2" and a stored address "HOST2", the
			// spinner starts on position 1; if nothing matches, it starts on 0.
			String serv[] = token.split(";");
			servers.add(serv[1]);
			if(serv[1].equalsIgnoreCase(saddr))
				defItem = i;

			list.add(serv[0]);
			i++;
		}


		ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, list);

		// simple_spinner_dropdown_item is a built-in layout
		aAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		serverSpinner.setAdapter(aAdapter);
		serverSpinner.setSelection(defItem);
		
		// The server choice is shown only when more than one server is configured; otherwise the
		// hidden spinner stays on its single entry.
		if(BuildConfig.SERVERS.length > 1) {
			view.findViewById(R.id.labelserver).setVisibility(View.VISIBLE);
			serverSpinner.setVisibility(View.VISIBLE);
		} else {
			serverSpinner.setVisibility(View.GONE);
			view.findViewById(R.id.labelserver).setVisibility(View.GONE);
		}

		View btnLoginDemo = view.findViewById(R.id.demo);
		// The demo button is shown only when a demo nick is configured, meaning the value is not
		// "none".
		if(!Configuration.getDemoNick(getActivity()).equals("none")) {
			btnLoginDemo.setVisibility(View.VISIBLE);

			btnLoginDemo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cz.solledor.nil.util.Configuration.set(v.getContext(), "login.is_demo", Boolean.TRUE);
					// The demo login keeps the chosen server only when it is this specific
					// address, and otherwise uses the first configured server.
					if(getServer().equals("mobile.altserver.example")) {
						AppState.setServerAddresse(getServer());//ulozim vybranou sluzbu
					} else
						AppState.setServerAddresse(servers.get(0));

					// With the flag cleared, the auto sign-in at the end of onCreateView does not
					// run again unless a later save sets it.
					cz.solledor.nil.util.Configuration.set(v.getContext(), "login.userislogged", Boolean.FALSE);
					signIn(Configuration.getDemoNick(getActivity()), Configuration.getDemoPass(getActivity()));
				}
			});			
		} else {
			btnLoginDemo.setVisibility(View.GONE);
		}

		view.findViewById(R.id.btnlogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Marks the login as non-demo so that saveAllPreferences will store these
				// credentials after a successful status.
				cz.solledor.nil.util.Configuration.set(getActivity(), "login.is_demo", Boolean.FALSE);
				AppState.setServerAddresse(getServer());//ulozim vybranou sluzbu
				signIn(getUsername(), getPassword());
			}
		});
		
		String mUsername = cz.solledor.nil.util.Configuration.getString(getActivity(), "login.usernick", "");
		userNick.setText(mUsername);		
		// When a previous login left the flag set, this signs in right away with the stored nick
		// and password, with no tap needed.
		if (cz.solledor.nil.util.Configuration.getBoolean(getActivity(), "login.userislogged",
				false)) {
			String mPass = cz.solledor.nil.util.Configuration.getString(getActivity(), "login.userpass", "");
			signIn(mUsername, mPass);			
		}
		return view;
	}
	
	/**
	 * Does nothing for demo logins. Otherwise it stores the logged flag, nick and password as
	 * typed in the fields, and writes them with apply().
	 */
	public final void saveAllPreferences(Context context){
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();		
		if (!cz.solledor.nil.util.Configuration.getBoolean(getActivity(), "login.is_demo", false)) {
			prefs.putBoolean("login.userislogged", true);			
			prefs.putString("login.usernick", getUsername());
			prefs.putString("login.userpass", getPassword());			
		}		
		prefs.apply();
	}
	
	
	/**
	 * result[0] chooses the outcome and result[1] is an extra code. Statuses 1, 8 and 5 save
	 * credentials first, if not already marked as logged in. Status 1 opens HomeActivity, 8 opens
	 * ConditionActivity, and every other status shows an InfoDialog whose request code sets what
	 * its button does.
	 */
	public final void completeAction(int[] result) {
		FragmentActivity activity = getActivity();
		Intent intent = null;
		switch (result[0]) {
			case 1:
				if (!cz.solledor.nil.util.Configuration.getBoolean(activity, "login.userislogged",  false)) {
					saveAllPreferences(activity);					
				}
				intent = new Intent(activity, HomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				AppState.startActivity(this, intent);
				break;

			case 8:
				if(!cz.solledor.nil.util.Configuration.getBoolean(activity, "login.userislogged", false)) {
					saveAllPreferences(activity);
				}

				intent = new Intent(activity, ConditionActivity.class);
				intent.putExtra("condition", login.getCondition());
				AppState.startActivity(this, intent);
				break;

			case 5:
				if(!cz.solledor.nil.util.Configuration.getBoolean(activity, "login.userislogged", false)) {
					saveAllPreferences(activity);
				}

				InfoDialog.newInstance(3,
						getString(R.string.new_version_available), this).show(
						getFragmentManager(),
						String.valueOf(3));
				break;

			case 6:
				InfoDialog.newInstance( 4,
						getString(R.string.new_version_protocol), this).show(
						getFragmentManager(),
						String.valueOf(4));
				break;
			case 10:
				InfoDialog.newInstance( 46,
						getString(R.string.status_maintenance_title), getString(R.string.status_maintenance_text), this).show(
						getFragmentManager(),
						String.valueOf(46));
				break;
			case 9:
				InfoDialog.newInstance(47,
						getString(R.string.status_dodger_title), getString(R.string.status_dodger_text), this).show(
						getFragmentManager(),
						String.valueOf(47));
				break;
			case 2:
				InfoDialog.newInstance( 5,
						getString(R.string.status_sign_in_title),  getString(R.string.status_sign_in_text), this).show(
						getFragmentManager(),
						String.valueOf(5));
				break;
			case 3:
				// For server and connection errors the extra code is added to the title: {3, 500}
				// gives the title, a space and 500, while {3, 0} gives the title and a trailing
				// space.
				InfoDialog.newInstance(6,
						getString(R.string.status_server_error_title) + " " + (result[1] != 0 ? result[1] : ""), getString(R.string.status_server_error_text), this).show(
						getFragmentManager(),
						String.valueOf(6));
				break;
			default:
				InfoDialog.newInstance(
						7,
						getString(R.string.status_connection_error_title) + " " + (result[1] != 0 ? result[1] : ""), getString(R.string.status_connection_error_text), this).show(
						getFragmentManager(),
						String.valueOf(7));
				break;
		}

	}
	
	/**
	 * Covers the request codes of the progress dialog and of the InfoDialogs that
	 * dialogOnBtnClickListener handles; dialogs 46 and 47 are not in this list.
	 */
	public final void dismissAllPosibleDialogs() {
		myDismissDialog(3);
		myDismissDialog(4);
		myDismissDialog(5);
		myDismissDialog(6);
		myDismissDialog(7);
		myDismissDialog(20);
	}
	
	/**
	 * Each call starts a new task on the thread pool and stores it in task, so only the latest
	 * task is held there.
	 */
	public final void signIn(String uname, String upass) {
		task = new LoginTask(this, uname, upass);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * The task reference is cleared only when a progress dialog was shown, and the flag is reset
	 * so the next sign-in shows its dialog again.
	 */
	public final void onTaskCompleted(int[] result) {
		if (shownDialog) {
			task = null;
		}
		shownDialog = false;
		completeAction(result);
	}
	
	/**
	 * Request 3 (new version) goes on to HomeActivity, and request 4 (protocol version) closes the
	 * activity. Requests 5, 6, 7 and 20 only close the dialog; others, such as 46 and 47, fall to
	 * the default branch and are left as they are.
	 */
	@Override
	public void dialogOnBtnClickListener(int requestCode,DialogFragment dialog, int resultCode) {
		switch (requestCode) {
		case 3:
			dialog.dismiss();
			Intent i = new Intent(getActivity(), HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			AppState.startActivity(getActivity(), i);
			break;
		case 4:
			dialog.dismiss();
			getActivity().finish();
			break;
		case 5:
		case 6:
		case 7:
		case 20:
			dialog.dismiss();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.auth, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.setting:
			Intent i = new Intent(getActivity(), PreferencesAuthActivity.class);
			
			AppState.startActivity(this,i);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public final String getUsername() {
		return userNick.getText().toString();
	}
	
	public final String getPassword() {
		return userPass.getText().toString();
	}

	public final String getServer() {
		// Maps the spinner position to the address in servers, which relies on both lists having
		// the same order.
		return servers.get(serverSpinner.getSelectedItemPosition());
	}

	/**
	 * Carries the credentials to the background thread and holds the status array that LogIn
	 * returns, which onPostExecute passes on.
	 */
	public class LoginTask extends AsyncTask<Void, Void, Boolean> {
		
		public final String username;
		public final String password;			
		public int[] status;
		
		public final AuthFragment fragment;
		
		public LoginTask(AuthFragment fr, String username, String password) {
			fragment = fr;
			this.username = username;
			this.password = password;
		}
		
		@Override
		public void onPreExecute() {
			// Runs on the main thread before the background work, so the progress dialog is up
			// before LogIn is called.
			if(!fragment.shownDialog) {				
				ProgressStatusDialog.newInstance(20,
						getString(R.string.progress_logging_label), getString(R.string.progress), null).show(
						getFragmentManager(),
						String.valueOf(20));
				fragment.shownDialog = true;
			}
		}


		@Override
		public Boolean doInBackground(Void... params) {
			// Skipped when the fragment is detached, leaving status null. The Boolean result is
			// always true and is not used later.
			if(getActivity() != null) {
				fragment.login = LogIn.create(getActivity());
				if(login != null) {
 
					status = fragment.login.login(username, password);
 
				}
			}
			return true;
		}
		

		@Override
		public void onPostExecute(final Boolean result) {			
			notifyActivityTaskCompleted();
		}

		public final void notifyActivityTaskCompleted() {
			// Results are handled only while the fragment is still attached, since dismissing
			// dialogs and starting activities need its activity.
			if(getActivity() != null) {
				dismissAllPosibleDialogs();
				fragment.onTaskCompleted(status);
			}
         	
		}
	}
}
