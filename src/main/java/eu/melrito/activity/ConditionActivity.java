package eu.melrito.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import cz.solledor.nil.BaseFragmentActivity;

import eu.melrito.dialog.ProgressDialog;
import eu.melrito.service.MyFirebaseMessagingService;
import eu.melrito.util.AppState;
import eu.melrito.util.RequestData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

/**
 * Shows the conditions text in a WebView. Agreeing posts to the server, clears cookies and opens
 * HomeActivity; a failed post shows the retry dialog instead. Disagreeing finishes with
 * RESULT_CANCELED.
 */
public class ConditionActivity extends BaseFragmentActivity {
	public ConditionTask task;
	public boolean shownDialog = false;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_condition);
		setTitle(R.string.activity_condition);
		
		WebView web = (WebView) findViewById(R.id.webView1);

		// Restore saved data
		HashMap<String, Object> data = (HashMap<String, Object>) getLastCustomNonConfigurationInstance();

		if (data != null) {
			// The unboxing cast relies on onRetainCustomNonConfigurationInstance always storing
			// this key.
			shownDialog = (Boolean) data.get("home.retain.shown_dialog");
			
			task = (ConditionTask) data.get("home.retain.task");
			if (task != null) {
				// Reattaches a task kept across a configuration change. If it finished meanwhile,
				// setActivity delivers the completion now.
				task.setActivity(this);
			}
			
			if (savedInstanceState != null) {
				// WebView state is restored only on a retained recreation. Otherwise the page is
				// rebuilt from the "condition" extra.
				web.restoreState(savedInstanceState);
			}
		} else {
            // The extra is inserted into the body unescaped as HTML, and getExtras() must be
            // non-null here.
            String text = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body>"
                    + getIntent().getExtras().getString("condition") + "</body></html>";
            // Handed over as it is: loadData would read the page as URL-encoded text, where a
            // number or percent sign cuts or garbles it.
            web.loadDataWithBaseURL(null, text, "text/html; charset=utf-8", "UTF-8", null);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		WebView web = (WebView) findViewById(R.id.webView1);
		web.saveState(outState);
		super.onSaveInstanceState(outState);
	}

	public void onAgree(View view) {
		task = new ConditionTask(this);
		task.execute();
	}
	
	public void onDisagree(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	public class ConditionTask extends AsyncTask<Void, Void, Boolean> {
		public ConditionActivity activity;
		public boolean completed;
		public boolean agreed;

		public ConditionTask(ConditionActivity act) {
			activity = act;
		}
		
		@Override
		public void onPreExecute() {
			// Show at most one progress dialog. If one is already shown,
			// do nothing.
			if (!activity.shownDialog) {
				ProgressDialog dialog = ProgressDialog.newInstance(ConditionActivity.this);
				dialog.show(getSupportFragmentManager(), Integer.toString(PROGRESS_DIALOG));
				activity.shownDialog = true;
			}
		}

		@Override
		public Boolean doInBackground(Void... params) {
			String url = RequestData.prepareUrl("/cnt/mobile/agreeConditions", "https://");
			
			List<NameValuePair> post = new ArrayList<NameValuePair>();
			post.add(new BasicNameValuePair("y", Integer.toString(1)));
			post.add(new BasicNameValuePair("z", Integer.toString(11)));
			String firebaseId = MyFirebaseMessagingService.getActualRegistrationToken(ConditionActivity.this);
			post.add(new BasicNameValuePair("t", firebaseId));
			post.add(new BasicNameValuePair("a_f", Integer.toString(42)));
			// The result tells whether the server took the agreement; a failed post is printed.
			try {
				return RequestData.getInstance().post(url, post).isSuccessful();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		public void onPostExecute(Boolean result) {
			completed = true;
			agreed = result;
			notifyActivityTaskCompleted();
		}

		/**
		 * The activity is null between retain and reattach, so the call is skipped and setActivity
		 * repeats it later.
		 */
		public final void notifyActivityTaskCompleted() {
			if (activity != null) {
				activity.onTaskCompleted(agreed);
			}
		}

		public final void setActivity(ConditionActivity act) {
			activity = act;
			// Delivers a completion that happened while no activity was attached.
			if (completed) {
				notifyActivityTaskCompleted();
			}
		}
	}

	public final void onTaskCompleted(boolean agreed) {
		// Close the progress dialog first.
		if (shownDialog) {
			task = null;
			shownDialog = false;
			// Uses the same tag the dialog was shown with in onPreExecute.
			myDismissDialog(PROGRESS_DIALOG);
		}

		// Not recorded on the server: the screen stays, and "try again" agrees once more.
		if (!agreed) {
			showTryAgainDialog(1);
			return;
		}

		// Clear all cookies.
		RequestData.clearCookies();

		Intent intent = new Intent(ConditionActivity.this, HomeActivity.class);
		// If HomeActivity is already in the back stack, activities above it, including this one,
		// are finished.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		AppState.startActivity(ConditionActivity.this, intent);
	}

	@Override
	public void onTryAgain(int requestId) {
		onAgree(null);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Nullify the activity instance in task so that it does not hold
		// the original reference.
		if (task != null) {
			// A completion arriving while detached is kept in the completed flag for the next
			// setActivity.
			task.setActivity(null);
		}

		// Some of the items in the map can be null.
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("home.retain.task", task);
		data.put("home.retain.shown_dialog", shownDialog);

		return data;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
