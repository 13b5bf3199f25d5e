/*
 * Robolectric tests that drive the home screen against the fake fleet server from AppRunner,
 * checking its unit list, unit menu, group switching, tablet map and periodic status polling. Each
 * test edits the server's data or the app's Configuration first, then calls home(), which starts
 * the splash screen with a stored login and returns the HomeFragment once its unit list has
 * loaded. The tests then tap rows, menu items and buttons and check the views, the intents the
 * activity asked to start, and the request names the server recorded in server.requests. The
 * helpers menu() and choose() open the unit menu by tapping a row, started() takes the next
 * started intent, and lastPoint() reads the newest track point the server holds for a unit.
 */
package eu.melrito.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import cz.solledor.nil.dialog.TryAgainDialog;
import cz.solledor.nil.util.Configuration;

import eu.melrito.AppRunner;
import eu.melrito.activity.ActionButtonActivity;
import eu.melrito.activity.CalendarActivity;
import eu.melrito.activity.ContractsActivity;
import eu.melrito.activity.FileActivity;
import eu.melrito.activity.GroupListActivity;
import eu.melrito.activity.HomeActivity;
import eu.melrito.activity.HomeActivityTablet;
import eu.melrito.activity.MapRealtimeActivity;
import eu.melrito.activity.NotificationActivity;
import eu.melrito.activity.OdometerActivity;
import eu.melrito.activity.RouteListActivity;
import eu.melrito.activity.ServiceActivity;
import eu.melrito.activity.SmsActivity;
import eu.melrito.activity.SplashScreenActivity;
import eu.melrito.activity.TripActivity;
import eu.melrito.activity.TripRequestActivity;
import eu.melrito.activity.UnitSettingsActivity;
import eu.melrito.activity.VideoActivity;
import eu.melrito.dialog.ConfirmDialog;
import eu.melrito.dialog.GroupDialog;
import eu.melrito.dialog.MenuDialog;
import eu.melrito.dialog.SensorDataDialog;
import eu.melrito.model.Branch;
import eu.melrito.model.MenuItem;
import eu.melrito.model.MenuItemGroup;
import eu.melrito.model.unit.Unit;
import eu.melrito.util.AppState;

