/*
 * Shows the user's units, grouped by branch, in an expandable list and turns taps on a unit into
 * actions such as trips, the real-time map, the odometer, navigation and route plans. downloadData
 * fetches the full unit list as request type 2, ParseUnitList builds branches, units and formats
 * off the main thread and installs a fresh UnitItemAdapter, and later refresh fetches only status
 * as request type 10, which RefreshUnitList merges into the existing Unit objects. A Handler timer
 * runs refresh about once a minute between onResume and onPause; the timer, the reload button and
 * the response handlers share lastRefreshTime and refreshInProgress. Choices from the unit menu
 * arrive through dialogOnBtnClickListener with dialog id 24, and most of them set AppState's
 * actual unit before starting an activity. The group id, selected unit, expand flag and refresh
 * time survive recreation through onSaveInstanceState, and the expanded groups survive a detach
 * through onDetach.
 */
package eu.melrito.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import cz.solledor.nil.BaseFragment;
import cz.solledor.nil.BaseFragmentActivity;
import cz.solledor.nil.dialog.TryAgainDialog;
import cz.solledor.nil.util.Configuration;
import cz.solledor.nil.widget.CheckBox;

import eu.melrito.activity.ActionButtonActivity;
import eu.melrito.activity.CalendarActivity;
import eu.melrito.activity.ContractsActivity;
import eu.melrito.activity.FileActivity;
import eu.melrito.activity.GroupListActivity;
import eu.melrito.activity.MapRealtimeActivity;
import eu.melrito.activity.NotificationActivity;
import eu.melrito.activity.OdometerActivity;
import eu.melrito.activity.RouteListActivity;
import eu.melrito.activity.ServiceActivity;
import eu.melrito.activity.SmsActivity;
import eu.melrito.activity.TripActivity;
import eu.melrito.activity.TripRequestActivity;
import eu.melrito.activity.UnitSettingsActivity;
import eu.melrito.activity.VideoActivity;
import eu.melrito.dialog.ConfirmDialog;
import eu.melrito.dialog.DatePickerDialog;
import eu.melrito.dialog.GroupDialog;
import eu.melrito.dialog.InfoDialog;
import eu.melrito.dialog.MenuDialog;
import eu.melrito.dialog.ProgressDialog;
import eu.melrito.dialog.SensorDataDialog;
import eu.melrito.manager.JourneyTypeManager;
import eu.melrito.model.Branch;
import eu.melrito.model.Group;
import eu.melrito.model.JourneyType;
import eu.melrito.model.unit.Info;
import eu.melrito.model.unit.MeasuringUnit;
import eu.melrito.model.unit.Option;
import eu.melrito.model.unit.SensorData;
import eu.melrito.model.unit.Setting;
import eu.melrito.model.unit.Unit;
import eu.melrito.util.AppState;
import eu.melrito.util.AppUtil;
import eu.melrito.util.RequestData;
import eu.melrito.util.WearUtil;
import eu.melrito.widget.UnitItemAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;
import libs.org.json.JSONObject;

import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

public class HomeFragment extends BaseFragment implements ExpandableListView.OnChildClickListener, UnitItemAdapter.UnitAdapterListener
{
    /**
     * Static, so every instance shares it and it outlives a single fragment. It records which
     * group unitList was loaded for, and onResume compares it with the configured "set.groupId" to
     * choose between reusing the list and downloading again. It starts at -1, which is also the
     * default when a saved bundle lacks it.
     */
    public static int           lastGroupId = -1;
    public        TextView      changeGroup;
    public        EditText      searchBox;
    public        MenuItem      realtimeMenuItem;

    /**
     * Replaced as a whole by ParseUnitList and cleared to force the next full download.
     * Copy-on-write lets RefreshUnitList iterate it on a background thread while the UI thread
     * iterates its own snapshot.
     */
    public CopyOnWriteArrayList<Unit>   unitList   = new CopyOnWriteArrayList<>();
    /**
     * Each branch's id is its position in the server's branch array, and loadUnitList uses that id
     * as the index into the per-branch unit arrays.
     */
    public CopyOnWriteArrayList<Branch> branchList = new CopyOnWriteArrayList<>();

    /**
     * The unit whose menu was opened last. Dialog 24's callbacks and showOdometerForm act on it,
     * and it is saved in the state bundle so they still have a unit after recreation.
     */
    public Unit         selectedUnit;
    public int          userRole;
    public UnitItemAdapter unitAdapter;

    public ExpandableListView expListView        = null;
    /**
     * Expanded flag for each group index, captured in onDetach and replayed by onResume only when
     * the cached list is reused. downloadData clears it because a new list may order its groups
     * differently.
     */
    public ArrayList<Boolean> listViewState      = new ArrayList<>();
    /**
     * ParseUnitList expands every group while this is true and then sets it to true again.
     */
    public boolean            expandAll          = true;

    /**
     * True only between onResume and onPause; refresh returns early otherwise, so neither the
     * timer nor the reload button sends requests while the fragment is paused.
     */
    public boolean canRefresh;
    /**
     * Set by refresh and cleared when the status response has been merged
     * (RefreshUnitList.onPostExecute) or has failed (onFail for type 10), so at most one status
     * request is in flight.
     */
    public boolean refreshInProgress = false;
    public Handler timerHandler;
    public Runnable timerRunnable;
    /**
     * Milliseconds of the last list or status request. While it is 0, refreshDelay schedules
     * nothing.
     */
    public long lastRefreshTime = 0;

    /**
     * Both flags are set in onCreateView from package checks and handed to every Option built in
     * parseUnit and to each getMenuList call.
     */
    public boolean isNavAppInstalled = false;
    public boolean hasAndroidWear = false;
    @Nullable
    public HomeFragmentListener listener;

    /**
     * Lets the host activity handle a quick real-time tap; it receives the adapter as well as the
     * unit and the anchor view.
     */
    public interface HomeFragmentListener
    {
         void onQuickRealtimeClick(View anchor, Unit unit, UnitItemAdapter adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu runs and supplies realtimeMenuItem, which
        // setRealtimeMenuItemVisibility later writes to.
        setHasOptionsMenu(true);
        loadSavedData(savedInstanceState);
    }

    /**
     * Does nothing on first creation. On recreation it first dismisses any restored unit menu (tag
     * 24) and the try-again dialog of the list request, then restores the four values that
     * onSaveInstanceState writes.
     */
    public final void loadSavedData(Bundle savedInstanceState)
    {
        if (savedInstanceState != null) {

            myDismissDialog(24);
            myDismissDialog(TryAgainDialog.getTag(2));

            HomeFragment.lastGroupId = savedInstanceState.getInt("group_id", -1);
            selectedUnit = savedInstanceState.getParcelable("selectedUnit");
            expandAll = savedInstanceState.getBoolean("expandAll");
            lastRefreshTime = savedInstanceState.getLong("lastRefreshTime");

        }
    }

