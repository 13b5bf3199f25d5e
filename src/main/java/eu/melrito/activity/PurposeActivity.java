/*
 * Lets the user pick a purpose for the unit passed in the launch extras. An AsyncTask posts the
 * group id and unit id to the purpose list endpoint, parses the JSON reply into string arrays and
 * hands them to the activity, which shows them in an expandable list. Tapping a child returns its
 * text with result code 47821 and finishes. The task is detached in onPause and on configuration
 * change and reattached later; a result that arrives while detached is kept and delivered on
 * reattach.
 */
package eu.melrito.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import cz.solledor.nil.BaseFragmentActivity;
import cz.solledor.nil.util.Configuration;

import eu.melrito.dialog.ProgressDialog;
import eu.melrito.model.unit.Unit;
import eu.melrito.util.RequestData;
import eu.melrito.widget.PurposeAdapter;
import eu.shared.Util.ScreenUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

public class PurposeActivity extends BaseFragmentActivity implements ExpandableListView.OnChildClickListener {

    /**
     * Non-null while a download is running or its result is still undelivered; onTaskCompleted
     * sets it back to null.
     */
    public PurposeListDownloader task;
    public Unit unit;
    /**
     * Replaced as a whole by the task result or by the retained list, never appended to.
     */
    public ArrayList<String[]> purposeList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.dialog_title_purpose);
        setContentView(R.layout.activity_purpose);

        ScreenUtil.setKeepScreenOn(this, Configuration.getBoolean(this, "pref_keep_screen_on", false));

        load();
    }

    public final void load() {
        // A non-null map means the activity was recreated after a configuration change, so state
        // is restored instead of downloading again.
        @SuppressWarnings("unchecked") Map<String, Object> retain = (Map<String, Object>) getLastCustomNonConfigurationInstance();

        if (retain == null) {
            Bundle b = getIntent().getExtras();

            // This assumes the launch intent carries extras; the unit is needed later for the d
            // request parameter.
            unit = b.getParcelable("unit");
            task = new PurposeListDownloader(this);

            task.execute();
        } else {
            unit = (Unit) retain.get("retain.unit");
            purposeList = (ArrayList<String[]>) retain.get("retain.purpose_list");
            task = (PurposeListDownloader) retain.get("retain.task");

            // A retained task has either not finished or finished without delivering. setActivity
            // reattaches it and delivers at once if completed, which also sets the adapter. With
            // no task the download already ended, so the retained list is shown directly.
            if (task != null) {
                task.setActivity(this);
            } else {
                setAdapter();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reattaches the task detached in onPause; a result that came meanwhile is delivered now.
        if (task != null)
            task.setActivity(this);
    }

    @Override
    public void onPause() {
        // Detaching stops the task from calling a paused activity; a completion in the meantime
        // waits until onResume reattaches it.
        if (task != null)
            task.setActivity(null);

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Detaching before cancelling means no result reaches this activity even if the download
        // already completed.
        if (task != null) {
            task.setActivity(null);
            task.cancel(true);
        }

        super.onBackPressed();
    }

    // report task result
    public final void onTaskCompleted(ArrayList<String[]> retList) {
        // Clearing task tells onResume, onPause and onRetainCustomNonConfigurationInstance that
        // nothing is pending.
        task = null;
        purposeList = retList;
        setAdapter();
        // The same tag the progress dialog was shown with in onPreExecute.
        myDismissDialog(PROGRESS_DIALOG);
    }

    public final void setAdapter() {
        PurposeAdapter adapter = new PurposeAdapter(this, purposeList);
        ExpandableListView elv = (ExpandableListView) findViewById(R.id.expandableListView);
        elv.setAdapter(adapter);
        elv.setOnChildClickListener(this);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Detached so that the outgoing instance is never called; the new instance reattaches in
        // load.
        if (task != null)
            task.setActivity(null);

        HashMap<String, Object> retain = new HashMap<>();
        retain.put("retain.unit", unit);
        retain.put("retain.task", task);
        retain.put("retain.purpose_list", purposeList);

        return retain;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The child view is assumed to be a TextView, and its text becomes the PURPOSE extra for
        // the caller.
        String purpose = (String) ((TextView) v).getText();

        Intent i = new Intent();
        i.putExtra("PURPOSE", purpose);
        setResult(47821, i);
        finish();

        return false;
    }

    public class PurposeListDownloader extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set in onPostExecute so that setActivity can deliver a result that finished while no
         * activity was attached.
         */
        public boolean completed = false;
        /**
         * The task's own list, separate from the activity field of the same name; it is handed
         * over whole on delivery.
         */
        public ArrayList<String[]> purposeList = new ArrayList<>();
        public PurposeActivity activity;

        public PurposeListDownloader(PurposeActivity activity) {
            this.activity = activity;
        }

        public final void setActivity(PurposeActivity activity) {
            this.activity = activity;
            if (completed)
                notifyActivityTaskCompleted();
        }

        public final void notifyActivityTaskCompleted() {
            if (null != activity) {
                activity.onTaskCompleted(purposeList);
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            // The request sends c as the stored group id, defaulting to "0", and d as the unit id.
            // JSON and IO errors are only logged, so a failed download still returns true and
            // delivers whatever was parsed, possibly nothing.
            final String URL = RequestData.prepareUrl("/cnt/mobile/purposeList", "https://");
            final List<NameValuePair> nvp = new ArrayList<>();

            nvp.add(new BasicNameValuePair("c", Configuration.getString(PurposeActivity.this, "set.groupId", "0")));
            nvp.add(new BasicNameValuePair("d", unit.getId().toString()));

            try {
                Response resp = RequestData.getInstance().post(URL, nvp);
                JSONArray j = new JSONArray(resp.body().string());

                parsePurposeList(j);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        public void onPreExecute() {
            ProgressDialog.newInstance(PurposeActivity.this)
                    .show(getSupportFragmentManager(), String.valueOf(PROGRESS_DIALOG));
        }

        @Override
        public void onPostExecute(Boolean result) {
            // completed is set before notifying, so a task that has no activity now can still
            // deliver later through setActivity.
            completed = true;
            notifyActivityTaskCompleted();
        }

        public final void parsePurposeList(JSONArray j) throws JSONException {
            // Purpose
            if( j.length() > 0) {
                JSONArray jPurposesRiderAll = j.getJSONArray(0);
                ArrayList<String> alPurposesRiderAll = new ArrayList<>();

                for (int i = 0; i < jPurposesRiderAll.length(); i++) {
                    String purpose = jPurposesRiderAll.getString(i);
                    alPurposesRiderAll.add(purpose);
                }

                // An empty inner array still adds a zero-length entry, so each parsed part keeps
                // its position in the list.
                if (alPurposesRiderAll.size() > 0) {
                    purposeList.add(alPurposesRiderAll.toArray(new String[alPurposesRiderAll.size()]));
                } else {
                    purposeList.add(new String[0]);
                }

                JSONArray jPurposesRider = j.getJSONArray(1);
                ArrayList<String> alPurposesRider = new ArrayList<>();

                for (int i = 0; i < jPurposesRider.length(); i++) {
                    String purpose = jPurposesRider.getString(i);
                    alPurposesRider.add(purpose);
                }

                if (alPurposesRider.size() > 0) {
                    purposeList.add(alPurposesRider.toArray(new String[alPurposesRider.size()]));
                } else {
                    purposeList.add(new String[0]);
                }
            }
        }
    }
}
