/*
 * Tests of a unit's feature screens, each reached from Home by tapping the unit's row and a code
 * in the unit menu. home() logs in through a stored login and waits for the unit list; unitMenu
 * opens one screen, which AppRunner.next returns. The tests then work its views and dialogs.
 * Results are checked on screen and against the in-process FleetServer: its per-unit data, its
 * shared set and other maps, and its list of request names. Several tests count or filter those
 * names to prove what the app asked for and in which order. Work the app posts to the main looper
 * runs only when a test idles it, so click() and the tap helpers idle after each press, and
 * waitUntil covers answers that arrive from the server.
 */
package eu.melrito.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.Marker;

import eu.melrito.AppRunner;
import eu.melrito.activity.ActionButtonActivity;
import eu.melrito.activity.ActionButtonActivityTablet;
import eu.melrito.activity.ContractsActivity;
import eu.melrito.activity.ContractsActivityTablet;
import eu.melrito.activity.SmsActivity;
import eu.melrito.activity.SplashScreenActivity;
import eu.melrito.activity.TripRequestActivity;
import eu.melrito.activity.UnitSettingsActivity;
import eu.melrito.activity.VideoActivity;
import eu.melrito.dialog.ContractAssignDialog;
import eu.melrito.framework.MyGoogleMapFragment;
import eu.melrito.model.unit.Unit;

import fleetserver.FleetServer;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import libs.org.json.JSONArray;
import libs.org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import seven.solution.R;

/** SMS localization, cameras, unit settings, contracts, action buttons and trip requests of a unit. */
@RunWith(RobolectricTestRunner.class)
public class UnitFeaturesTest {