    /**
     * Mirrors loadSavedData key for key, so a key renamed in one place must be renamed in the
     * other.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        outState.putInt("group_id", lastGroupId);
        outState.putParcelable("selectedUnit", selectedUnit);
        outState.putBoolean("expandAll", expandAll);
        outState.putLong("lastRefreshTime", lastRefreshTime);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        final View view = inflater.inflate(R.layout.fragment_home, container, false);

        expListView = view.findViewById(R.id.lvExp);

        // The adapter is created only once per fragment instance and reattached to every new list
        // view, so the loaded units and the active filter survive view recreation.
        if (unitAdapter == null) {
            unitAdapter = new UnitItemAdapter(this, branchList, unitList);
        }
        expListView.setAdapter(unitAdapter);

        changeGroup = view.findViewById(R.id.home_group_title);
        searchBox = view.findViewById(R.id.searchbox);

        // Every keystroke re-filters the adapter through filterTextWatcher.
        searchBox.addTextChangedListener(filterTextWatcher);
        searchBox.setFocusable(true);
        searchBox.setFocusableInTouchMode(true);

        // A manual refresh also shows the progress dialog. It is ignored while another status
        // request runs or while the fragment is paused.
        view.findViewById(R.id.btnreload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh(true);
            }
        });

        isNavAppInstalled = AppUtil.isAppInstalled("com.google.android.apps.maps", getActivity());
        hasAndroidWear = AppUtil.isAppInstalled("com.google.android.wearable.app", getActivity());

        // Read once here and passed to each Option that parseUnit builds; downloadData and refresh
        // read the role again for themselves.
        userRole = Configuration.getInt(getActivity(), "user.role", 10);

        return view;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // A host that does not implement the interface only logs the stack trace, and listener
        // stays null.
        try {
            listener = (HomeFragmentListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Set before anything below can call refresh, because refresh returns immediately while
        // this is false.
        canRefresh = true;
        String groupId = Configuration.getString(getActivity(), "set.groupId", "0");

        if (unitAdapter == null) {
            unitAdapter = new UnitItemAdapter(this, branchList, unitList);
        }

        setGroupSelectorVisibility();

            // A one-shot flag set elsewhere: clearing unitList here forces the downloadData branch
            // below, and the flag is reset so this happens only once.
            if (Configuration.getBoolean(getActivity(), "unit_list_need_refresh", false)) {
                Configuration.set(getActivity(), "unit_list_need_refresh", false);
                unitList.clear();
            }

            // Reuse path, taken only when the cached units belong to the configured group.
            // Example: lastGroupId 5, "set.groupId" "5" and units loaded reuses them; changing the
            // setting to "7" downloads again.
            if (unitList.size() > 0 && lastGroupId == Integer.parseInt(groupId) ) {

            // Replays, by group index, the expanded state that onDetach captured for the old view.
            expListView.setAdapter(unitAdapter);
                if (!listViewState.isEmpty()) {
                    int si = listViewState.size();
                    for (int i = 0; i < si; i++) {
                        if (listViewState.get(i)) {
                            expListView.expandGroup(i);
                        }
                    }
                }


            // Re-applies the current search text to the reattached adapter and makes this fragment
            // its listener again.
            unitAdapter.getFilter().filter(searchBox.getText().toString());
            unitAdapter.setListener(this);

            // Example: resuming 90 s after the last request gives 90000 ≥ 60000, so a status
            // refresh runs at once; after 30 s the timer below covers it.
            if (Calendar.getInstance().getTimeInMillis() - lastRefreshTime >= 60000) {
                refresh(false);
            }

            // On this path the list is already present, so a pending external action can run now;
            // on the download path ParseUnitList runs it after parsing.
            handleExternalActionIfAny();

        } else {
            downloadData();
        }

        // onPause nulls timerHandler, so each resume arms a new timer exactly once.
        if (timerHandler == null) {
            refreshDelay();
        }

        initNavigationDrawer();
    }

    /**
     * Creates a new Handler and runnable and schedules refresh for the moment one minute has
     * passed since lastRefreshTime. Example: a last request 20 s ago gives diff 20000, so refresh
     * is posted in 40000 ms; one 75 s ago refreshes immediately. RefreshUnitList calls this after
     * every merged status response, and that is what repeats the one-minute cycle.
     */
    public final void refreshDelay() {
        timerHandler = new Handler();
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                refresh(false);
            }
        };

