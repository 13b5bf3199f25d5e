package eu.melrito.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridWithWeekNumberAdapter;
import com.roomorama.caldroid.CaldroidListener;

import cz.solledor.nil.BaseFragmentActivity;
import cz.solledor.nil.util.Formater;

import eu.melrito.manager.JourneyTypeManager;
import eu.melrito.util.AppState;
import eu.melrito.util.Configuration;
import eu.melrito.util.RequestData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

/**
 * Month calendar for the current unit: per-day distance by journey type for cars, or valid /
 * invalid point counts for trackers. Picking a day, week or month opens TripActivity with a start
 * time and interval.
 */
public class CalendarActivity extends BaseFragmentActivity {

    public CaldroidFragment caldroidFragment;

    public boolean firstMonth = true;

    public int currentTimeFrom;

    public int currentTimeTo;

    public int currentPlusDays;

    /**
     * -1 means no month chosen yet, so onResume falls back to today. Months here are 1-based (1 =
     * January).
     */
    public int currentMonth = -1;
    public int currentYear = -1;

    public Handler timerHandler;
    public Runnable timerRunnable;

    /**
     * Keyed by grid start in Unix seconds (currentTimeFrom), the same value used as request id.
     * Entries are only added, never removed.
     */
    public HashMap<Integer, JSONArray> cachedData = new HashMap<>();



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calendar);
        setTitle(getString(R.string.calendar));

        // loading data from saved state
        if (savedInstanceState != null) {
            loadSavedData(savedInstanceState);
        }
    }

    /**
     * loading data from saved state instance
     * @param savedInstanceState
     */
    public final void loadSavedData(Bundle savedInstanceState) {
        firstMonth = savedInstanceState.getBoolean("firstMonth");
        currentTimeFrom = savedInstanceState.getInt("currentTimeFrom");
        currentTimeTo = savedInstanceState.getInt("currentTimeTo");
        currentPlusDays = savedInstanceState.getInt("currentPlusDays");
        currentMonth = savedInstanceState.getInt("currentMonth");
        currentYear = savedInstanceState.getInt("currentYear");
    }

    @Override
    public void onStop() {
        // Drops a pending delayed download so it cannot run after the activity stops.
        if (timerHandler != null && timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler = null;
            timerRunnable = null;
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save important variables
        outState.putBoolean("firstMonth", firstMonth);
        outState.putInt("currentTimeFrom", currentTimeFrom);
        outState.putInt("currentTimeTo", currentTimeTo);
        outState.putInt("currentPlusDays", currentPlusDays);
        outState.putInt("currentMonth", currentMonth);
        outState.putInt("currentYear", currentYear);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // init fragment
        caldroidFragment = new CaldroidFragment();
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance(getResources().getConfiguration().locale);

        // init bundle args
        args.putInt("startDayOfWeek", Configuration.getFirstDayOfWeek(this));
        if (currentMonth != -1) {
            args.putInt("month", currentMonth);
        } else {
            // Calendar.MONTH is 0-based, the calendar arguments are 1-based.
            args.putInt("month", cal.get(Calendar.MONTH) + 1);
        }

        if (currentYear != -1) {
            args.putInt("year", currentYear);
        } else {
            args.putInt("year", cal.get(Calendar.YEAR));
        }

        args.putBoolean("showWeekNumber", true);
        args.putBoolean("isTracker", _unit.isTracker());
        caldroidFragment.setArguments(args);

        // inti calendar
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.calendar, caldroidFragment, "calAndroid");
        t.commit();

        // on select calendar
        final CaldroidListener listener = new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {
                // Start time is sent as Unix seconds read in GMT; the int cast holds until 2038.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                cal.setTime(date);

                int goToDate = (int) (cal.getTimeInMillis() / 1000);

                Bundle bundle = new Bundle();
                bundle.putInt("go_to_date", goToDate);
                // One day in seconds.
                bundle.putInt("interval", 86400);
                Intent intent = new Intent(CalendarActivity.this, TripActivity.class);
                intent.putExtras(bundle);
                AppState.startActivity(CalendarActivity.this, intent);
            }

            @Override
            public void onSelectWeek(Date date, View view) {
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                cal.setTime(date);

                int goToDate = (int) (cal.getTimeInMillis() / 1000);

                Bundle bundle = new Bundle();
                bundle.putInt("go_to_date", goToDate);
                bundle.putInt("interval", 604800); // one week in seconds
                Intent intent = new Intent(CalendarActivity.this, TripActivity.class);
                intent.putExtras(bundle);
                AppState.startActivity(CalendarActivity.this, intent);
            }

            @Override
            public void onSelectMonth(Date date, View view) {
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                cal.setTime(date);

                int goToDate = (int) (cal.getTimeInMillis() / 1000);

                Bundle bundle = new Bundle();
                bundle.putInt("go_to_date", goToDate);
                bundle.putInt("interval", 2592000); // about 30 days in seconds
                Intent intent = new Intent(CalendarActivity.this, TripActivity.class);
                intent.putExtras(bundle);
                AppState.startActivity(CalendarActivity.this, intent);
            }

            @Override
            public void onChangeMonth(int month, int year) {

                // get first day of week
                int firstDayOfWeek = Configuration.getFirstDayOfWeek(CalendarActivity.this);

                currentMonth = month;
                currentYear = year;

                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                // month is 1-based, Calendar wants 0-based. Time is set to midnight GMT on the
                // 1st.
                cal.set(year, month - 1, 1, 0, 0, 0);
                int dayForCal = cal.get(Calendar.DAY_OF_WEEK);

                // Number of leading cells from the previous month. This assumes getFirstDayOfWeek
                // uses the same 1..7 numbering as DAY_OF_WEEK. Example: week starts Monday (2),
                // the 1st is a Sunday (1): -1 + 7 = 6 leading days.
                currentPlusDays = dayForCal - firstDayOfWeek;
                if (currentPlusDays < 0) {
                    currentPlusDays += 7;
                }

                // the calendar grid shows 6 weeks starting at the first day of the week
                currentTimeFrom = (int) (cal.getTimeInMillis() / 1000) - (currentPlusDays * 86400);
                // 3628800 = 42 days * 86400, the 6 x 7 grid. Minus 1 makes the end the last second
                // of the last cell.
                currentTimeTo = currentTimeFrom + 3628800 - 1;

                // the first month is downloaded immediately, later ones after a delay
                if (firstMonth) {
                    firstMonth = false;
                    downloadData();
                }
                else {

                    // about the delay
                    // when scrolling change month -> in this function we create task for downloading data,
                    // but downloading doesnt start immediately. with this delay we check if there is other
                    // download task waiting in the line - this download task would be aborted and we run the latest one
                    if (timerHandler != null && timerRunnable != null) {
                        timerHandler.removeCallbacks(timerRunnable);
                        timerHandler = null;
                        timerRunnable = null;
                    }

                    // if we have cached data -> load them
                    if (cachedData.containsKey(currentTimeFrom)) {

                        // tracker
                        if (_unit.isTracker()) {
                            parseDataForTracker(cachedData.get(currentTimeFrom));
                        }
                        // car
                        else {
                            parseDataForCar(cachedData.get(currentTimeFrom));
                        }
                    }
                    // if cache is empty -> download data
                    else {
                        timerRunnable = new Runnable() {
                            @Override
                            public void run() {
                                downloadData();
                            }
                        };
                        timerHandler = new Handler();
                        // 1100 ms debounce before the request starts.
                        timerHandler.postDelayed(timerRunnable, 1100);
                    }
                }
            }
        };

        caldroidFragment.setCaldroidListener(listener);

        // navigation
        setNavigationDrawerItemActive(3);
    }

    /**
     * downloading data
     * from year, month get time from where we want to download
     */
    public void downloadData() {

        String url;
        if (_unit.isTracker()) {
            // tracker
            url = RequestData.prepareUrl("/cnt/mobile/trackerCalendar", "https://");

        } else {
            // car
            url = RequestData.prepareUrl("/cnt/mobile/carCalendar", "https://");
        }

        List<NameValuePair> params = new ArrayList<>();

        // fill params (id, time from, time to)
        params.add(new BasicNameValuePair("d", _unit.getId().toString()));
        params.add(new BasicNameValuePair("e", currentTimeFrom + ""));
        params.add(new BasicNameValuePair("k", currentTimeTo + ""));

        // currentTimeFrom is used as request id so a response can be matched to the month it was
        // asked for.
        executeRequestAsync(url, params, currentTimeFrom);
    }

    @Override
    public void onDownloadDataListener(Object result, Response response, int requestId) {
        super.onDownloadDataListener(result, response, requestId);

        // Only a response for the month still on screen is drawn. A late response for another
        // month is only cached.
        if (requestId == currentTimeFrom) {
            // tracker
            if (_unit.isTracker()) {
                parseDataForTracker((JSONArray) result);
            }
            // car
            else {
                parseDataForCar((JSONArray) result);
            }
        }

        // add data to cache
        cachedData.put(requestId, (JSONArray) result);
    }

    /**
     * parsing data for selected car (cars, journey types link)
     * after parsing data, below total, buttons are filled with data
     * @param data
     */
    public final void parseDataForCar(JSONArray data) {
        // Expects one row per grid cell, at most 42, each shaped [x, [[journeyTypeId, distance],
        // ...]]. Element 0 of a row is not read.
        int rLength = data.length();

        JourneyTypeManager journeyTypeHelper = AppState.getActualGroup().getJourneyTypeManager();

        // save total distance for each day of calendar
        float[] totalDistance = new float[42];

        ArrayList<HashMap<Integer, Float>> ratioList = new ArrayList<>();

        // create calendar for getting maximum days for month
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Grid start plus the leading days lands on the 1st; one second more keeps it inside that
        // day. getActualMaximum then gives 28..31.
        cal.setTimeInMillis((currentTimeFrom + (currentPlusDays * 86400) + 1) * 1000L);
        int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        // start and end of days
        int startDate = currentPlusDays;
        // Cells in [startDate, endDate) belong to the month itself. Example: 3 leading days,
        // 30-day month gives cells 3..32. Only these count toward the month total.
        int endDate = startDate + maxDay;

        // create total distance hashmap
        HashMap<Integer, Float> totalDistanceMap = new HashMap<>();
        float totalDistanceMonth = 0;

        try {
            // in this loop we parse data from json array for each day
            for (int i = 0; i < rLength; i++) {

                // parsing
                JSONArray rArray = data.getJSONArray(i);
                JSONArray dataArray = rArray.getJSONArray(1);

                int iLength = dataArray.length();

                // create data hashmap for ratio progress
                HashMap<Integer, Float> dailyDataMap = new HashMap<>();
                float dailyDataTotal = 0;

                // first parsing for total distance for day, we need it (also for the total distance info)
                for (int j=0; j<iLength; j++) {
                    JSONArray dailyArray = dataArray.getJSONArray(j);
                    float distance = dailyArray.getFloat(1);
                    dailyDataTotal += distance;
                }

                // total distance for month
                if (i >= startDate && i < endDate) {
                    totalDistanceMonth += dailyDataTotal;
                }

                // second parsing for ratio progress and total distance for month
                for (int j=0; j<iLength; j++) {
                    JSONArray dailyArray = dataArray.getJSONArray(j);
                    int journeyTypeId = dailyArray.getInt(0);
                    float distance = dailyArray.getFloat(1);

                    // if actual day contains some distance, set distance of actual journey type, else zero
                    if (dailyDataTotal != 0) {
                        dailyDataMap.put(journeyTypeId, distance);
                    }
                    else {
                        dailyDataMap.put(journeyTypeId, (float) 0);
                    }

                    // if we find actual day, fill the total distance for month
                    if (i >= startDate && i < endDate) {
                        if (totalDistanceMap.containsKey(journeyTypeId)) {
                            float oldDistance = totalDistanceMap.get(journeyTypeId);
                            totalDistanceMap.remove(journeyTypeId);
                            totalDistanceMap.put(journeyTypeId, oldDistance + distance);
                        }
                        else {
                            totalDistanceMap.put(journeyTypeId, distance);
                        }
                    }
                }

                // add data into arrays
                totalDistance[i] = dailyDataTotal;
                // After this the keys are background colours, not type ids. Types that share a
                // colour keep only the value of the highest id.
                HashMap<Integer, Float> sortedMap = sortByJourneyTypeAndColor(dailyDataMap, journeyTypeHelper);
                ratioList.add(sortedMap);
            }

            // next step is to sort total distance for month for id and color
            totalDistanceMap = sortByJourneyTypeAndColor(totalDistanceMap, journeyTypeHelper);

            // draw ratio progress
            LinearLayout ratioProgress = caldroidFragment.getRatioProgress();
            ratioProgress.removeAllViews();

            // if there is total distance for months -> draw this progress
            if (totalDistanceMonth != 0) {
                for (Map.Entry<Integer, Float> entry : totalDistanceMap.entrySet()) {
                    View view = new View(this);
                    // Width 0 with weight = distance makes each segment's width its share of the
                    // month's distance.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, entry.getValue());
                    view.setLayoutParams(layoutParams);
                    // The map key is the journey type colour.
                    view.setBackgroundColor(entry.getKey());
                    ratioProgress.addView(view);
                }

                // change total distance for month
                caldroidFragment.getTotalMonth().setText(Formater.formatDistanceForCalendar(totalDistanceMonth, (_unit.getSetting().motoHours)));
            }
            // else make nothing
            else {
                caldroidFragment.getTotalMonth().setText("");
            }

            // set data to adapter
            CaldroidGridWithWeekNumberAdapter adapter = (CaldroidGridWithWeekNumberAdapter) caldroidFragment.getCurrentAdpater();
            adapter.setTotalDistance(totalDistance);
            adapter.setRatioList(ratioList);
            adapter.setHasMotoHours(_unit.getSetting().motoHours);
            adapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void parseDataForTracker(JSONArray data) {
        int rLength = data.length();

        // save valid and invalid points for each day of calendar
        int[] valid = new int[42];
        int[] invalid = new int[42];

        // create calendar for getting maximum days for month
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis((currentTimeFrom + (currentPlusDays * 86400) + 1) * 1000L);
        int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        // start and end of days
        int startDate = currentPlusDays;
        int endDate = startDate + maxDay;

        int validTotal = 0;
        int invalidTotal = 0;

        try {
            // in this loop we parse data from json array for each day
            for (int i = 0; i < rLength; i++) {

                // parsing
                JSONArray rArray = data.getJSONArray(i);

                // Both values are kept for every cell. Only the month's own cells are added to the
                // totals below.
                valid[i] = rArray.getInt(0);
                invalid[i] = rArray.getInt(1);

                // total valid, invalid for month
                if (i >= startDate && i < endDate) {
                    validTotal += rArray.getInt(0);
                    invalidTotal += rArray.getInt(1);
                }

            }


            // if there is total valid, invalid for months -> show them
            if (validTotal != 0 || invalidTotal != 0) {

                // change valid and invalid points for month
                caldroidFragment.getTotalMonth().setText(Html.fromHtml("<font color='#00a61f'>" + String.valueOf(validTotal) + "</font> / <font color='#d70404'>" + String.valueOf(invalidTotal) + "</font>"));
            }
            // else make nothing
            else {
                caldroidFragment.getTotalMonth().setText("");
            }

            // set data to adapter
            CaldroidGridWithWeekNumberAdapter adapter = (CaldroidGridWithWeekNumberAdapter) caldroidFragment.getCurrentAdpater();
            adapter.setValidPoints(valid);
            adapter.setInvalidPoints(invalid);
            adapter.setHasMotoHours(_unit.getSetting().motoHours);
            adapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.calendar, menu);

        MenuItem realtime = menu.findItem(R.id.realtime);
        // Realtime is only offered when the permission preference is set. In fullscreen it moves
        // into the overflow menu.
        realtime.setVisible(cz.solledor.nil.util.Configuration.getBoolean(this, "pref_permission_realtime", false));

        if (cz.solledor.nil.util.Configuration.getBoolean(this, "pref_fullscreen", false)) {
            MenuItemCompat.setShowAsAction(realtime, MenuItem.SHOW_AS_ACTION_NEVER);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.realtime:
                // go to realtime map
                ArrayList unitList = new ArrayList<>();
                unitList.add(_unit);

                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("unit_list", unitList);
                Intent intent = new Intent(this, MapRealtimeActivity.class);
                intent.putExtras(bundle);
                AppState.startActivity(this, intent);
                return true;
        }

        // Items not handled here return false.
        return false;
    }

    /**
     * sort hashmap by journey id
     * after sorting return hashmap with key (color)
     * @param unsortedMap
     * @return
     */
    public final HashMap<Integer, Float> sortByJourneyTypeAndColor(HashMap<Integer, Float> unsortedMap, JourneyTypeManager manager) {

        HashMap<Integer, Float> sortedMap = new HashMap<>();
        ArrayList<Integer> keyList = new ArrayList<>(unsortedMap.keySet());

        // sort list
        Collections.sort(keyList);

        // create new map with color as key
        for (Integer key : keyList) {
            sortedMap.put(manager.getJourneyType(key).getBackgroundColor(), unsortedMap.get(key));
        }

        return sortedMap;
    }
}
