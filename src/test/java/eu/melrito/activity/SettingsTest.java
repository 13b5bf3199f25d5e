/*
 * Drives the app under Robolectric against a FleetServer test server to check what the settings
 * screen and the QR position log change. Each test signs in through the splash screen with home()
 * and reaches features by drawer item id through drawer(). scan() walks the QR path by answering
 * the scanner's result and then feeding a location fix. The tests read back what the server
 * recorded in server.data and server.requests. The settings and dormancy tests change values on
 * SettingActivity, leave it and return to the calling screen, then check window flags, unit rows,
 * alarms and RefreshNotificationService.isDormancy().
 */
package eu.melrito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import eu.melrito.AppRunner;
import eu.melrito.fragments.HomeFragment;
import eu.melrito.fragments.NavigationDrawerFragment;
import eu.melrito.model.NavigationDrawerItem;
import eu.melrito.model.unit.Unit;
import eu.melrito.service.RefreshNotificationService;

import fleetserver.FleetServer;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import libs.org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import seven.solution.R;

/** App settings and dormancy hours, and logging the phone's position against a QR code (Home's drawer). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set in setUp before each test and set again inside
     * qrLoggingNeedsFlagShowsErrorsAndRetriesOffline; requests() and the record checks read
     * whichever instance it holds last.
     */
    private FleetServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRunner.server();
    }

    /**
     * Stores the login first so the splash screen goes on to Home rather than to sign-in;
     * AppRunner.next returns the screen the splash started, and the cast throws ClassCastException
     * if that screen is not Home.
     */
    static HomeActivity home(String nick, String pass) {
        AppRunner.storeLogin(nick, pass);
        return (HomeActivity) AppRunner.next(AppRunner.start(SplashScreenActivity.class, new Intent()));
    }

    /**
     * Drawer items are addressed by their id; indexOf turns the id into the list position that
     * selectItem expects.
     */
    static void drawer(HomeActivity home, int item) {
        home.getNavigationDrawerFragment().selectItem(NavigationDrawerFragment.indexOf(item));
    }

    /**
     * Counts how many requests of that name the server recorded, reading the list while holding
     * the server's monitor; for example it gives 2 for unitList after Home has loaded its units
     * twice.
     */
    private int requests(String name) {
        synchronized (server) {
            return Collections.frequency(server.requests, name);
        }
    }

    /** The scanner reads the code and the phone finds its position. */
    static void scan(HomeActivity home, String code) {
        // Drawer item 6 must start the barcode scanner for a result. The test plays the scanner's
        // part by handing back a QR result carrying the code, and it expects the dialog tagged 44
        // to be showing.
        drawer(home, 6);
        ShadowActivity.IntentForResult scanner = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanner.intent.getComponent().getClassName());
        Intent result = new Intent();
        result.putExtra("SCAN_RESULT", code);
        result.putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        shadowOf(home).receiveResult(scanner.intent, Activity.RESULT_OK, result);
        AppRunner.fragment(home, "44");

        // The same fix is sent through both the GPS and network providers, so whichever one the
        // app listens on receives it; each fix is stamped with the current time and carries the
        // coordinates later read from the check-in.
        LocationManager locations = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(49.2);
            location.setLongitude(16.61);
            location.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(location);
        }
    }

    @Test
    public void qrCodeLogsPosition() {
        // Fine location is granted up front so a permission prompt does not hold the position
        // request; checkActivities(true) makes Robolectric reject starting an activity that
        // nothing in the manifest resolves, so the scanner intent must resolve.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        HomeActivity home = home("driver", "secret");
        // The drawer item is visible for this driver; the next test shows it hidden for a user
        // without the flag.
        NavigationDrawerItem item = (NavigationDrawerItem) home.getNavigationDrawerFragment().adapter.getItem(NavigationDrawerFragment.indexOf(6));
        assertTrue(item.isVisible());

        scan(home, "FC-CP-BRNO-GATE");
        // The toast ends the flow: the position was sent, the dialog tagged 44 is gone, and no
        // location listener is left registered.
        AppRunner.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(home.getString(R.string.position_logged_successfully), ShadowToast.getTextOfLatestToast());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("44"));
        // one position goes out, and no more are asked for
        assertTrue(shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
        // The first check-in stored by the server carries the scanned code, the signed-in nick and
        // the simulated coordinates, each compared within 1e-9.
        @SuppressWarnings("unchecked")
        JSONObject checkIn = ((List<JSONObject>) server.data.other.get("checkIns")).get(0);
        assertEquals("FC-CP-BRNO-GATE", checkIn.getString("code"));
        assertEquals("driver", checkIn.getString("user"));
        assertEquals(49.2, checkIn.getDouble("lat"), 1e-9);
        assertEquals(16.61, checkIn.getDouble("lng"), 1e-9);
    }

    @Test
    public void qrLoggingNeedsFlagShowsErrorsAndRetriesOffline() throws Exception {
        // a user without flag 2 has no such drawer item
        HomeActivity other = home("dispatch", "radio");
        assertFalse(((NavigationDrawerItem) other.getNavigationDrawerFragment().adapter.getItem(NavigationDrawerFragment.indexOf(6))).isVisible());

        // The same call that setUp makes is repeated here, and the request counts below read this
        // instance.
        server = AppRunner.server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity home = home("driver", "secret");

        // the server's errors are shown one a line
        scan(home, "FC-CP-NOWHERE");
        DialogFragment error = AppRunner.fragment(home, "45");
        // The message ends in a newline because each server error takes its own line, so a single
        // error gives one line followed by its break.
        assertEquals("Unknown code: FC-CP-NOWHERE\n", shadowOf((AlertDialog) error.getDialog()).getMessage().toString());
        error.dismiss();

        // offline nothing is sent; the position goes out when the screen is back and online
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that it can be restored after the offline part.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        scan(home, "FC-CP-BRNO-GATE");
        // resendPositon is the flag Home sets when a position could not go out. The count stays at
        // 1, that one request being the earlier FC-CP-NOWHERE scan, so nothing was sent while
        // offline.
        AppRunner.waitUntil(() -> home.resendPositon);
        assertEquals(1, requests("logLocationByCode"));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Leaving and returning to Home with the network restored sends the held position. The
        // wait ends once the server holds a check-in; after that the flag is cleared and the count
        // reaches 2.
        AppRunner.leave(home);
        AppRunner.comeBack(home);
        AppRunner.waitUntil(() -> server.data.other.containsKey("checkIns"));
        assertFalse(home.resendPositon);
        assertEquals(2, requests("logLocationByCode"));
    }

    /** The row Home shows for the unit. */
    static View row(HomeFragment home, Unit unit) {
        // Walks every group and child of the expandable unit list and matches units by id rather
        // than by object. The matching child's view is built with no view to reuse, so its text
        // reflects the current settings. Throws AssertionError when no row matches.
        for (int g = 0; g < home.unitAdapter.getGroupCount(); g++) {
            for (int c = 0; c < home.unitAdapter.getChildrenCount(g); c++) {
                if (((Unit) home.unitAdapter.getChild(g, c)).getId().equals(unit.getId())) {
                    return home.unitAdapter.getChildView(g, c, false, null, home.expListView);
                }
            }
        }
        throw new AssertionError("no row for unit " + unit.getId());
    }

    @Test
    public void settingsSavedTakeEffect() {
        HomeActivity home = home("driver", "secret");
        HomeFragment units = AppRunner.fragment(home, HomeFragment.class.getName());
        AppRunner.waitUntil(() -> units.unitAdapter != null && !units.unitList.isEmpty());
        Unit car = null;
        for (Unit unit : units.unitList) {
            if (!unit.isTracker() && unit.getLastMeter().monthDistance != null && unit.getLastMeter().monthDistance > 0) {
                car = unit;
            }
        }
        String month = car.getLastMeter().monthDistance.toString();
        // Before the change the extra text does not begin with the month distance; for a distance
        // of 1234 it does not start with "1234 ".
        assertFalse(((TextView) row(units, car).findViewById(R.id.extra)).getText().toString().startsWith(month + " "));

        // Drawer item 7 opens SettingActivity. Home is left here and comes back at the end, which
        // is when the new settings show on it.
        drawer(home, 7);
        SettingActivity settings = (SettingActivity) AppRunner.next(home);
        AppRunner.leave(home);
        settings.findViewById(R.id.checkBoxFullscreen).performClick();
        settings.findViewById(R.id.checkBoxScreenOn).performClick();
        settings.findViewById(R.id.extraDinstanceBtn).performClick();
        // Position 1 of the list in dialog 41 is the month-distance option, as the label asserted
        // next shows.
        DialogFragment distance = AppRunner.fragment(settings, "41");
        ((AlertDialog) distance.getDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("Distance this month", ((TextView) settings.findViewById(R.id.textviewExtraDinstanceValue)).getText().toString());
        ((SeekBar) settings.findViewById(R.id.seekBar)).setProgress(500);
        // Seek bar progress 500 shows as 4h, and the same setting later gives an alarm interval of
        // 240 minutes.
        assertEquals("4h", ((TextView) settings.findViewById(R.id.refreshTime)).getText().toString());
        // OK saves and finishes the settings; returning to Home then applies fullscreen and
        // keep-screen-on to its window and reloads the unit list.
        settings.findViewById(R.id.ok_button).performClick();
        assertTrue(settings.isFinishing());
        AppRunner.leave(settings);
        AppRunner.comeBack(home);

        int flags = home.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // unitList reaching 2 means Home asked for its units again after returning, one request
        // from the first load and one after the settings; the row then starts with the month
        // distance.
        AppRunner.waitUntil(() -> requests("unitList") == 2 && !units.unitList.isEmpty());
        assertTrue(((TextView) row(units, car).findViewById(R.id.extra)).getText().toString().startsWith(month + " "));
        AlarmManager alarms = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // Exactly one repeating alarm is scheduled, every 240 × 60 × 1000 = 14,400,000 ms to match
        // the 4h shown, and its pending intent targets RefreshNotificationService.
        assertEquals(1, scheduled.size());
        assertEquals(240 * 60 * 1000L, scheduled.get(0).getIntervalMs());
        assertEquals(RefreshNotificationService.class.getName(), shadowOf(scheduled.get(0).operation).getSavedIntent().getComponent().getClassName());
    }

    /** The dormancy hours from..to set in the time pickers, minutes of the day. */
    static void setDormancy(SettingActivity settings, int from, int to) {
        // Option 2 of the dialog tagged 39 opens DormancyActivity. Minutes of the day are split
        // into hour and minute, so 1350 gives 22 and 30. Finishing that activity and coming back
        // to settings makes the screen show the new range.
        settings.findViewById(R.id.dormacyBtn).performClick();
        AppRunner.choose(settings, "39", 2);
        DormancyActivity dormancy = (DormancyActivity) AppRunner.next(settings);
        AppRunner.leave(settings);
        dormancy.timeFrom.setCurrentHour(from / 60);
        dormancy.timeFrom.setCurrentMinute(from % 60);
        dormancy.timeTo.setCurrentHour(to / 60);
        dormancy.timeTo.setCurrentMinute(to % 60);
        dormancy.finish();
        AppRunner.leave(dormancy);
        AppRunner.comeBack(settings);
    }

    static String shown(SettingActivity settings) {
        return ((TextView) settings.findViewById(R.id.dormancyValue)).getText().toString();
    }

    @Test
    public void dormancyHours() {
        // One service is created here and queried after every change, so each isDormancy call must
        // see the hours set last.
        SettingActivity settings = AppRunner.start(SettingActivity.class, new Intent());
        RefreshNotificationService service = Robolectric.buildService(RefreshNotificationService.class).create().get();
        assertEquals("00:00 - 06:00", shown(settings));

        setDormancy(settings, 22 * 60 + 30, 5 * 60 + 15);
        assertEquals("22:30 - 05:15", shown(settings));

        // Offsets are taken modulo 1440 around the current minute, so +1410 is 30 minutes ago and
        // +1380 is an hour ago. At 10:00 (600) the ranges are 09:30-10:30 (dormant), 11:00-12:00
        // (not), 11:00-10:30 wrapping (dormant) and 11:00-09:00 wrapping (not). Near midnight the
        // bounds wrap too: at 23:50 the first range is 23:20-00:20.
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // hours from..to are dormant, and wrap past midnight when from comes after to
        setDormancy(settings, (minute + 1410) % 1440, (minute + 30) % 1440);
        assertTrue(service.isDormancy());
        setDormancy(settings, (minute + 60) % 1440, (minute + 120) % 1440);
        assertFalse(service.isDormancy());
        setDormancy(settings, (minute + 60) % 1440, (minute + 30) % 1440);
        assertTrue(service.isDormancy());
        setDormancy(settings, (minute + 60) % 1440, (minute + 1380) % 1440);
        assertFalse(service.isDormancy());

        // deleted hours are never dormant
        setDormancy(settings, (minute + 1410) % 1440, (minute + 30) % 1440);
        // Option 3 of the same dialog deletes the hours. The label falls back to the not-set text,
        // and isDormancy is false even though the range set last contained the current minute.
        settings.findViewById(R.id.dormacyBtn).performClick();
        AppRunner.choose(settings, "39", 3);
        assertEquals(settings.getString(R.string.wear_setting_dormancy_no_set), shown(settings));
        assertFalse(service.isDormancy());
    }
}
