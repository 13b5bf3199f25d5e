/*
 * Shows the notification list to a logged-in user. onCreate builds the screen first, then sends a
 * user without the login flag to the auth screen and finishes. onResume highlights drawer item 5
 * and hides items 1 to 4. New intents are passed to an alert fragment found by its class-name tag,
 * and back navigation opens home when this activity is the root of its task.
 */
package eu.melrito.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cz.solledor.nil.BaseFragmentActivity;
import cz.solledor.nil.util.Configuration;

import eu.melrito.fragments.NotificationAlertFragment;
import eu.melrito.util.AppState;

import seven.solution.R;

/**
 * Display list of notifications
 * 
 *
 */
public class NotificationActivity extends BaseFragmentActivity {

	/*
	 * life cycle 
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.notification);
		setContentView(R.layout.activity_notification);

		setShowUnitTitle(false);
		
		// redirect to login screen
		if(!Configuration.getBoolean(this, "login.userislogged", false)) {
			Intent i = new Intent(this, AuthActivity.class);
			// open authentication activity and clear all previous
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			AppState.startActivity(this, i);
			// The layout is already set when finish is called here. The auth activity is started
			// with NO_HISTORY, so it is not kept in the back stack once it is left.
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		setNavigationDrawerItemActive(5);
		
		setNavigationDrawerItemVisible(1, false);
		setNavigationDrawerItemVisible(2, false);
		setNavigationDrawerItemVisible(3, false);
		setNavigationDrawerItemVisible(4, false);
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		FragmentManager fm = getSupportFragmentManager();
		// The fragment is looked up by its class name as the tag; if none is attached, the new
		// intent gets no extra handling.
		Fragment alertFragment = fm.findFragmentByTag(NotificationAlertFragment.class.getName());
		if(alertFragment != null)
			((NotificationAlertFragment) alertFragment).onActivityNewIntent();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// As task root this activity has nothing beneath it, so home is started; otherwise backing
		// out would leave the app.
		if (isTaskRoot()) {
			Intent i = new Intent(this, HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			AppState.startActivity(this, i);
		}
		finish();
		// The custom animation pair replaces the default transition for this finish.
		overridePendingTransition(R.anim.animation_enter_out, R.anim.animation_leave_out);
	}
	
}