    /**
     * A fresh server from AppRunner.server() for every test. Tests write into its data, as with
     * the emptied track, to change what it answers.
     */
    private FleetServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRunner.server();
    }

    /** Home after the stored login, its unit list loaded. */
    static HomeFragment home() {
        // The stored login lets the splash screen lead on to Home, whose fragment is looked up
        // next.
        AppRunner.storeLogin("driver", "secret");
        FragmentActivity home = (FragmentActivity) AppRunner.next(AppRunner.start(SplashScreenActivity.class, new Intent()));
        HomeFragment fragment = AppRunner.fragment(home, HomeFragment.class.getName());
        // Both the adapter and a non-empty list are needed before unitRow or unit() can find a
        // unit's row.
        AppRunner.waitUntil(() -> fragment.unitAdapter != null && !fragment.unitList.isEmpty());
        return fragment;
    }

    /** Taps the unit's row on Home and the item `code` of the unit menu that opens. */
    static void unitMenu(HomeFragment home, int unitId, int code) {
        // Tapping the row opens the unit menu dialog tagged "24", where `code` picks the item.
        AppRunner.unitRow(home, unitId).performClick();
        AppRunner.choose(home.getActivity(), "24", code);
    }

    /** The unit's entry in Home's list. */
    static Unit unit(HomeFragment home, int unitId) {
        // A linear search over Home's current list. A missing unit throws AssertionError with the
        // id, so the test fails with a clear message instead of hitting a null later.
        for (Unit unit : home.unitList) {
            if (unit.getId() == unitId) {
                return unit;
            }
        }
        throw new AssertionError("no unit " + unitId);
    }

    private JSONObject serverUnit(int id) {
        // Returns the server's record of the unit; changes the app saves show up here, and writes
        // made here change what the server answers.
        return server.data.unit(id);
    }

    private static void click(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        // Idling the main looper runs whatever the button's listener posted. The trip request
        // tests rely on this: the time dialog must exist right after the date dialog's OK.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smsLocalizationShowsThePositionOnTheMap() {
        HomeFragment home = home();
        unitMenu(home, 101, 1028);
        // Dialog "42" must be confirmed before the SMS screen starts.
        click(AppRunner.fragment(home.getActivity(), "42"), DialogInterface.BUTTON_POSITIVE);
        SmsActivity sms = (SmsActivity) AppRunner.next(home.getActivity());
        SmsLocalizationFragment fragment = AppRunner.fragment(sms, SmsLocalizationFragment.class.getName());

        // the messages of the progress dialog while the SMS goes out and the unit answers
        Set<String> messages = new LinkedHashSet<>();
        AppRunner.waitUntil(() -> {
            // The progress dialog, tagged "1", may be absent between states, hence both null
            // checks.
            DialogFragment progress = (DialogFragment) sms.getSupportFragmentManager().findFragmentByTag("1");
            if (progress != null && progress.getDialog() != null) {
                messages.add(shadowOf((ProgressDialog) progress.getDialog()).getMessage().toString());
            }
            // The loop ends once the server has answered smsState twice; the message set is filled
            // as a side effect of each poll.
            return Collections.frequency(server.requests, "smsState") == 2;
        });
        assertTrue(messages.contains(sms.getString(R.string.sms_waiting_for_reply)));
        // The position arrives only after the SMS states, through a later request.
        AppRunner.waitUntil(() -> fragment.position != null);

        GoogleMap map = ((MyGoogleMapFragment) AppRunner.fragment(sms, MyGoogleMapFragment.class.getName())).getMap();
        List<JSONArray> track = server.data.track(serverUnit(101));
        // The marker must sit on the unit's most recent track entry, whose fields 2 and 3 hold
        // latitude and longitude.
        JSONArray last = track.get(track.size() - 1);
        Marker marker = map.getMarkers().get(0);
        assertEquals("Skoda Octavia", marker.getTitle());
        assertEquals(last.getDouble(2), marker.getPosition().latitude, 1e-6);
        assertEquals(last.getDouble(3), marker.getPosition().longitude, 1e-6);
        // The snippet ends with field 1 of the server's position record for that last entry.
        assertTrue(marker.getSnippet().endsWith(server.data.position(serverUnit(101), last).getString(1)));
        // The progress dialog is gone once the position is shown.
        assertEquals(null, sms.getSupportFragmentManager().findFragmentByTag("1"));
        // Only requests starting with "sms" or named unitLocation are kept, so other traffic does
        // not matter. The expected order is one send, two state checks, then the position.
        assertEquals(List.of("smsLocalization", "smsState", "smsState", "unitLocation"), server.requests.stream()
                .filter(r -> r.startsWith("sms") || r.equals("unitLocation")).collect(Collectors.toList()));
    }

    @Test
    public void camerasOfTheUnitToChooseFrom() {
        HomeFragment home = home();
        unitMenu(home, 101, 1029);
        VideoActivity video = (VideoActivity) AppRunner.next(home.getActivity());
        VideoFragment fragment = AppRunner.fragment(video, VideoFragment.class.getName());
        // selectedCamera is set once the camera list has loaded.
        AppRunner.waitUntil(() -> fragment.selectedCamera != null);

        Spinner cameras = video.findViewById(R.id.camera);
        assertEquals(View.VISIBLE, cameras.getVisibility());
        assertEquals(2, cameras.getCount());
        assertEquals("Front camera", cameras.getItemAtPosition(0));
        assertEquals("Cabin camera", cameras.getItemAtPosition(1));
        assertEquals("Front camera", fragment.selectedCamera.getDescription());

        // the first camera's picture, sized for the screen; the second camera's shows another picture
        AppRunner.waitUntil(() -> picture(video) != null);
        Bitmap front = picture(video);
        // The picture is sized to the fragment's width and height, which the test reads back from
        // the fragment.
        assertEquals(fragment.width, front.getWidth());
        assertEquals(fragment.height, front.getHeight());

        cameras.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cabin camera", fragment.selectedCamera.getDescription());
        // front still holds the first picture, so a different pixel at (0, 0) shows that the
        // second camera's picture has replaced it.
        AppRunner.waitUntil(() -> picture(video).getPixel(0, 0) != front.getPixel(0, 0));

        // one picture at a time is asked for, however often a camera is chosen: from here on the
        // pictures asked for are held, not fetched
        List<Runnable> asked = new CopyOnWriteArrayList<>();
        // From here on, AsyncTask work is recorded in `asked` instead of run. The copy-on-write
        // list lets the waitUntil lambda read it while tasks are added.
        ShadowPausedAsyncTask.overrideExecutor(asked::add);
        // Waits for the next picture request, which is now held and never finishes.
        AppRunner.waitUntil(() -> !asked.isEmpty());
        cameras.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Choosing the first camera again and waiting 5 s adds no request while the held one is
        // open, so the count stays at 1.
        assertEquals(1, asked.size());
    }

    /** The picture the video screen shows, if any. */
    private static Bitmap picture(VideoActivity video) {
        Drawable shown = ((ImageView) video.findViewById(R.id.video)).getDrawable();
        // Null when nothing is shown yet or the drawable is not a bitmap, which lets waitUntil
        // poll it.
        return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
    }

    @Test
    public void unitSettingsSavedAndHomeReloads() {
        HomeFragment home = home();
        unitMenu(home, 101, 1032);
        UnitSettingsActivity settings = (UnitSettingsActivity) AppRunner.next(home.getActivity());
        UnitSettingsFragment fragment = AppRunner.fragment(settings, UnitSettingsFragment.class.getName());
        // imei is filled once the unit's settings have loaded.
        AppRunner.waitUntil(() -> fragment.imei != null);

        assertEquals("FM-4200 (03.28.07)", ((TextView) settings.findViewById(R.id.modul)).getText().toString());
        assertEquals("356307042441013", fragment.imeiView.getText().toString());
        assertEquals("+420603123456", fragment.phoneNumberView.getText().toString());
        assertEquals("Skoda Octavia", fragment.titleView.getText().toString());
        assertEquals("OCT1", fragment.shortTitleView.getText().toString());
        assertEquals("1BA 2345", fragment.licencePlateView.getText().toString());
        assertTrue(fragment.gprsView.isChecked());

        fragment.titleView.setText("Octavia Combi");
        fragment.licencePlateView.setText("2BB 1111");
        fragment.gprsView.setChecked(false);
        settings.findViewById(R.id.btn_save).performClick();
        // Saving finishes the screen with RESULT_OK only after the server accepted the values.
        AppRunner.waitUntil(settings::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("Octavia Combi", serverUnit(101).getString("title"));
        assertEquals("2BB 1111", serverUnit(101).getString("plate"));
        // An unchecked GPRS box is stored as 0 under the unit's gps object.
        assertEquals(0, serverUnit(101).getJSONObject("gps").getInt("gprs"));

        // The unitList count before returning. The RESULT_OK result makes Home reload once, so the
        // wait expects exactly one more request and a filled list.
        int lists = Collections.frequency(server.requests, "unitList");
        AppRunner.returnTo(home.getActivity(), settings);
        AppRunner.waitUntil(() -> Collections.frequency(server.requests, "unitList") == lists + 1
                && !home.unitList.isEmpty());
        // Home's own Unit object carries the new title only after that reload.
        AppRunner.waitUntil(() -> unit(home, 101).getTitle().equals("Octavia Combi"));
    }

    /** The contract rows of a group of the list (0 assigned, 1 unassigned) as shown. */
    private static String titles(ContractsFragment fragment, int group) {
        // Each row's title as the adapter renders it, with ';' after each. An empty group gives
        // "". For example, two rows give "A;B;".
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < fragment.adapter.getChildrenCount(group); i++) {
            View row = fragment.adapter.getChildView(group, i, false, null, fragment.listView);
            titles.append(((TextView) row.findViewById(R.id.textViewTitle)).getText()).append(';');
        }
        return titles.toString();
    }

    /** Taps a contract row of the list. */
    private static void tapContract(ContractsFragment fragment, int group, int child) {
        ExpandableListView list = fragment.listView;
        // performItemClick takes a position in the flat list of groups and children, so the group
        // and child are packed and converted first.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(null, flat, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void contractsListedSearchedAndAssigned() {
        HomeFragment home = home();
        unitMenu(home, 101, 1034);
        ContractsActivity contracts = (ContractsActivity) AppRunner.next(home.getActivity());
        ContractsFragment fragment = AppRunner.fragment(contracts, ContractsFragment.class.getName());
        AppRunner.waitUntil(() -> fragment.adapter != null);
        // At first, one contract is assigned and two are not.
        assertEquals("Waste collection (WC-2024-17);", titles(fragment, 0));
        assertEquals("Medical supplies (MS-0042);Winter maintenance (WM-2023-05);", titles(fragment, 1));

        // The search matches regardless of case and filters both groups; under "medical", the
        // assigned group is empty.
        fragment.searchBox.setText("medical");
        AppRunner.waitUntil(() -> fragment.adapter.getChildrenCount(1) == 1);
        assertEquals("", titles(fragment, 0));
        assertEquals("Medical supplies (MS-0042);", titles(fragment, 1));

        tapContract(fragment, 1, 0);
        // Item 0 of the contract menu "34" opens the assign dialog "35".
        AppRunner.choose(contracts, "34", 0);
        ContractAssignDialog assign = AppRunner.fragment(contracts, "35");
        assign.historyTag.setText("MED-7");
        assign.rootView.findViewById(R.id.btn_save).performClick();
        // After the save, the list is reloaded and the assigned group holds the old and the new
        // contract.
        AppRunner.waitUntil(() -> fragment.adapter.getChildrenCount(0) == 2);
        // The dialog is removed only on success.
        assertFalse(assign.isAdded());

        fragment.searchBox.setText("");
        AppRunner.waitUntil(() -> fragment.adapter.getChildrenCount(1) == 1);
        // The new assignment is listed after the existing one.
        assertEquals("Waste collection (WC-2024-17);Medical supplies (MS-0042);", titles(fragment, 0));
        View row = fragment.adapter.getChildView(0, 1, true, null, fragment.listView);
        // The assigned row shows the history tag entered in the dialog.
        assertEquals("MED-7", ((TextView) row.findViewById(R.id.textViewTagHistory)).getText().toString());
    }

    /** A row of the action button list as the adapter builds it. */
    private static View buttonRow(ActionButtonListFragmentFragment fragment, int position) {
        // A new row is built on each call, so it shows the button's current state rather than a
        // cached view.
        return fragment.adapter.getView(position, null, fragment.getListView());
    }

    private static int border(View row) {
        // The border colour is read from a ColorDrawable background; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) row.findViewById(R.id.border).getBackground()).getColor();
    }

    private static boolean spinning(View row) {
        return row.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE;
    }

    @Test
    public void actionButtonActivatedAndRefreshed() {
        HomeFragment home = home();
        unitMenu(home, 101, 1036);
        ActionButtonActivity screen = (ActionButtonActivity) AppRunner.next(home.getActivity());
        ActionButtonListFragmentFragment fragment = AppRunner.fragment(screen, ActionButtonListFragmentFragment.class.getName());
        AppRunner.waitUntil(() -> fragment.adapter != null);
        assertEquals(3, fragment.getListView().getCount());
        View immobilizer = buttonRow(fragment, 0);
        assertEquals("Immobilizer", ((TextView) immobilizer.findViewById(R.id.text)).getText().toString());
        // The first button starts gray and not spinning, while the second starts green. In these
        // tests, state 1 shows gray, 2 and 5 spin, and 8 shows green without a spinner.
        assertEquals(Color.GRAY, border(immobilizer));
        assertFalse(spinning(immobilizer));
        assertEquals(Color.GREEN, border(buttonRow(fragment, 1)));

        fragment.getListView().performItemClick(null, 0, 0);
        // Item 1 of the button menu "38" sends the command, and the button moves to state 2.
        AppRunner.choose(screen, "38", 1);
        AppRunner.waitUntil(() -> fragment.buttonList.get(0).getState() == 2);
        assertTrue(spinning(buttonRow(fragment, 0)));

        // the list asks for the states again every 15 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        AppRunner.waitUntil(() -> fragment.buttonList.get(0).getState() == 8);
        assertEquals(Color.GREEN, border(buttonRow(fragment, 0)));
        assertFalse(spinning(buttonRow(fragment, 0)));
        // The server keeps the state at index 4 of each button's array.
        assertEquals(8, serverUnit(101).getJSONArray("actionButtons").getJSONArray(0).getInt(4));
    }

    /** The buttons come while the user has left the screen; back on it, they are refreshed as ever. */
    @Test
    public void actionButtonsComeWhileTheScreenIsLeft() {
        HomeFragment home = home();
        unitMenu(home, 101, 1036);
        ActionButtonActivity screen;
        // The screen is opened and left while this thread holds the server's lock; the adapter is
        // awaited only after the lock is released.
        synchronized (server) {
            screen = (ActionButtonActivity) AppRunner.next(home.getActivity());
            AppRunner.leave(screen);
        }
        ActionButtonListFragmentFragment fragment = AppRunner.fragment(screen, ActionButtonListFragmentFragment.class.getName());
        AppRunner.waitUntil(() -> fragment.adapter != null);
        AppRunner.comeBack(screen);
        // Clearing the request names means the check below sees only requests made after coming
        // back.
        server.requests.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        AppRunner.waitUntil(() -> server.requests.contains("updateActionButtonList"));
    }

    @Test
    public void tripRequestWithPickedDepartureSaved() {
        HomeFragment home = home();
        unitMenu(home, 101, 1040);
        TripRequestActivity screen = (TripRequestActivity) AppRunner.next(home.getActivity());
        TripRequestFragment fragment = AppRunner.fragment(screen, TripRequestFragment.class.getName());

        fragment.fromPicker.performClick();
        DialogFragment date = AppRunner.fragment(screen, "dateDialog");
        ((DatePickerDialog) date.getDialog()).updateDate(2030, 4, 20);
        click(date, DialogInterface.BUTTON_POSITIVE);
        DialogFragment time = AppRunner.fragment(screen, "timeDialog");
        ((TimePickerDialog) time.getDialog()).updateTime(7, 30);
        // OK on the time dialog completes the departure; the text shows the date and time
        // together.
        click(time, DialogInterface.BUTTON_POSITIVE);
        assertEquals("20.05.2030 07:30", fragment.fromPicker.getText().toString());

        ((EditText) screen.findViewById(R.id.trip_request_crew)).setText("Kral, Novak");
        ((EditText) screen.findViewById(R.id.trip_request_origin)).setText("Brno");
        ((EditText) screen.findViewById(R.id.trip_request_destination)).setText("Olomouc");
        ((EditText) screen.findViewById(R.id.trip_request_reason)).setText("Customer visit");
        screen.findViewById(R.id.saveBtn).performClick();
        AppRunner.waitUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        JSONObject request = tripRequests().get(0);
        // the departure as the device's wall clock shows it, in epoch seconds
        assertEquals(LocalDateTime.of(2030, 5, 20, 7, 30).toEpochSecond(ZoneOffset.UTC) / 60, request.getLong("departure") / 60);
        // 0 means no arrival was picked.
        assertEquals(0, request.getLong("arrival"));
        assertEquals(101, request.getInt("unit"));
        assertEquals("Kral, Novak", request.getString("crew"));
        assertEquals("Brno", request.getString("origin"));
        assertEquals("Olomouc", request.getString("destination"));
        assertEquals("Customer visit", request.getString("reason"));
    }

    @Test
    public void tripRequestKeepsItsTimesWhenThePickersAreCancelled() {
        HomeFragment home = home();
        unitMenu(home, 101, 1040);
        TripRequestActivity screen = (TripRequestActivity) AppRunner.next(home.getActivity());
        TripRequestFragment fragment = AppRunner.fragment(screen, TripRequestFragment.class.getName());
        // The departure the form starts with, which the cancelled pickers must leave untouched.
        String departure = fragment.fromPicker.getText().toString();

        // a date for the departure, but no time
        fragment.fromPicker.performClick();
        DialogFragment date = AppRunner.fragment(screen, "dateDialog");
        ((DatePickerDialog) date.getDialog()).updateDate(2030, 4, 20);
        click(date, DialogInterface.BUTTON_POSITIVE);
        // Cancelling the time also drops the date picked just before, so the departure keeps its
        // old text.
        click(AppRunner.fragment(screen, "timeDialog"), DialogInterface.BUTTON_NEGATIVE);
        // no date for the arrival, then a date but no time
        fragment.toPicker.performClick();
        // Cancelling the date leaves the arrival empty; the second attempt fails at the time step
        // instead.
        click(AppRunner.fragment(screen, "dateDialog"), DialogInterface.BUTTON_NEGATIVE);
        fragment.toPicker.performClick();
        click(AppRunner.fragment(screen, "dateDialog"), DialogInterface.BUTTON_POSITIVE);
        click(AppRunner.fragment(screen, "timeDialog"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(departure, fragment.fromPicker.getText().toString());
        assertEquals("", fragment.toPicker.getText().toString());

        ((EditText) screen.findViewById(R.id.trip_request_origin)).setText("Brno");
        ((EditText) screen.findViewById(R.id.trip_request_destination)).setText("Olomouc");
        screen.findViewById(R.id.saveBtn).performClick();
        AppRunner.waitUntil(screen::isFinishing);
        JSONObject request = tripRequests().get(0);
        // The shown departure is parsed with the form's own pattern and compared by the minute, as
        // in the previous test.
        LocalDateTime shown = LocalDateTime.parse(departure, DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
        assertEquals(shown.toEpochSecond(ZoneOffset.UTC) / 60, request.getLong("departure") / 60);
        assertEquals(0, request.getLong("arrival"));
    }


    @Test
    public void smsLocalizationOfAUnitThatDoesNotAnswer() {
        HomeFragment home = home();
        // the tracker has never sent a position, so the SMS finds nothing
        serverUnit(103).put("track", new JSONArray());
        unitMenu(home, 103, 1028);
        click(AppRunner.fragment(home.getActivity(), "42"), DialogInterface.BUTTON_POSITIVE);
        SmsActivity sms = (SmsActivity) AppRunner.next(home.getActivity());
        SmsLocalizationFragment fragment = AppRunner.fragment(sms, SmsLocalizationFragment.class.getName());
        // the failure (5) is the second state; the app waits 5 s after it and asks for no position
        AppRunner.waitUntil(() -> Collections.frequency(server.requests, "smsState") == 2);
        AppRunner.waitUntil(() -> sms.getString(R.string.error_sms_sent).equals(ShadowToast.getTextOfLatestToast()));
        // No position is requested after the failure, and no marker or position is set.
        assertFalse(server.requests.contains("unitLocation"));
        assertEquals(null, fragment.position);
        assertTrue(((MyGoogleMapFragment) AppRunner.fragment(sms, MyGoogleMapFragment.class.getName())).getMap().getMarkers().isEmpty());
    }

    @Test
    public void unitSettingsOfATrackerAndRejectedValues() {
        HomeFragment home = home();
        unitMenu(home, 103, 1032);
        UnitSettingsActivity settings = (UnitSettingsActivity) AppRunner.next(home.getActivity());
        UnitSettingsFragment fragment = AppRunner.fragment(settings, UnitSettingsFragment.class.getName());
        AppRunner.waitUntil(() -> fragment.imei != null);
        // a tracker has no plate and no fuel
        assertEquals(View.GONE, settings.findViewById(R.id.licensePlateRow).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.tableRowFuelingType1).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.tableRowFuelingConsumption).getVisibility());

        String imei = serverUnit(103).getJSONObject("gps").getString("imei");
        // Four digits, fewer than the fifteen required, plus an empty title.
        fragment.imeiView.setText("3563");
        fragment.titleView.setText("");
        settings.findViewById(R.id.btn_save).performClick();
        AppRunner.waitUntil(() -> settings.findViewById(R.id.errors_box).getVisibility() == View.VISIBLE);
        // The errors are joined by a blank line: title first, then IMEI.
        assertEquals("Title is required\n\nIMEI must have 15 digits",
                ((TextView) settings.findViewById(R.id.errors)).getText().toString());
        assertFalse(settings.isFinishing());
        // Nothing is saved: the server keeps the old IMEI and Home the old title.
        assertEquals(imei, serverUnit(103).getJSONObject("gps").getString("imei"));
        assertEquals("Trailer tracker", unit(home, 103).getTitle());
    }

    @Test
    @Config(qualifiers = "large")
    public void contractsOnATabletUnassignedAndATagRequired() {
        HomeFragment home = home();
        unitMenu(home, 101, 1034);
        ContractsActivityTablet contracts = (ContractsActivityTablet) AppRunner.next(home.getActivity());
        // The large layout opens the tablet screen with its own title.
        assertEquals(contracts.getString(R.string.contracts), ((TextView) contracts.findViewById(R.id.title)).getText().toString());
        ContractsFragment fragment = AppRunner.fragment(contracts, ContractsFragment.class.getName());
        AppRunner.waitUntil(() -> fragment.adapter != null);

        // assigning without a tag: the server's message shows in the dialog, which stays open
        tapContract(fragment, 1, 1);
        AppRunner.choose(contracts, "34", 0);
        ContractAssignDialog assign = AppRunner.fragment(contracts, "35");
        assign.rootView.findViewById(R.id.btn_save).performClick();
        AppRunner.waitUntil(() -> assign.rootView.findViewById(R.id.errors_box).getVisibility() == View.VISIBLE);
        assertEquals("Enter the contract number", assign.errors.getText().toString());
        // The dialog stays added after a rejected save.
        assertTrue(assign.isAdded());
        assign.rootView.findViewById(R.id.btn_cancel).performClick();
        // Idling lets the cancel's dismissal run before the next row is tapped.
        shadowOf(Looper.getMainLooper()).idle();

        tapContract(fragment, 0, 0);
        // Item 1 of the contract menu on an assigned row unassigns it, so all three contracts end
        // up in the unassigned group.
        AppRunner.choose(contracts, "34", 1);
        AppRunner.waitUntil(() -> fragment.adapter.getChildrenCount(0) == 0);
        assertEquals("Waste collection (WC-2024-17);Medical supplies (MS-0042);Winter maintenance (WM-2023-05);",
                titles(fragment, 1));
        // The server's assignment list is empty afterwards.
        assertEquals(0, server.data.set.getJSONArray("contractAssignments").length());

        contracts.findViewById(R.id.close_button).performClick();
        // The tablet screen's close button finishes it.
        assertTrue(contracts.isFinishing());
    }

    @Test
    @Config(qualifiers = "large")
    public void actionButtonsOnATabletDeactivatedAndReset() {
        HomeFragment home = home();
        unitMenu(home, 101, 1036);
        ActionButtonActivityTablet screen = (ActionButtonActivityTablet) AppRunner.next(home.getActivity());
        assertEquals(screen.getString(R.string.option_action_buttons), ((TextView) screen.findViewById(R.id.title)).getText().toString());
        ActionButtonListFragmentFragment fragment = AppRunner.fragment(screen, ActionButtonListFragmentFragment.class.getName());
        AppRunner.waitUntil(() -> fragment.adapter != null);

        // a button that is on can only be switched off
        fragment.getListView().performItemClick(null, 1, 1);
        AppRunner.choose(screen, "38", 1);
        AppRunner.waitUntil(() -> fragment.buttonList.get(1).getState() == 5);
        assertTrue(spinning(buttonRow(fragment, 1)));
        assertEquals(Color.GREEN, border(buttonRow(fragment, 1)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        AppRunner.waitUntil(() -> fragment.buttonList.get(1).getState() == 1);
        assertEquals(Color.GRAY, border(buttonRow(fragment, 1)));

        // a command in progress can be reset
        fragment.getListView().performItemClick(null, 0, 0);
        AppRunner.choose(screen, "38", 1);
        AppRunner.waitUntil(() -> fragment.buttonList.get(0).getState() == 2);
        // A second menu on the same row while its command is pending offers item 2, which returns
        // it to state 1 with the spinner gone.
        fragment.getListView().performItemClick(null, 0, 0);
        AppRunner.choose(screen, "38", 2);
        AppRunner.waitUntil(() -> fragment.buttonList.get(0).getState() == 1);
        assertFalse(spinning(buttonRow(fragment, 0)));

        screen.findViewById(R.id.close_button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tripRequestErrorsKeepTheFormAndArrivalCanBeCleared() {
        HomeFragment home = home();
        unitMenu(home, 101, 1040);
        TripRequestActivity screen = (TripRequestActivity) AppRunner.next(home.getActivity());
        TripRequestFragment fragment = AppRunner.fragment(screen, TripRequestFragment.class.getName());

        // an arrival a year before the departure, no origin and no destination
        fragment.toPicker.performClick();
        DialogFragment date = AppRunner.fragment(screen, "dateDialog");
        DatePickerDialog picker = (DatePickerDialog) date.getDialog();
        // Same month of the year before, day 1, so the arrival is always earlier than any
        // departure picked in the current year.
        picker.updateDate(picker.getDatePicker().getYear() - 1, picker.getDatePicker().getMonth(), 1);
        click(date, DialogInterface.BUTTON_POSITIVE);
        click(AppRunner.fragment(screen, "timeDialog"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(fragment.toPicker.getText().toString().isEmpty());
        screen.findViewById(R.id.saveBtn).performClick();
        AppRunner.waitUntil(() -> screen.findViewById(R.id.errors_box).getVisibility() == View.VISIBLE);
        // All three errors are listed together, separated by blank lines, in this order.
        assertEquals("The arrival must be after the departure\n\nEnter the origin\n\nEnter the destination",
                ((TextView) screen.findViewById(R.id.errors)).getText().toString());
        assertFalse(screen.isFinishing());
        // The form stays open and no request is stored.
        assertTrue(tripRequests().isEmpty());

        // The clear button empties the arrival, which is then saved as 0.
        screen.findViewById(R.id.trip_request_arrival_time_clear).performClick();
        assertEquals("", fragment.toPicker.getText().toString());
        ((EditText) screen.findViewById(R.id.trip_request_origin)).setText("Brno");
        ((EditText) screen.findViewById(R.id.trip_request_destination)).setText("Zlin");
        screen.findViewById(R.id.saveBtn).performClick();
        AppRunner.waitUntil(screen::isFinishing);
        assertEquals(0, tripRequests().get(0).getLong("arrival"));
    }

    @SuppressWarnings("unchecked")
    private List<JSONObject> tripRequests() {
        // Falls back to an empty list when no request was saved yet; the stored value's type is
        // not known to the compiler, so the cast is unchecked and the warning suppressed.
        return (List<JSONObject>) server.data.other.getOrDefault("tripRequests", new ArrayList<JSONObject>());
    }
}