import fleetserver.FleetServer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import libs.org.json.JSONArray;
import libs.org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import seven.solution.R;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Fake fleet server made anew for each test; tests edit server.data to change what the app
     * loads, and clear server.requests just before a step so that the assertions after it see only
     * the request names that step sent.
     */
    private FleetServer server;
    /**
     * Application context, used for Configuration preferences, string resources and the shadow
     * package manager.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = AppRunner.server();
        app = RuntimeEnvironment.getApplication();
    }

    /** Home reached by the stored login, its unit list loaded. */
    private HomeFragment home(String nick, String pass) {
        // The login has to be stored before the splash screen starts so that the splash can go on
        // to Home; AppRunner.next returns the activity the splash screen started, a HomeActivity
        // or HomeActivityTablet.
        AppRunner.storeLogin(nick, pass);
        Activity home = AppRunner.next(AppRunner.start(SplashScreenActivity.class, new Intent()));
        HomeFragment fragment = AppRunner.fragment((FragmentActivity) home, HomeFragment.class.getName());
        // Waiting for a non-empty unitList means no test checks rows or menus while the first load
        // is still running.
        AppRunner.waitUntil(() -> !fragment.unitList.isEmpty());
        return fragment;
    }

    /**
     * Default account; only the test for an ordinary user logs in as another one.
     */
    private HomeFragment home() {
        return home("driver", "secret");
    }

    /** The Google Maps app, which the route plan item needs. */
    private void installMaps() {
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        // Registers a fake package with the shadow package manager, so the app finds the Maps
        // package installed; without it the unit menu leaves out item 1039, as the ordinary-user
        // test shows.
        shadowOf(app.getPackageManager()).installPackage(maps);
    }

    /** The text of that view in a row. */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The ids of the units listed, branch by branch. */
    private static List<Integer> listed(HomeFragment home) {
        // Walks branches in adapter order and each branch's units in order, so the result matches
        // what is shown; for example [101, 102, 103, 105], where the second branch holds 102, 103
        // and 105.
        List<Integer> ids = new ArrayList<>();
        for (int g = 0; g < home.unitAdapter.getGroupCount(); g++) {
            for (int c = 0; c < home.unitAdapter.getChildrenCount(g); c++) {
                ids.add(((Unit) home.unitAdapter.getChild(g, c)).getId());
            }
        }
        return ids;
    }

    private static Unit unit(HomeFragment home, int unitId) {
        for (Unit unit : home.unitList) {
            if (unit.getId() == unitId) {
                return unit;
            }
        }
        // Fails the test at once instead of returning null, so a missing unit is reported by its
        // id.
        throw new AssertionError("no unit " + unitId);
    }

    /** Taps the unit's row and returns the item codes of the unit menu it opens (then closes it). */
    private Set<Integer> menu(HomeFragment home, int unitId) {
        // The tap opens the MenuDialog under tag 24; codes from all its groups go into a set, so
        // the checks ignore order and grouping.
        AppRunner.unitRow(home, unitId).performClick();
        MenuDialog dialog = AppRunner.fragment(home.getActivity(), "24");
        Set<Integer> codes = new HashSet<>();
        for (MenuItemGroup group : dialog.items) {
            for (MenuItem item : group.items) {
                codes.add(item.getTag());
            }
        }
        // Dismissing and running the main looper dry means the next tap starts with no unit menu
        // open.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return codes;
    }

    /** Taps the unit's row and that item of the unit menu. */
    private void choose(HomeFragment home, int unitId, int code) {
        AppRunner.unitRow(home, unitId).performClick();
        AppRunner.choose(home.getActivity(), "24", code);
    }

    /** The next activity the screen asked for. */
    private static Intent started(Activity activity) {
        // One-element array because the lambda may only write into an effectively final holder;
        // getNextStartedActivity removes the intent it returns, so each call yields a newer start
        // request.
        Intent[] started = new Intent[1];
        AppRunner.waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Expected menu codes as a set, to compare with the result of menu().
     */
    private static Set<Integer> set(Integer... codes) {
        return new HashSet<>(Arrays.asList(codes));
    }

    private JSONArray lastPoint(int unitId) {
        // The newest point is the last element of the unit's track; tests read its fields by
        // index, for example indexes 2 and 3 as the navigation target.
        List<JSONArray> track = server.data.track(server.data.unit(unitId));
        return track.get(track.size() - 1);
    }

    @Test
    public void homeListsTheUnitsByBranch() {
        // Set before home() so the list is built with this extra value already configured.
        Configuration.set(app, "pref_home_extra", "temperature");
        HomeFragment home = home();
        Activity activity = home.getActivity();
        assertTrue(activity instanceof HomeActivity);

        assertEquals("North fleet", home.changeGroup.getText().toString());
        assertEquals(View.VISIBLE, home.changeGroup.getVisibility());
        assertEquals("Depot Brno", ((Branch) home.unitAdapter.getGroup(0)).getName());
        assertEquals("Depot Olomouc", ((Branch) home.unitAdapter.getGroup(1)).getName());
        // Only four units show here; unit 104 appears only when show_hidden_gps_unit is set and
        // the user is not the ordinary one.
        assertEquals(Arrays.asList(101, 102, 103, 105), listed(home));

        JSONArray state = server.data.dynamic(server.data.unit(101));
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        View car = AppRunner.unitRow(home, 101);
        assertEquals("Skoda Octavia", text(car, R.id.unittitle));
        // The server gives the time in seconds, so it is multiplied by 1000 for Date, and the row
        // shows it in UTC as dd.MM.yyyy HH:mm.
        assertEquals(format.format(new Date(state.getLong(1) * 1000)), text(car, R.id.unittime));
        assertEquals(state.getString(2), text(car, R.id.unitposition));
        // Speed is shown as the bare integer followed by km/h with no space, unlike the extra
        // value below, which has a space before km.
        assertEquals(state.getInt(4) + "km/h", text(car, R.id.speed));
        assertEquals(View.VISIBLE, car.findViewById(R.id.movestatus).getVisibility());
        assertNotNull(((ImageView) car.findViewById(R.id.event)).getDrawable());
        assertEquals(state.getInt(11) + " km", text(car, R.id.extra));
        // Two sensors for unit 101, the same count its sensor dialog shows later.
        assertEquals(2, ((RecyclerView) car.findViewById(R.id.sensor_data_list)).getAdapter().getItemCount());

        View tracker = AppRunner.unitRow(home, 103);
        assertEquals("4.5 °C", text(tracker, R.id.extra));
        assertNotNull(((TextView) tracker.findViewById(R.id.unitposition)).getCompoundDrawables()[2]);
        View poultry = AppRunner.unitRow(home, 105);
        assertEquals(View.VISIBLE, poultry.findViewById(R.id.meterWrapper).getVisibility());
        assertEquals("35 %", text(poultry, R.id.ventilation));
        assertEquals("20.7 °C", text(poultry, R.id.temperatureBox3));

        // Filtering runs asynchronously, hence the waits; "transit" matches only the Ford Transit,
        // unit 102, and clearing the box brings all four back.
        home.searchBox.setText("transit");
        AppRunner.waitUntil(() -> listed(home).equals(Arrays.asList(102)));
        home.searchBox.setText("");
        AppRunner.waitUntil(() -> listed(home).size() == 4);

        // reload: the server now has the Ford's licence renewed
        server.data.unit(102).put("license", 2);
        // Cleared so the next assertion sees that a reload sends only unitsStatus, not a new
        // unitList.
        server.requests.clear();
        activity.findViewById(R.id.btnreload).performClick();
        AppRunner.waitUntil(() -> unit(home, 102).isLicenseOk());
        assertEquals(Arrays.asList("unitsStatus"), server.requests);
        // After the reload, the row's position text comes from field 5 of the unit's newest track
        // point.
        assertEquals(lastPoint(102).getString(5), text(AppRunner.unitRow(home, 102), R.id.unitposition));

        // the branch's "+" checks all its units for the map
        home.unitAdapter.getGroupView(1, true, null, home.expListView).findViewById(R.id.selectAllButton).performClick();
        // getSelectedUnitList returns the checked units in list order, so the branch's button
        // checks exactly its three units, 102, 103 and 105, and leaves 101 in the first branch
        // unchecked.
        List<Integer> selected = new ArrayList<>();
        for (Unit unit : home.getSelectedUnitList()) {
            selected.add(unit.getId());
        }
        assertEquals(Arrays.asList(102, 103, 105), selected);
        assertTrue(((Branch) home.unitAdapter.getGroup(1)).isSelectAll());
        assertTrue(((CheckBox) AppRunner.unitRow(home, 103).findViewById(R.id.rt)).isChecked());
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletHomeShowsTheLongPressedUnitOnItsMap() {
        // The large qualifier makes Home open as HomeActivityTablet, which embeds a
        // RealtimeFragment beside the list.
        HomeFragment home = home();
        HomeActivityTablet tablet = (HomeActivityTablet) home.getActivity();
        assertEquals(View.VISIBLE, tablet.findViewById(R.id.logo).getVisibility());

        server.requests.clear();
        // A long press puts only that unit on the embedded map, swaps the logo for the map and
        // asks for realtimeMap; no separate activity is started.
        assertTrue(AppRunner.unitRow(home, 101).performLongClick());
        RealtimeFragment map = AppRunner.fragment(tablet, RealtimeFragment.class.getName());
        assertEquals(Arrays.asList(101), new ArrayList<>(map.getUnitList().keySet()));
        assertEquals(View.GONE, tablet.findViewById(R.id.logo).getVisibility());
        assertEquals(View.VISIBLE, tablet.findViewById(R.id.map_wrapper).getVisibility());
        AppRunner.waitUntil(() -> server.requests.contains("realtimeMap"));
        assertNull(shadowOf(tablet).getNextStartedActivity());

        // A second long press on the same unit takes it off the map again and brings the logo
        // back.
        AppRunner.unitRow(home, 101).performLongClick();
        assertTrue(map.getUnitList().isEmpty());
        assertEquals(View.VISIBLE, tablet.findViewById(R.id.logo).getVisibility());
    }

    @Test
    public void groupTitleSwitchesTheGroup() {
        HomeFragment home = home();
        Activity activity = home.getActivity();

        // The group title opens the GroupDialog under tag 31 with the one recent group; its
        // neutral button leads to the full group list.
        home.changeGroup.performClick();
        GroupDialog recent = AppRunner.fragment(home.getActivity(), "31");
        assertEquals(1, ((AlertDialog) recent.getDialog()).getListView().getCount());
        ((AlertDialog) recent.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Activity groups = AppRunner.next(activity);
        assertTrue(groups instanceof GroupListActivity);

        GroupListFragment list = AppRunner.fragment((FragmentActivity) groups, GroupListFragment.class.getName());
        // The adapter is set only after the groups load, so the test waits for it before counting
        // two groups.
        AppRunner.waitUntil(() -> list.adapter != null);
        assertEquals(2, list.adapter.getCount());
        ((TextView) groups.findViewById(R.id.searchbox)).setText("south");
        AppRunner.waitUntil(() -> list.adapter.getCount() == 1);
        // Checks the single group left after filtering by "south"; OK then finishes the list
        // activity.
        list.adapter.getView(0, null, list.getListView()).findViewById(R.id.checkedTextView).performClick();
        groups.findViewById(R.id.ok_button).performClick();
        assertTrue(groups.isFinishing());

        // Home picks up the new group only when it comes back to the front, after which it lists
        // unit 201 alone.
        AppRunner.leave(activity);
        AppRunner.comeBack(activity);
        AppRunner.waitUntil(() -> listed(home).equals(Arrays.asList(201)));
        assertEquals("South fleet", home.changeGroup.getText().toString());

        // the last groups now offer both; picking the North fleet there reloads its units
        home.changeGroup.performClick();
        GroupDialog last = AppRunner.fragment(home.getActivity(), "31");
        AlertDialog dialog = (AlertDialog) last.getDialog();
        assertEquals(2, dialog.getListView().getCount());
        // The current group, South fleet, is checked at position 0; checking position 1 and
        // pressing the negative button switches back and reloads.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        dialog.getListView().setItemChecked(1, true);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRunner.waitUntil(() -> listed(home).equals(Arrays.asList(101, 102, 103, 105)));
        // The chosen group's id is saved as the string "10" under set.groupId.
        assertEquals("10", Configuration.getString(app, "set.groupId", ""));
        assertEquals("North fleet", home.changeGroup.getText().toString());
    }

    @Test
    public void unitMenuOpensEachJobForTheUnit() {
        HomeFragment home = home();
        Activity activity = home.getActivity();
        // LinkedHashMap keeps the codes in insertion order, so the jobs are tried one after
        // another in a fixed sequence; each must start exactly the mapped activity with unit 101
        // as the parcelable extra.
        Map<Integer, Class<?>> jobs = new LinkedHashMap<>();
        jobs.put(1030, MapRealtimeActivity.class);
        jobs.put(1025, TripActivity.class);
        jobs.put(1033, CalendarActivity.class);
        jobs.put(1040, TripRequestActivity.class);
        jobs.put(1029, VideoActivity.class);
        jobs.put(1036, ActionButtonActivity.class);
        jobs.put(1031, ServiceActivity.class);
        jobs.put(1038, FileActivity.class);
        jobs.put(1034, ContractsActivity.class);
        jobs.put(1032, UnitSettingsActivity.class);
        for (Map.Entry<Integer, Class<?>> job : jobs.entrySet()) {
            choose(home, 101, job.getKey());
            Intent intent = started(activity);
            assertEquals(job.getValue().getName(), intent.getComponent().getClassName());
            assertEquals(101, ((Unit) intent.getParcelableExtra("unit")).getId().intValue());
        }

        // Item 1028 first asks for confirmation in a ConfirmDialog under tag 42; only its positive
        // button starts SmsActivity.
        choose(home, 101, 1028);
        AlertDialog confirm = (AlertDialog) AppRunner.<ConfirmDialog>fragment(home.getActivity(), "42").getDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(SmsActivity.class.getName(), started(activity).getComponent().getClassName());

        // the odometer opens only while the engine is off (unitInfo code 2 is 0)
        choose(home, 101, 1027);
        // The expectation follows the server's data: with field 4 of the newest point at 0 the
        // odometer activity starts, otherwise the test only looks up the fragment under tag 14.
        if (lastPoint(101).getInt(4) == 0) {
            assertEquals(OdometerActivity.class.getName(), started(activity).getComponent().getClassName());
        } else {
            AppRunner.fragment(home.getActivity(), "14");
        }
    }

    /** On a tablet of density 2 the unit menu's width is capped at 450 dp, so short items still pair up. */
    @Test
    @Config(qualifiers = "large-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tabletUnitMenuPairsShortItems() {
        // Native graphics lets the dialog measure its real widths, which decide how items pair up
        // in rows.
        HomeFragment home = home();
        AppRunner.unitRow(home, 101).performClick();
        MenuDialog dialog = AppRunner.fragment(home.getActivity(), "24");
        ListView list = (ListView) dialog.getView();
        List<Integer> tripRow = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<Integer> row = new ArrayList<>();
            // Each adapter item is one row of the menu, a list of MenuItem; the row holding 1025
            // must be exactly 1025 followed by 1033.
            for (MenuItem item : (List<MenuItem>) list.getAdapter().getItem(i)) {
                row.add(item.getTag());
            }
            if (row.contains(1025)) {
                tripRow = row;
            }
        }
        assertEquals(Arrays.asList(1025, 1033), tripRow);
    }

    @Test
    public void sensorDataOfAUnit() {
        // the tank's icon is one the app does not know
        server.data.unit(101).getJSONArray("sensors").getJSONObject(1).put("icon", "es-radar");
        HomeFragment home = home();
        choose(home, 101, 1041);
        SensorDataDialog dialog = AppRunner.fragment(home.getActivity(), "48");
        RecyclerView list = (RecyclerView) dialog.getView();
        // Two sensors, the engine temperature first and the tank second.
        assertEquals(2, list.getAdapter().getItemCount());
        // The holder is created and bound by hand, so the check does not depend on whether the
        // list has laid out its rows.
        RecyclerView.ViewHolder first = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(first, 0);
        assertEquals("Engine temperature", text(first.itemView, R.id.sensor_title));
        assertTrue(text(first.itemView, R.id.sensor_value).startsWith("88"));
        // The sensor's age is shown as "2 min".
        assertEquals("2 min", text(first.itemView, R.id.sensor_time));

        // a row handed on to the tank, in the dialog and in the unit's strip on Home, keeps no
        // icon or tint of the engine temperature
        RecyclerView strip = AppRunner.unitRow(home, 101).findViewById(R.id.sensor_data_list);
        for (RecyclerView sensors : Arrays.asList(list, strip)) {
            // One holder bound to row 0 and then row 1 stands in for a recycled row; after the
            // second bind the unknown icon must leave no drawable and no color filter.
            RecyclerView.ViewHolder row = sensors.getAdapter().createViewHolder(sensors, 0);
            sensors.getAdapter().bindViewHolder(row, 0);
            sensors.getAdapter().bindViewHolder(row, 1);
            ImageView icon = row.itemView.findViewById(R.id.sensor_icon);
            assertNull(icon.getDrawable());
            assertNull(icon.getColorFilter());
        }
    }

    @Test
    public void navigateToAUnit() {
        HomeFragment home = home();
        // Cleared so the next assertion sees that navigating sends exactly one unitInfo request.
        server.requests.clear();
        choose(home, 101, 1035);
        Intent navigation = started(home.getActivity());
        assertEquals(Arrays.asList("unitInfo"), server.requests);
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        JSONArray last = lastPoint(101);
        // The navigation target uses fields 2 and 3 of the unit's newest track point, separated by
        // a comma.
        assertEquals("google.navigation:q=" + last.getDouble(2) + "," + last.getDouble(3), navigation.getDataString());
    }

    @Test
    public void routePlansOpenDirections() {
        // The route plan item (1039) is offered only when Maps is installed.
        installMaps();
        HomeFragment home = home();
        Activity activity = home.getActivity();

        choose(home, 101, 1039);
        // For unit 101 the item goes straight to a Maps directions URL with origin, waypoints
        // joined by "|" and destination.
        assertEquals("https://www.google.com/maps/dir/?api=1&origin=49.1951,16.6068&waypoints=49.262,16.91|49.472,17.096"
                + "&destination=49.5938,17.2509", started(activity).getDataString());

        // For unit 103 a RouteListActivity is asked for instead; Robolectric only records that
        // request, so the test starts the activity itself with the same intent.
        choose(home, 103, 1039);
        Intent intent = started(activity);
        assertEquals(RouteListActivity.class.getName(), intent.getComponent().getClassName());
        Activity routes = AppRunner.start(RouteListActivity.class, intent);
        RouteListFragment list = AppRunner.fragment((FragmentActivity) routes, RouteListFragment.class.getName());
        ListView view = list.getListView();
        assertEquals(2, view.getAdapter().getCount());
        View second = view.getAdapter().getView(1, null, view);
        assertEquals("Prostejov farm run", text(second, R.id.title));
        // Picking the second route opens directions with origin and destination only, with no
        // waypoints parameter.
        view.performItemClick(second, 1, 1);
        assertEquals("https://www.google.com/maps/dir/?api=1&origin=49.5938,17.2509&destination=49.4935,17.0842",
                started(routes).getDataString());
    }

    @Test
    public void homeRunsTheWatchRequestOnce() {
        // the watch asked for the realtime map of the trailer before the app was open
        Configuration.set(app, "action_unit", "103");
        // The action code picks the job: 1 starts the realtime map with that unit in unit_list, 2
        // starts navigation and 3 starts NotificationActivity.
        Configuration.set(app, "action_for_unit", 1);
        HomeFragment home = home();
        Activity activity = home.getActivity();
        Intent realtime = started(activity);
        assertEquals(MapRealtimeActivity.class.getName(), realtime.getComponent().getClassName());
        ArrayList<Unit> units = realtime.getParcelableArrayListExtra("unit_list");
        assertEquals(103, units.get(0).getId().intValue());

        AppRunner.leave(activity);
        // Each new request is written while Home is in the background, so it runs when Home comes
        // back to the front.
        Configuration.set(app, "action_unit", "101");
        Configuration.set(app, "action_for_unit", 2);
        AppRunner.comeBack(activity);
        JSONArray last = lastPoint(101);
        assertEquals("google.navigation:q=" + last.getDouble(2) + "," + last.getDouble(3), started(activity).getDataString());

        AppRunner.leave(activity);
        Configuration.set(app, "action_for_unit", 3);
        AppRunner.comeBack(activity);
        assertEquals(NotificationActivity.class.getName(), started(activity).getComponent().getClassName());

        // Coming back without a new request starts nothing, even after a second of looper time, so
        // each request runs only once.
        AppRunner.leave(activity);
        AppRunner.comeBack(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void licenceDecidesHowAUnitIsShown() {
        // Shows hidden units, so unit 104 is listed between 101 and 102.
        Configuration.set(app, "show_hidden_gps_unit", true);
        // the Ford sends no speed
        lastPoint(102).put(4, -1);
        HomeFragment home = home();
        assertEquals(Arrays.asList(101, 104, 102, 103, 105), listed(home));

        View ok = AppRunner.unitRow(home, 101);
        assertEquals(View.VISIBLE, ok.findViewById(R.id.rt).getVisibility());
        View expired = AppRunner.unitRow(home, 102);
        // An expired unit shows the expiry text, no time, no realtime checkbox and no long press.
        assertEquals(app.getString(R.string.licence_already_expired), text(expired, R.id.unitposition));
        assertEquals("", text(expired, R.id.unittime));
        assertEquals(View.INVISIBLE, expired.findViewById(R.id.rt).getVisibility());
        assertFalse(expired.isLongClickable());
        assertTrue(ok.isLongClickable());
        // the Skoda's row handed on to the Ford, first in the Olomouc depot, offers no quick realtime
        // and shows no speed
        home.unitAdapter.getChildView(1, 0, false, ok, home.expListView);
        assertEquals("Ford Transit", text(ok, R.id.unittitle));
        assertFalse(ok.isLongClickable());
        assertEquals("", text(ok, R.id.speed));
        assertEquals(app.getString(R.string.unit_status_hidden), text(AppRunner.unitRow(home, 104), R.id.unitposition));

        // Licence 0 and 4 turn into the not-in-operation and frozen texts after the reload; the
        // wait is on unit 103 because its licence is one of the values changed.
        server.data.unit(101).put("license", 0);
        server.data.unit(103).put("license", 4);
        home.getActivity().findViewById(R.id.btnreload).performClick();
        AppRunner.waitUntil(() -> unit(home, 103).getLicense() == 4);
        assertEquals(app.getString(R.string.licence_not_operation), text(AppRunner.unitRow(home, 101), R.id.unitposition));
        assertEquals(app.getString(R.string.licence_frozen), text(AppRunner.unitRow(home, 103), R.id.unitposition));
        // A unit that is not in operation offers only item 1027 in its menu.
        assertEquals(set(1027), menu(home, 101));
    }

    @Test
    public void menuItemsFollowPermissionsAndRole() {
        installMaps();
        HomeFragment home = home();
        // Unit 101 gets all 15 items; unit 103 and the expired unit 102 get fewer, by their
        // permissions and licence.
        assertEquals(set(1030, 1029, 1025, 1033, 1040, 1027, 1038, 1035, 1039, 1041, 1036, 1031, 1034, 1028, 1032),
                menu(home, 101));
        assertEquals(set(1030, 1025, 1033, 1038, 1035, 1039, 1028, 1032), menu(home, 103));
        assertEquals(set(1033, 1027, 1032), menu(home, 102));
        assertTrue(home.realtimeMenuItem.isVisible());
    }

    @Test
    public void ordinaryUserSeesNoUnitSettingsHiddenUnitsOrGroupSelector() {
        Configuration.set(app, "show_hidden_gps_unit", true);
        // Flags 0 takes the dispatch user's rights away; even with hidden units enabled, 104 is
        // not listed for them.
        server.data.user("dispatch").put("flags", 0);
        HomeFragment home = home("dispatch", "radio");
        assertEquals(Arrays.asList(101, 102, 103, 105), listed(home));
        // Same as the driver's set for unit 101 but without 1032 and without 1039, since Maps is
        // not installed here.
        assertEquals(set(1030, 1029, 1025, 1033, 1040, 1027, 1038, 1035, 1041, 1036, 1031, 1034, 1028), menu(home, 101));
        assertEquals(View.GONE, home.changeGroup.getVisibility());
        // its units' status is asked for every minute as well
        server.requests.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        AppRunner.waitUntil(() -> server.requests.contains("unitsStatus"));
    }

    /** Home made anew while its units' status was being asked for asks for it again afterwards. */
    @Test
    public void statusRefreshedAfterHomeIsMadeAnew() {
        HomeFragment home = home();
        Activity turned;
        // The click and the turn run inside a block synchronized on the server object, so any work
        // that synchronizes on that object waits until Home has been made anew.
        synchronized (server) {
            home.getView().findViewById(R.id.btnreload).performClick();
            turned = AppRunner.turn(home.getActivity());
        }
        HomeFragment again = AppRunner.fragment((FragmentActivity) turned, HomeFragment.class.getName());
        // The new fragment must load its list and send unitsStatus itself.
        AppRunner.waitUntil(() -> !again.unitList.isEmpty() && server.requests.contains("unitsStatus"));
        server.requests.clear();
        // A second reload in the new fragment must still send unitsStatus, so the request pending
        // in the old fragment does not block it.
        again.getView().findViewById(R.id.btnreload).performClick();
        AppRunner.waitUntil(() -> server.requests.contains("unitsStatus"));
    }

    /** The unit list's retry question, left from a failed load, goes when Home is made anew and loads the list. */
    @Test
    public void retryQuestionOfTheUnitListGoesWhenHomeIsMadeAnew() {
        HomeFragment home = home();
        // The server address is saved and pointed elsewhere so the reload fails and leaves the
        // TryAgainDialog; it is restored before the turn so the new Home can load.
        String host = AppState.serverAddress;
        AppState.serverAddress = "unreachable.example";
        home.reload();
        AppRunner.fragment(home.getActivity(), TryAgainDialog.getTag(2));
        AppState.serverAddress = host;
        FragmentActivity turned = (FragmentActivity) AppRunner.turn(home.getActivity());
        HomeFragment again = AppRunner.fragment(turned, HomeFragment.class.getName());
        AppRunner.waitUntil(() -> !again.unitList.isEmpty());
        // After the turn, the fragment manager holds no retry question under that tag.
        assertNull(turned.getSupportFragmentManager().findFragmentByTag(TryAgainDialog.getTag(2)));
    }

    @Test
    public void statusIsPolledEveryMinuteWhileHomeIsShown() throws Exception {
        HomeFragment home = home();
        Activity activity = home.getActivity();

        server.requests.clear();
        server.data.unit(102).put("license", 2);
        // One minute of main-looper time triggers one poll, and only unitsStatus is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        AppRunner.waitUntil(() -> unit(home, 102).isLicenseOk());
        assertEquals(Arrays.asList("unitsStatus"), server.requests);

        // a unit the server no longer reports counts as expired
        server.data.unit(103).put("group", 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        AppRunner.waitUntil(() -> unit(home, 103).getLicense() == 1);

        // a unit the list lacks makes it load again
        server.data.unit(103).put("group", 10);
        // A copy of unit 201 with id 106 in group 10 is a unit the list lacks, so the next poll
        // sends unitsStatus and then unitList.
        JSONObject added = new JSONObject(server.data.unit(201).toString()).put("id", 106).put("group", 10).put("title", "Skoda Fabia");
        server.data.set.getJSONArray("units").put(added);
        server.requests.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        AppRunner.waitUntil(() -> listed(home).contains(106));
        assertEquals(Arrays.asList("unitsStatus", "unitList"), server.requests);

        // none while Home is not shown
        AppRunner.leave(activity);
        server.requests.clear();
        // 130 seconds covers two polling periods; the sleep and the final idle give any request
        // still under way time to finish and post its result before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(130));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.requests.isEmpty());
    }
}