        if (lastRefreshTime != 0) {
            long diff = Calendar.getInstance().getTimeInMillis() - lastRefreshTime;

            if (diff > 60000) {
                refresh(false);
            } else {
                timerHandler.postDelayed(timerRunnable, 60000 - diff);
            }
        }
    }

    @Override
    public void onPause()
    {
        // Clearing canRefresh makes a runnable that is already running return early, and removing
        // callbacks drops the pending one; refresh then waits for the next onResume.
        canRefresh = false;
        if (timerHandler != null && timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }
        timerHandler = null;

        super.onPause();
    }


    public final void downloadData()
    {
        // Saved expanded states are discarded because the new list may have different groups.
        listViewState.clear();

        String groupId = Configuration.getString(getActivity(), "set.groupId", "0");

        // Skips the request when units for the same group are already loaded; reload clears
        // unitList first so that it always passes.
        if(unitList.size() == 0 || HomeFragment.lastGroupId != Integer.parseInt(groupId)){

            HomeFragment.lastGroupId = Integer.parseInt(groupId);
            // the list counts as the last refresh, so refreshDelay arms the minute timer
            lastRefreshTime = Calendar.getInstance().getTimeInMillis();
            boolean activeUnits = false;

            // Only roles of 30 or higher send the "show_hidden_gps_unit" preference as "g"; all
            // others send "0".
            if (Configuration.getInt(getActivity(), "user.role", 10) >= 30) {
                activeUnits = Configuration.getBoolean(getActivity(), "show_hidden_gps_unit", false);
                lastRefreshTime = Calendar.getInstance().getTimeInMillis();
            }

            String url = RequestData.prepareUrl("/cnt/mobile/unitList", "https://");
            List<NameValuePair> p = new ArrayList<>();
            p.add(new BasicNameValuePair("c", groupId));
            p.add(new BasicNameValuePair("g", activeUnits ? "1" : "0"));

            // The answer reaches onDownloadDataListener as type 2. Dismissing any dialog with the
            // progress tag before showing a new one keeps a single progress dialog on screen.
            executeRequestAsyncJsonArray(url, p, 2, false);
            myDismissDialog(String.valueOf(PROGRESS_DIALOG));
            ProgressDialog.newInstance(this).show(getFragmentManager(), String.valueOf(PROGRESS_DIALOG));
        }
    }




    @Override
    public void onDownloadDataListener(Object output, Response response, int requestType) {
        super.onDownloadDataListener(output, response, requestType);

        if (requestType == 2) {
            // A null list response only removes the progress dialog and parses nothing.
            if (output != null) {
                new ParseUnitList(this, (JSONArray) output).execute();
            } else {
                myDismissDialog(String.valueOf(PROGRESS_DIALOG));
            }
        } else if (requestType == 3) {
            try {

                // Reads the reply positionally: if the first value is 0, the next two are passed
                // to OdometerActivity; any other first value shows the engine-turned-off message
                // in info dialog 14.
                if (((JSONArray) output).getInt(0) == 0) {
                    Bundle extras = new Bundle();
                    extras.putInt(
                            "last_position_time",
                            ((JSONArray) output).getInt(1)
                    );
                    extras.putInt(
                            "unit_servis",
                            ((JSONArray) output).getInt(2)
                    );
                    Intent newActivity = new Intent(getActivity(), OdometerActivity.class);
                    newActivity.putExtras(extras);
                    AppState.startActivity(this, newActivity);

                } else {
                    InfoDialog.newInstance(14, getString(R.string.odometer_engine_turned_off), this)
                            .show(getFragmentManager(), String.valueOf(14));
                }
            } catch (JSONException e) {
                myDismissDialog(String.valueOf(PROGRESS_DIALOG));
            }

        } else if (requestType == 10) {
            // The status merge runs in the background. A null object still reaches onPostExecute,
            // which clears refreshInProgress and re-arms the timer.
            new RefreshUnitList((JSONObject) output).execute();
        } else if (requestType == 11) {
            /*for navigation in google maps*/
            try {
                // Only the first element is used, with the coordinates at indexes 1 and 2.
                // Example: [[…, 50.1, 14.4]] opens "google.navigation:q=50.1,14.4". An empty inner
                // array opens nothing.
                JSONArray points = ((JSONArray) output).getJSONArray(0);
                if (points.length() > 0) {
                    Double lat = points.getDouble(1);
                    Double lng = points.getDouble(2);
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("google.navigation:q=" + lat + "," + lng)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestType == 12) {
            /*for navigation route in google maps*/
            try {
                // Each element is a [lat, lng] pair. Example: three pairs produce
                // "…api=1&origin=a,b&waypoints=c,d&destination=e,f"; four produce
                // "waypoints=c,d|e,f". A single pair yields only an origin.
                JSONArray points = ((JSONArray) output);
                if (points.length() > 0) {
                    StringBuilder uriBuilder = new StringBuilder();
                    uriBuilder.append("https://www.google.com/maps/dir/?api=1");
                    boolean isFirstWaipoint = true;
                    for (int i = 0; i < points.length(); i++) {
                        JSONArray waypoint = points.getJSONArray(i);
                        Double lat = waypoint.getDouble(0);
                        Double lng = waypoint.getDouble(1);
                        // The first pair is always the origin and the last the destination; every
                        // pair between them joins one waypoints parameter, separated by "|".
                        if (i == 0) {
                            //first waipoint
                            uriBuilder.append("&").append("origin=");
                        } else if (i == (points.length() - 1)) {
                            //last waipoint
                            uriBuilder.append("&").append("destination=");
                        } else {
                            if (isFirstWaipoint) {
                                uriBuilder.append("&").append("waypoints=");
                                isFirstWaipoint = false;
                            } else {
                                uriBuilder.append("|");
                            }
                        }
                        uriBuilder.append(lat).append(",").append(lng);
                    }
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(uriBuilder.toString())));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onTryAgain(int requestType)
    {
        // Retrying the list does a full reload, and retrying the odometer request reissues it for
        // the restored selectedUnit. Any progress dialog is removed in both cases.
        if (requestType == 2) {
            reload();
        } else if (requestType == 3) {
            showOdometerForm();
        }
        myDismissDialog(String.valueOf(PROGRESS_DIALOG));
    }

    /**
     * Clearing unitList and the actual unit makes downloadData's guard pass even for an unchanged
     * group, so the whole list is fetched again.
     */
    public void reload()
    {
        unitList.clear();
        AppState.setActualUnit(null);
        downloadData();
    }

    /**
     * Fetches only status for the loaded units. Both the timer and the reload button call it, and
     * the guard below keeps them from overlapping.
     */
    public void refresh(boolean fromUser) {

        if (refreshInProgress || !canRefresh) {
            return;
        }

        refreshInProgress = true;
        lastRefreshTime = Calendar.getInstance().getTimeInMillis();

        // Unlike downloadData, an unset group is sent here as an empty string.
        String groupId = Configuration.getString(getActivity(), "set.groupId", "");

        boolean activeUnits = false;

        if (Configuration.getInt(getActivity(), "user.role", 10) >= 30) {
            activeUnits = Configuration.getBoolean(getActivity(), "show_hidden_gps_unit", false);
            lastRefreshTime = Calendar.getInstance().getTimeInMillis();
        }

        List<NameValuePair> p = new ArrayList<>();
        p.add(new BasicNameValuePair("c", groupId));
        p.add(new BasicNameValuePair("g", activeUnits ? "1" : "0"));

        String url = RequestData.prepareUrl("/cnt/mobile/unitsStatus", "https://");
        // The answer is handled as type 10 by RefreshUnitList; a failure goes to onFail, which
        // clears refreshInProgress.
        executeRequestAsyncJsonObject(url, p, 10);

        if (fromUser) {
            ProgressDialog.newInstance(this).show(getFragmentManager(), String.valueOf(PROGRESS_DIALOG));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.home, menu);
        // realtimeMenuItem must be set before setRealtimeMenuItemVisibility runs, and
        // ParseUnitList calls that method again once units are known.
        realtimeMenuItem = menu.findItem(R.id.realtime);
        setRealtimeMenuItemVisibility();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        realtimeMenuItem = menu.findItem(R.id.realtime);
        // In fullscreen mode the real-time item moves into the overflow menu; otherwise it shows
        // as an action when there is room.
        if (Configuration.getBoolean(getActivity(),"pref_fullscreen",false)) {
            MenuItemCompat.setShowAsAction(realtimeMenuItem, MenuItem.SHOW_AS_ACTION_NEVER);
        } else {
            MenuItemCompat.setShowAsAction(realtimeMenuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {

        int menuId = item.getItemId();

        // Files for the whole group: the actual unit is cleared and type 1 is sent with the group
        // id, while menu choice 1038 sends type 2 with a unit id.
        if (menuId == R.id.add_file) {
            AppState.setActualUnit(null);
            Intent newActivity = new Intent(getActivity(), FileActivity.class);
            newActivity.putExtra("id", AppState.getActualGroup().getId());
            newActivity.putExtra("type", 1);
            AppState.startActivity(this, newActivity);

            return true;
        } else if (menuId == R.id.realtime) {
            showRtForSelectedUnits();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l)
    {
        try {
            // Any exception while resolving the unit or its menu is only logged. Returning true
            // consumes the click either way.
            selectedUnit = (Unit) unitAdapter.getChild(groupPosition, childPosition);
            if (selectedUnit.getOption().getMenuList(getActivity(), selectedUnit, isNavAppInstalled) != null) {
                showUnitDialog();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        return true;
    }


    /**
     * Dialog id 12; dialogOnBtnClickListener simply dismisses it.
     */
    public final void showDialogSelectAtLeastOneUnit()
    {
        InfoDialog.newInstance(12, getString(R.string.realtime_select_at_least_one), this)
                .show(getFragmentManager(), String.valueOf(12));
    }

    @Override
    public void dialogOnDateSetListener(int id, DialogFragment dialog, int year, int month, int day)
    {
        // Turns the picked day into seconds at midnight GMT and opens TripActivity on that day
        // with a one-day interval of 86400 s. Example: a midnight of 172800000 ms becomes
        // go_to_date 172800.
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        date.set(year, month, day, 0, 0, 0);

        int go_to_date = (int) (date.getTimeInMillis() / 1000);

        Bundle extras = new Bundle();
        extras.putInt("go_to_date", go_to_date);
        extras.putInt("interval", 86400);

        Intent newActivity = new Intent(getActivity(), TripActivity.class);
        newActivity.putExtras(extras);
        AppState.startActivity(this, newActivity);

    }

    @Override
    public void dialogOnBtnClickListener(int requestType, DialogFragment dialog, int btn)
    {

        // Dialog ids used here: 12 and 14 are info dialogs, 42 the SMS confirmation, 31 the group
        // picker and 24 the unit menu.
        switch (requestType)
        {
            case 12:
                dialog.dismiss();
                break;
            case 14:
                dialog.dismiss();
                break;
            case 42:
                // Only the positive button opens the SMS screen; any other button leaves the
                // confirmation dialog as it is.
                if (btn == DialogInterface.BUTTON_POSITIVE) {
                    AppState.startActivity(this, new Intent(getActivity(), SmsActivity.class));
                    dialog.dismissAllowingStateLoss();
                }
                break;
            case 31:

                // The neutral button opens the full group list. The negative button applies the
                // checked recent group.
                if (btn == DialogInterface.BUTTON_NEUTRAL) {
                    dialog.dismiss();
                    AppState.startActivity(this, new Intent(getActivity(), GroupListActivity.class));
                }  else if (btn == DialogInterface.BUTTON_NEGATIVE) {
                    // The checked row is matched to a group by advancing a fresh iterator of
                    // getLast10Groups that many entries. This relies on the map iterating in the
                    // same order it had when showChangeGroupDialog built the list. Example: row 2
                    // skips two entries and takes the third.
                    int clickedItem = ((AlertDialog) dialog.getDialog()).getListView().getCheckedItemPosition();

                    Iterator<Map.Entry<Integer, String>> iterator = eu.melrito.util.Configuration.getLast10Groups(getActivity())
                            .entrySet().iterator();

                    for (int i = 0; i != clickedItem; ++i) {
                        iterator.next();
                    }

                    Map.Entry<Integer, String> item = iterator.next();

                    // Picking the current group only closes the dialog. A different group is added
                    // to the recent list, made the actual group, and the units are reloaded for
                    // it.
                    if (!item.getKey().equals(AppState.getActualGroup().getId())) {
                        Group group = new Group();
                        group.setId(item.getKey());
                        group.setName(item.getValue());
                        eu.melrito.util.Configuration.rememberGroup(getActivity(), group);
                        AppState.setActualGroup(group, true);
                        reload();

                    }
                    dialog.dismiss();
                }

                break;
            case 24:
                // Set before the switch so that every activity started below can read the chosen
                // unit from AppState.
                AppState.setActualUnit(selectedUnit);

                // The button ids are the entries that Option.getMenuList offered for this unit; an
                // unknown id only closes the menu.
                switch (btn) {
                    case 1025:
                        // Marking the unit selected also makes it part of getSelectedUnitList and
                        // the real-time menu action.
                        selectedUnit.setSelected(true);
                        showTrips();
                        break;
                    case 1026:
                        selectedUnit.setSelected(true);
                        showDatePicker();
                        break;
                    case 1027:
                        showOdometerForm();
                        break;
                    case 1028:
                        // Confirmation comes back as dialog 42, which opens SmsActivity.
                        ConfirmDialog.newInstance(42, getString(R.string.confirm_sms_localization), this)
                                .show(getFragmentManager(), String.valueOf(42));
                        break;
                    case 1029:
                        showVideo();
                        break;
                    case 1030:
                        selectedUnit.setSelected(true);
                        showRtForSelectedUnit(selectedUnit);
                        break;
                    case 1031:
                        showService();
                        break;
                    case 1032:
                        showUnitInfo();
                        break;
                    case 1033:
                        AppState.startActivity(this, new Intent(getActivity(), CalendarActivity.class));
                        break;
                    case 1034:
                        AppState.startActivity(this, new Intent(getActivity(), ContractsActivity.class));
                        break;
                    case 1035:
                        navigateToUnit(selectedUnit);
                        break;
                    case 1036:
                        AppState.startActivity(this, new Intent(getActivity(), ActionButtonActivity.class));
                        break;
                    case 1037:
                        WearUtil.toogleUnitNotification(getActivity(), selectedUnit);
                        break;
                    case 1038:
                        Intent intent = new Intent(getActivity(), FileActivity.class);
                        intent.putExtra("id", selectedUnit.getId());
                        intent.putExtra("type", 2);
                        AppState.startActivity(this, intent);
                        break;
                    case 1039:
                        routePlan(selectedUnit);
                        break;
                    case 1040:
                        showTripRequestForm();
                        break;
                    case 1041:
                        // Shows the unit's sensor list in dialog 48; the unit is passed in
                        // directly instead of through AppState.
                        SensorDataDialog sensorDataDialog = SensorDataDialog.newInstance(48, selectedUnit);
                        sensorDataDialog.show(getFragmentManager(), String.valueOf(48));
                        break;
                    default:
                        break;
                }
                // The menu is closed after any choice, including ids the switch ignores.
                dialog.dismiss();
                break;
        }
    }

    /**
     * Shows menu 24 only for a selected unit that has at least one option; the choice comes back
     * through dialogOnBtnClickListener.
     */
    public final void showUnitDialog()
    {
        FragmentActivity activity = getActivity();

        if (selectedUnit != null && selectedUnit.getOption().size() > 0) {
            MenuDialog.newInstance(24, selectedUnit.getOption().getMenuList(activity, selectedUnit, isNavAppInstalled), this)
                    .show(getFragmentManager(), String.valueOf(24));
        }
    }

    public final void showVideo()
    {
        AppState.startActivity(this, new Intent(getActivity(), VideoActivity.class));
    }

    /**
     * Needs selectedUnit to be set. It asks unitInfo for this unit with three l[] values in the
     * order 2, 4, 3, and the type 3 branch of onDownloadDataListener reads the reply by position.
     */
    public final void showOdometerForm()
    {
        List<NameValuePair> urlParams = new ArrayList<>();
        urlParams.add(new BasicNameValuePair("d", selectedUnit.getId().toString()));
        urlParams.add(new BasicNameValuePair("l[]", String.valueOf(2)));
        urlParams.add(new BasicNameValuePair("l[]", String.valueOf(4)));
        urlParams.add(new BasicNameValuePair("l[]", String.valueOf(3)));

        String url = RequestData.prepareUrl("/cnt/mobile/unitInfo", "https://");
        executeRequestAsyncJsonArray(url, urlParams, 3);
    }

    public final void showTripRequestForm()
    {
        AppState.startActivity(this, new Intent(getActivity(), TripRequestActivity.class));
    }

    /**
     * Opens trips with only a one-day interval; the date-picker path adds go_to_date.
     */
    public final void showTrips()
    {
        Bundle extras = new Bundle();
        extras.putInt("interval", 86400);

        Intent newActivity = new Intent(getActivity(), TripActivity.class);
        newActivity.putExtras(extras);
        AppState.startActivity(this, newActivity);
    }

    /**
     * Wraps the single unit in a list because MapRealtimeActivity reads "unit_list".
     */
    public final void showRtForSelectedUnit(Unit unit)
    {
        ArrayList<Unit> temp = new ArrayList<>();
        temp.add(unit);

        Bundle extras = new Bundle();
        extras.putParcelableArrayList("unit_list", temp);

        Intent newActivity = new Intent(getActivity(), MapRealtimeActivity.class);
        newActivity.putExtras(extras);
        AppState.startActivity(this, newActivity);
    }

    /**
     * With exactly one selected unit it becomes the actual unit; with several the actual unit is
     * cleared. The selection list is built a second time for the intent extra.
     */
    public final void showRtForSelectedUnits()
    {
        ArrayList<Unit> unitList = getSelectedUnitList();

        if (unitList.size() > 0) {
            if(unitList.size() == 1) {
                AppState.setActualUnit(unitList.get(0));
            } else {
                AppState.setActualUnit(null);
            }

            Intent newActivity = new Intent(getActivity(), MapRealtimeActivity.class);
            newActivity.putParcelableArrayListExtra("unit_list", getSelectedUnitList());
            AppState.startActivity(this, newActivity);
        } else {
            showDialogSelectAtLeastOneUnit();
        }


    }

    /**
     * Request code 12; onActivityResult clears unitList for it, so the next onResume downloads
     * again.
     */
    public final void showService()
    {
        AppState.startActivityForResult(this, new Intent(getActivity(), ServiceActivity.class), 12);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is ignored: returning from service or unit settings always empties the
        // list, which forces a full download on the following onResume.
        if (requestCode == 12 || requestCode == 13) {
            unitList.clear();
        }
    }

    public final void showUnitInfo()
    {
        // Request code 13, handled by onActivityResult just like 12.
        AppState.startActivityForResult(this, new Intent(getActivity(), UnitSettingsActivity.class), 13);
    }

    public final void showDatePicker()
    {
        // Pre-selects today's date as seen in GMT; the picker reports back to
        // dialogOnDateSetListener as dialog 8.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(System.currentTimeMillis());

        DatePickerDialog.newInstance(8, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this)
                .show(getFragmentManager(), String.valueOf(8));
    }

    /**
     * Lists the recent groups in the map's iteration order; case 31 maps the checked row back to a
     * group through that same order.
     */
    public final void showChangeGroupDialog()
    {
        ArrayList<Group> list = new ArrayList<>();
        for (Map.Entry<Integer, String> item : eu.melrito.util.Configuration.getLast10Groups(getActivity()).entrySet()) {
            Group group = new Group();
            group.setId(item.getKey());
            group.setName(item.getValue());
            list.add(group);
        }

        GroupDialog groupDialog = GroupDialog.newInstance(31, list, this);
        groupDialog.show(getFragmentManager(), String.valueOf(31));
    }

    /**
     * Asks unitInfo with l[] 10; the reply is handled as type 11 and opens Google Maps navigation.
     */
    public final void navigateToUnit(Unit unit)
    {
        String url = RequestData.prepareUrl("/cnt/mobile/unitInfo", "https://");
        List<NameValuePair> p = new ArrayList<>();
        p.add(new BasicNameValuePair("d", unit.getId().toString()));
        p.add(new BasicNameValuePair("l[]", String.valueOf(10)));
        executeRequestAsyncJsonArray(url, p, 11);
    }

    public final void routePlan(Unit unit)
    {
        // Several plans go to RouteListActivity; otherwise the waypoints of the first plan are
        // fetched as type 12. The unit must have at least one plan, because get(0) throws on an
        // empty list.
        if (unit.getRoutePlanList().size() > 1) {
            AppState.startActivity(this, new Intent(getActivity(), RouteListActivity.class));
        } else {
            String url = RequestData.prepareUrl("/cnt/mobile/getRouteWaypoints", "https://");
            List<NameValuePair> p = new ArrayList<>();
            p.add(new BasicNameValuePair("a_i", unit.getRoutePlanList().get(0).getId().toString()));
            executeRequestAsyncJsonArray(url, p, 12);
        }
    }

    /**
     * Parses the type 2 list in doInBackground and installs the result on the UI thread in
     * onPostExecute. Top-level layout: index 1 journey types, 2 branches, 3 units per branch, 4
     * formats, 5 currencies and 6 document types.
     */
    public class ParseUnitList extends AsyncTask<Void, Void, Boolean>
    {
        public final       HomeFragment fragment;
        public final       JSONArray    data;
        public UnitItemAdapter adapter = null;
        public CopyOnWriteArrayList<Branch> branches     = new CopyOnWriteArrayList<>();
        public CopyOnWriteArrayList<Unit>   units        = new CopyOnWriteArrayList<>();
        /**
         * Holds the date, time and time-with-seconds patterns at positions 0 to 2; loadFormatUnits
         * also adds a fourth string.
         */
        public List<String>                 formats      = new ArrayList<>(3);
        public List<JourneyType>            journeyTypeList;

        public ParseUnitList(HomeFragment fragment, JSONArray output)
        {
            this.fragment = fragment;
            this.data = output;
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        public Boolean doInBackground(Void... arg0)
        {

            try {

                // Branches must be loaded before units, because loadUnitList takes each branch's
                // id as the index into the unit arrays.
                journeyTypeList = loadJourneyTypeList(data);
                branches = loadBranchList(data);
                units = loadUnitList(data, branches);
                formats = loadFormatUnits(data);
                loadCurrency(data);

            } catch (JSONException e) {
                // Logs the raw data and still returns true. Fields not reached keep the values
                // they were given when the task was created.
                Log.e("ERR_JSON", data.toString());

                e.printStackTrace();
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean result)
        {
            // Nothing is installed while the fragment is detached, because the steps below need
            // the activity for views and preferences.
            if (fragment.getActivity() != null) {
                // The fields now refer to new list objects, so a new adapter is built for them
                // instead of reusing unitAdapter.
                branchList = branches;
                unitList = units;

                WearUtil.updateUnitList(unitList, getActivity());

                adapter = new UnitItemAdapter(fragment, branchList, unitList);

                // Journey types are added to the manager of the current actual group.
                JourneyTypeManager journeyTypeManager = AppState.getActualGroup().getJourneyTypeManager();

                for (JourneyType journeyType : journeyTypeList) {
                    journeyTypeManager.add(journeyType);
                }

                // Example: date "d.M.yyyy", time "H:mm" and "H:mm:ss" also yield DATE_TIME
                // "d.M.yyyy H:mm" and DATE_TIME_SECOND "d.M.yyyy H:mm:ss".
                String dateFormat = formats.get(0);
                cz.solledor.nil.util.Formater.setFormat(
                        getActivity(),
                        eu.melrito.util.Formater.DATE,
                        dateFormat
                );
                cz.solledor.nil.util.Formater.setFormat(
                        getActivity(),
                        eu.melrito.util.Formater.TIME,
                        formats.get(1)
                );
                cz.solledor.nil.util.Formater.setFormat(
                        getActivity(),
                        eu.melrito.util.Formater.TIME_SECOND,
                        formats.get(2)
                );

                cz.solledor.nil.util.Formater.setFormat(
                        getActivity(),
                        eu.melrito.util.Formater.DATE_TIME,
                        formats.get(0) + " " + formats.get(1)
                );

                cz.solledor.nil.util.Formater.setFormat(
                        getActivity(),
                        eu.melrito.util.Formater.DATE_TIME_SECOND,
                        formats.get(0) + " " + formats.get(2)
                );

                if (adapter != null) {
                    View noDataFoundText = getActivity().findViewById(R.id.home_no_data_found);

                    // An empty unit list shows the "no data" label in place of the list.
                    if (unitList.size() == 0) {
                        noDataFoundText.setVisibility(View.VISIBLE);
                    } else {
                        noDataFoundText.setVisibility(View.GONE);
                    }

                    // Installs the new adapter, refreshes the group selector and expands every
                    // group when expandAll is set.
                    unitAdapter = adapter;
                    setGroupSelectorVisibility();
                    expListView.setAdapter(unitAdapter);
                    if (expandAll) {
                        int size = unitAdapter.getGroupCount();
                        for (int i = 0; i < size; i++) {
                            expListView.expandGroup(i);
                        }
                    }
                    expandAll = true;
                    unitAdapter.setListener(HomeFragment.this);
                }

                try {
                    // Document types are stored as raw JSON text for other screens; a missing
                    // index 6 is only logged.
                    Configuration.set(getActivity(), "doc.types", data.getJSONArray(6).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Run after the list exists, because the real-time item depends on unit
                // permissions.
                setRealtimeMenuItemVisibility();
                myDismissDialog(String.valueOf(PROGRESS_DIALOG));

                // The units are now present, so a pending action for one of them can find it.
                handleExternalActionIfAny();
            }
        }

        /**
         * Each entry is a five-value array; the fifth value becomes a boolean that is true only
         * when it equals 1.
         */
        public final List<JourneyType> loadJourneyTypeList(@NonNull JSONArray data) throws JSONException {
            JSONArray jsonArray = data.getJSONArray(1);
            List<JourneyType> journeyTypes = new ArrayList<>();
            for (int i = 0, l = jsonArray.length(); i < l; ++i) {
                JSONArray journeyTypeArray = jsonArray.getJSONArray(i);
                JourneyType journeyType = new JourneyType(
                        journeyTypeArray.getInt(0),
                        journeyTypeArray.getString(1),
                        journeyTypeArray.getInt(2),
                        journeyTypeArray.getInt(3),
                        journeyTypeArray.getInt(4) == 1
                );
                journeyTypes.add(journeyType);
            }

            return journeyTypes;
        }

        /**
         * Each branch gets its loop index as its id and its name from the entry's first value.
         */
        public final CopyOnWriteArrayList<Branch> loadBranchList(@NonNull JSONArray data) throws JSONException {
            CopyOnWriteArrayList<Branch> branchList = new CopyOnWriteArrayList<>();
            JSONArray branches = data.getJSONArray(2);
            for (int i = 0, l = branches.length(); i < l; ++i) {
                JSONArray branch = branches.getJSONArray(i);
                Branch loadedBranch = new Branch(i, branch.getString(0));
                branchList.add(loadedBranch);
            }

            return branchList;
        }

        /**
         * Units are grouped by branch and added in branch order. Example: two branches with unit
         * arrays [[u1, u2], [u3]] give u1 and u2 branch 0 and u3 branch 1.
         */
        public final CopyOnWriteArrayList<Unit> loadUnitList(@NonNull JSONArray data, @NonNull CopyOnWriteArrayList<Branch> branchList) throws JSONException {
            CopyOnWriteArrayList<Unit> unitList = new CopyOnWriteArrayList<>();
            JSONArray units = data.getJSONArray(3);
            for (Branch branch : branchList) {
                JSONArray unitsOfBranch = units.getJSONArray(branch.getId());
                for (int i = 0, l = unitsOfBranch.length(); i < l; ++i) {
                    Unit unit = parseUnit(unitsOfBranch.getJSONArray(i), branch.getId());
                    unitList.add(unit);
                }
            }

            return unitList;
        }

        /**
         * Positional unit layout: 0 id, 1 static values, 2 permission, 3 dynamic values, 4
         * setting, 5 option value, 6 info, 7 measuring unit and 8 sensor data. parseInfo receives
         * the unit built so far and checks isLicenseOk and isTracker on it.
         */
        public final Unit parseUnit(@NonNull JSONArray data, @NonNull Integer branchId) throws JSONException {
            Unit unit = new Unit(data.getInt(0), branchId);
            unit.setStaticValues(data.getJSONArray(1));
            unit.setPermission(data.getInt(2));
            unit.setDynamicValues(data.getJSONArray(3));
            unit.setSetting(parseSetting(data.getJSONArray(4)));
            unit.setSensorData(HomeFragment.parseUnitSensorData(data.getJSONArray(8)));
            unit.setOption(new Option(unit, data.getInt(5), isNavAppInstalled, hasAndroidWear, userRole));
            unit.setInfo(parseInfo(unit, data.getJSONArray(6)));
            unit.setMeasuringUnit(parseMeasuringUnit(data.getJSONArray(7)));

            return unit;
        }

        /**
         * Only licensed trackers get values; every other unit keeps the Info exactly as
         * constructed. A null battery level is stored as -1.
         */
        public final Info parseInfo(@NonNull Unit unit, @NonNull JSONArray info) throws JSONException {
            Info newInfo = new Info();
            if (unit.isLicenseOk() && unit.isTracker()) {
                newInfo.sos = info.getInt(0);
                if (info.isNull(1)) {
                    newInfo.batteryLevel = -1;
                } else {
                    newInfo.batteryLevel = info.getInt(1);
                }
            }

            return newInfo;
        }

        public final Setting parseSetting(@NonNull JSONArray settingData) throws JSONException {
            Setting setting = new Setting();
            Integer color = settingData.getInt(0);
            // Color.rgb always sets full alpha, so each colour becomes opaque. Example: 0x00FF0000
            // becomes 0xFFFF0000.
            setting.lineColor = Color.rgb(
                    Color.red(color),
                    Color.green(color),
                    Color.blue(color)
            );

            color = settingData.getInt(1);
            setting.pointDefColor = Color.rgb(
                    Color.red(color),
                    Color.green(color),
                    Color.blue(color)
            );

            color = settingData.getInt(2);
            setting.pointNotDefColor = Color.rgb(
                    Color.red(color),
                    Color.green(color),
                    Color.blue(color)
            );

            setting.timezone = settingData.getString(3);
            setting.tankValue = settingData.getDouble(4);
            setting.currency = settingData.getString(5);
            setting.fuelType = settingData.getInt(6);
            setting.maxSpeed = settingData.getInt(7);
            // The ninth value counts as true only when it is exactly 1.
            setting.motoHours = settingData.getInt(8) == 1;

            return setting;
        }

        /**
         * Four display strings, for distance, volume, speed and consumption, read in that order.
         */
        public final MeasuringUnit parseMeasuringUnit(@NonNull JSONArray measuringUnit) throws JSONException {
            MeasuringUnit newMeasuringUnit = new MeasuringUnit();
            newMeasuringUnit.distance = measuringUnit.getString(0);
            newMeasuringUnit.volume = measuringUnit.getString(1);
            newMeasuringUnit.speed = measuringUnit.getString(2);
            newMeasuringUnit.consumption = measuringUnit.getString(3);

            return newMeasuringUnit;
        }

        /**
         * Reads four strings from index 4; the capacity of 3 only sizes the initial array, and the
         * list grows for the fourth.
         */
        public final List<String> loadFormatUnits(@NonNull JSONArray data) throws JSONException {
            JSONArray formats = data.getJSONArray(4);
            List<String> formatUnits = new ArrayList<>(3);
            formatUnits.add(formats.getString(0));
            formatUnits.add(formats.getString(1));
            formatUnits.add(formats.getString(2));
            formatUnits.add(formats.getString(3));

            return formatUnits;
        }

        /**
         * @param data JSONArray
         * @throws JSONException Exception
         */
        public final void loadCurrency(@NonNull JSONArray data) throws JSONException
        {
            // Hands the raw currency array to the current actual group.
            JSONArray currencies = data.getJSONArray(5);
            AppState.getActualGroup().setCurrencyList(currencies);
        }
    }

    /**
     * Merges a status reply into the Unit objects already in unitList, so the adapter only needs
     * notifyDataSetChanged afterwards. The reply is keyed by unit id as text.
     */
    public class RefreshUnitList extends AsyncTask<Void, Void, Boolean>
    {
        public final JSONObject jsonObject;

        public RefreshUnitList(JSONObject jsonObject)
        {
            this.jsonObject = jsonObject;
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        public Boolean doInBackground(Void... arg0)
        {

            boolean forceReload = false;
            JSONArray jsonArray;
            int licenseCount = 0;

            // Example: the list holds units 5 and 7 and the reply has keys "5", "7" and "9": both
            // are counted, 2 < 3, so a full reload follows. A reply with only "5" counts 5, counts
            // 7 as absent, and 2 ≥ 1 means no reload.
            if (jsonObject != null) {
                for (Unit unit : unitList) {

                    try {
                        // Entry layout: 0 license, 1 dynamic values, 2 tracker data, 3 sensor
                        // data. A failure partway leaves the earlier fields already updated.
                        jsonArray = jsonObject.getJSONArray(unit.getId().toString());
                        unit.setLicense(jsonArray.getInt(0));
                        licenseCount++;

                        unit.setDynamicValues(jsonArray.getJSONArray(1));
                        unit.setSensorData(parseUnitSensorData(jsonArray.getJSONArray(3)));

                        if (unit.isTracker()) {
                            // Unlike parseInfo, a null battery level here is not turned into -1.
                            JSONArray trackerData = jsonArray.getJSONArray(2);
                            unit.getInfo().sos = trackerData.getInt(0);
                            unit.getInfo().batteryLevel = trackerData.getInt(1);
                        }


                    } catch (JSONException e) {
                        // A unit missing from the reply is counted and given license 1. A unit
                        // that is present but fails to parse is not counted.
                        if (!jsonObject.has(unit.getId().toString())) {
                            ++licenseCount;
                            unit.setLicense(1);
                        }
                    }
                }
                // the server knows units this list does not have, so the list must be reloaded
                forceReload = (licenseCount < jsonObject.length());
            }

            return forceReload;
        }

        @Override
        public void onPostExecute(Boolean forceReload)
        {
            // Cleared before either branch so that the next timer tick or button press can refresh
            // again.
            refreshInProgress = false;
            myDismissDialog(String.valueOf(PROGRESS_DIALOG));

            // A reload fetches the full list; otherwise the adapter redraws and refreshDelay
            // schedules the next status request one minute out.
            if (forceReload) {
                reload();
            } else {
                unitAdapter.notifyDataSetChanged();
                refreshDelay();
            }
        }
    }

    public boolean isExpandAllItem()
    {
        return expandAll;
    }

    /**
     * Returns the selected units in list order, so the order follows branches.
     */
    public ArrayList<Unit> getSelectedUnitList()
    {
        ArrayList<Unit> selectedUnitList = new ArrayList<>();

        for (Unit unit : unitList) {
            if (unit.isSelected()) {
                selectedUnitList.add(unit);
            }
        }

        return selectedUnitList;
    }

    public final void setGroupSelectorVisibility()
    {
        // Group id -1 returns without touching the selector's visibility.
        int gId = Integer.parseInt(Configuration.getString(getActivity(), "set.groupId", "0"));

        if (gId == -1) {
            return;
        }

        int permission = 1;

        // The selector shows the actual group's name only when bit 1 of "user.permision" is set
        // and the "pref_show_group_selector" preference, on by default, is enabled; a tap opens
        // the recent-group dialog.
        if (Configuration.isFlagSet(getActivity(), "user.permision", permission) &&
                Configuration.getBoolean(getActivity(), "pref_show_group_selector", true))
        {
            changeGroup.setText(AppState.getActualGroup().getName());
            changeGroup.setVisibility(View.VISIBLE);
            changeGroup.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    showChangeGroupDialog();
                }
            });


        } else {
            changeGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the real-time menu item when any unit has permission 1, stopping at the first match,
     * and stores the result in "pref_permission_realtime". realtimeMenuItem must already have been
     * set by onCreateOptionsMenu.
     */
    public final void setRealtimeMenuItemVisibility()
    {
        boolean hasPermission = false;

        for (Iterator<Unit> iterator = unitList.iterator(); !hasPermission && iterator.hasNext(); ) {
            Unit unit = iterator.next();
            if (unit.hasPermission(1)) {
                hasPermission = true;
            }
        }

        realtimeMenuItem.setVisible(hasPermission);

        if (getActivity() != null) {
            Configuration.set(getActivity(), "pref_permission_realtime", hasPermission);
        }
    }

    /**
     * The host activity must be a BaseFragmentActivity; this hides navigation drawer item 1 every
     * time the fragment resumes.
     */
    public final void initNavigationDrawer()
    {
        ((BaseFragmentActivity) getActivity()).setNavigationDrawerItemVisible(1, false);
    }


    /**
     * Saves whether each group is expanded, because the view is gone by the time onResume builds a
     * new one; onResume replays this only on its reuse path.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        if (expListView != null && unitAdapter != null) {
            int count = unitAdapter.getGroupCount();
            listViewState = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                listViewState.add(expListView.isGroupExpanded(i));
            }
        }
        listener = null;
    }

    /**
     * Shared by parseUnit and RefreshUnitList. Each element must be an object with the six string
     * keys read below, and an empty array yields an empty list.
     */
    public static ArrayList<SensorData> parseUnitSensorData(@NonNull JSONArray sensorDataArray) throws JSONException {
        ArrayList<SensorData> sensorDataList = new ArrayList<>();

        if (sensorDataArray.length() > 0) {
            JSONObject sensorDataObject;
            for (int i = 0; i < sensorDataArray.length(); i++) {
                SensorData sensorData = new SensorData();
                sensorDataObject = sensorDataArray.getJSONObject(i);
                sensorData.setName(sensorDataObject.getString("name"));
                sensorData.setValue(sensorDataObject.getString("value"));
                sensorData.setUnit(sensorDataObject.getString("unit"));
                sensorData.setIcon(sensorDataObject.getString("icon"));
                sensorData.setColor(sensorDataObject.getString("color"));
                sensorData.setTimeDiff(sensorDataObject.getString("diff"));
                sensorDataList.add(sensorData);
            }
        }

        return sensorDataList;
    }

    /**
     * Only onTextChanged acts: it filters the adapter on every change, provided an adapter exists.
     */
    public final TextWatcher filterTextWatcher = new TextWatcher()
    {

        @Override
        public void afterTextChanged(Editable s)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            if (unitAdapter != null) {
                unitAdapter.getFilter().filter(s);
            }
        }
    };

    @Override
    public boolean onFail(int requestType) {
        myDismissDialog(String.valueOf(PROGRESS_DIALOG));
        if (requestType == 10) {
            refreshInProgress = false;
            return true;
        }

        return super.onFail(requestType);
    }

    @Override
    public void onRowClick(View view, @NonNull Unit unit) {
        try {
            selectedUnit = unit;
            if (selectedUnit.getOption().getMenuList(getActivity(), selectedUnit, isNavAppInstalled) != null) {
                showUnitDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSensorClick(View view, @NonNull Unit unit) {
        Log.e("KOKOT", unit.getSensorData().toString());
    }

    /**
     * The checkbox value holds the unit id. The unit is found in unitList and its selection
     * updated, then its branch's select-all flag is recomputed. Example: a branch with A and B
     * selected; unchecking A leaves B selected, so select-all stays true; unchecking B too makes
     * it false. Checking a unit always sets it to true.
     */
    @Override
    public void onUnitClick(View view, Unit unit) {
        CheckBox checkBox = (CheckBox) view;
        Integer unitId = Integer.valueOf(checkBox.getValue());
        Unit u = null;

        for (Iterator<Unit> iterator = unitList.iterator(); u == null && iterator.hasNext(); ) {
            Unit unitTmp = iterator.next();

            if (unitTmp.getId().intValue() == unitId.intValue()) {
                u = unitTmp;
            }
        }

        if (u != null) {
            u.setSelected(checkBox.isChecked());
        }

        boolean isSelectedUnits = true;
        Branch branch = null;

        for (Iterator<Branch> iterator = branchList.iterator(); branch == null && iterator.hasNext(); ) {
            Branch branchTmp = iterator.next();

            if (u != null && u.getBranchId().equals(branchTmp.getId())) {
                branch = branchTmp;
            }
        }

        if (u != null && !u.isSelected() && branch != null) {
            boolean isSelectedUnit = false;
            for (Iterator<Unit> iterator = unitList.iterator(); !isSelectedUnit && iterator.hasNext(); ) {
                Unit unitTmp = iterator.next();

                if (unitTmp.getBranchId().equals(branch.getId())) {
                    if (unitTmp.isSelected()) {
                        isSelectedUnit = true;
                    }
                }
            }
            isSelectedUnits = isSelectedUnit;
        }

        if (branch != null) {
            branch.setSelectAll(isSelectedUnits);
        }

        unitAdapter.notifyDataSetChanged();
    }

    @Override
    public void onQuickRealtimeClick(View anchor, Unit unit) {
        if (listener != null) {
            listener.onQuickRealtimeClick(anchor, unit, unitAdapter);
        }
    }

    /**
     * Runs a pending action stored in preferences by other code: 1 opens the real-time map for the
     * unit, 2 starts navigation to it, 3 opens notifications. Both keys are removed before acting,
     * so each action runs at most once, and a unit id not in unitList is dropped silently.
     */
    public final void handleExternalActionIfAny() {
        if (getActivity() != null) {
            String externalUnitId = Configuration.getString(getActivity(), "action_unit", null);
            int externalAction = Configuration.getInt(getActivity(), "action_for_unit", 0);

            if (externalAction != 0) {
                Configuration.remove(getActivity(), "action_unit");
                Configuration.remove(getActivity(), "action_for_unit");

                if (externalAction == 2) {
                    for (Unit unit : unitList) {
                        if (unit.getId().toString().equals(externalUnitId)) {
                            navigateToUnit(unit);
                            break;
                        }
                    }
                } else if (externalAction == 1) {
                    for (Unit unit : unitList) {
                        if (unit.getId().toString().equals(externalUnitId)) {
                            showRtForSelectedUnit(unit);
                            break;
                        }
                    }
                } else if (externalAction == 3) {
                    AppState.startActivity(this, new Intent(getActivity(), NotificationActivity.class));
                }
            }
        }
    }
}
