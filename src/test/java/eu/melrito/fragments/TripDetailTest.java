/*
 * Robolectric tests of the trip details screen, each run against a fresh in-process fleet server.
 * Every test first calls details(), which opens the trip book from the unit menu, steps back a
 * number of days and opens one trip's details. The tests then tap rows, fill or confirm the
 * dialogs those rows open, and check two things: the text the screen shows, and what the server
 * stored for the trip or the group's user points. tripState reads the server's record of
 * yesterday's 07:30 trip of unit 101. The editing tests open day 1, trip 1 and then assert against
 * that record, so both must name the same trip.
 */
package eu.melrito.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import cz.solledor.nil.dialog.TryAgainDialog;

import eu.melrito.AppRunner;
import eu.melrito.ShadowPlayServices;
import eu.melrito.activity.DriverListActivity;
import eu.melrito.activity.DriverListActivityTablet;
import eu.melrito.activity.PurposeActivity;
import eu.melrito.activity.TripActivity;
import eu.melrito.activity.TripDetailActivity;
import eu.melrito.util.AppState;

import fleetserver.FleetServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import libs.org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import seven.solution.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class TripDetailTest {
    /**
     * Replaced in setUp before every test, so edits saved by one test never show up in another;
     * tests read server.data directly and lock on the object itself.
     */
    private FleetServer server;
    /**
     * Epoch seconds that tripDetailsShowTheTrip treats as midnight of the server's current day: it
     * subtracts one DAY and adds hour offsets to it.
     */
    private long today;

    @Before
    public void setUp() throws Exception {
        // The same seeded server the trip book tests use, so trip positions and names below match
        // their data.
        server = TripBookTest.serverAt(20);
        today = server.data.today;
    }

    /** The trip book from the unit menu, `daysBack` days back, the trip's options, "trip details". */
    static TripDetailFragment details(String nick, String pass, int unitId, int daysBack, int trip) {
        // Each helper call below hands back the fragment or activity to use next, so the walk must
        // happen in this order: book, days back, trip, option, details.
        TripFragment book = TripBookTest.openFromMenu(nick, pass, unitId);
        for (int i = 0; i < daysBack; i++) {
            // click returns the trip book fragment that is current after the press, so the
            // variable is replaced on each step rather than reused.
            book = TripBookTest.click(book, R.id.btnprevious);
        }
        // Group 0, child `trip`: the trip is picked by its position in the shown day, counting
        // from 0.
        book.onChildClick(book.listView, null, 0, trip, 0);
        // The option picked from dialog "25" is the one that starts the details screen; any other
        // choice makes the cast on the next line fail.
        AppRunner.choose(book.getActivity(), "25", 5);
        TripDetailActivity activity = (TripDetailActivity) AppRunner.next(book.getActivity());
        TripDetailFragment fragment = AppRunner.fragment(activity, TripDetailFragment.class.getName());
        // The purpose and defect fill in only after they have loaded, and the tests tap and read
        // those rows, so returning earlier would race with the load.
        AppRunner.waitUntil(() -> fragment.purpose != null && fragment.defect != null);
        return fragment;
    }

    static TextView view(TripDetailFragment fragment, int id) {
        // findViewById is generic here, so the result is cast to TextView at the call site;
        // passing an id whose view is not a TextView throws.
        return fragment.baseView.findViewById(id);
    }

    static void waitForText(TripDetailFragment fragment, int id, String text) {
        // Compares the whole text exactly, so waiting for "" means the row was emptied, not merely
        // changed.
        AppRunner.waitUntil(() -> view(fragment, id).getText().toString().equals(text));
    }

    static void tap(TripDetailFragment fragment, int id) {
        View view = view(fragment, id);
        // the purpose and defect rows take the tap, the other values themselves
        (view.hasOnClickListeners() ? view : (View) view.getParent()).performClick();
    }

    static void confirm(Activity activity, String tag) {
        // Finds the dialog fragment by tag and presses its positive button; the cast only works
        // for dialogs built as an AlertDialog. The tests use it for the confirmation tagged "19"
        // that precedes a deletion.
        DialogFragment dialog = AppRunner.fragment((FragmentActivity) activity, tag);
        ((AlertDialog) dialog.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    /** What the server keeps of yesterday's 07:30 trip of unit 101. */
    JSONObject tripState() {
        // optJSONObject with a default gives an empty object when the trip has nothing stored yet.
        // That lets has("purpose") or optInt("driver") answer false or 0 instead of throwing, so
        // the wait loops can poll it before a save lands.
        return server.data.unit(101).getJSONObject("trips").optJSONObject("-1 07:30", new JSONObject());
    }

    static String time(long time) {
        // Built anew on each call because SimpleDateFormat is not thread-safe and its time zone is
        // changed on the next line.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
        // UTC keeps the expected strings independent of the machine's zone, matching how the trip
        // times are built from `today`.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Seconds become milliseconds for Date; for example, yesterday + 16*3600 + 600 formats as
        // that date at 16:10:00.
        return format.format(new Date(time * 1000));
    }

    @Test
    public void tripDetailsShowTheTrip() {
        // yesterday 16:10-17:15, Olomouc to Brno, driven by Petra Svobodova, with a purpose
        TripDetailFragment details = details("driver", "secret", 101, 1, 2);
        long yesterday = today - TripBookTest.DAY;
        // The from row shows the start time, a line break, then the place: 16*3600 + 600 is 16:10.
        assertEquals(time(yesterday + 16 * 3600 + 600) + "\nCustomer Olomouc", view(details, R.id.from).getText().toString());
        // 17*3600 + 900 is 17:15, the end of the same trip.
        assertEquals(time(yesterday + 17 * 3600 + 900) + "\nOffice Brno", view(details, R.id.to).getText().toString());
        assertEquals("Business", view(details, R.id.trip_type).getText().toString());
        assertEquals("Customer visit Olomouc", view(details, R.id.purpose).getText().toString());
        assertEquals("", view(details, R.id.defect).getText().toString());
        assertEquals("95 km/h", view(details, R.id.max_speed).getText().toString());
        // The duration as h:mm: 17:15 minus 16:10 is 65 minutes, shown as 1:05.
        assertEquals("1:05", view(details, R.id.time).getText().toString());
        assertEquals("Petra Svobodova", view(details, R.id.driver).getText().toString());
        // The driver score row is hidden for this trip.
        assertEquals(View.GONE, details.baseView.findViewById(R.id.table_row_detail_driver_score).getVisibility());
    }

    @Test
    public void purposeIsWrittenPickedFromTheListAndDeleted() {
        TripDetailFragment details = details("driver", "secret", 101, 1, 1);
        Activity activity = details.getActivity();
        tap(details, R.id.purpose);
        // The purpose dialog is tagged "17"; its text field has the id spz.
        DialogFragment dialog = AppRunner.fragment(details.getActivity(), "17");
        ((TextView) dialog.getDialog().findViewById(R.id.spz)).setText("Fleet audit");
        dialog.getDialog().findViewById(R.id.btn_save).performClick();
        waitForText(details, R.id.purpose, "Fleet audit");
        // The saved text lands in the trip's record under "purpose".
        assertEquals("Fleet audit", tripState().getString("purpose"));

        // edit: the list of the group's purposes and the unit's history
        tap(details, R.id.purpose);
        // Item 8 of the trip options reopens the purpose dialog with the current text, looked up
        // again by its tag below.
        AppRunner.choose(details.getActivity(), "21", 8);
        dialog = AppRunner.fragment(details.getActivity(), "17");
        PurposeActivity list;
        // the list's screen is left and come back to while the list loads
        synchronized (server) {
            // The button starts PurposeActivity, which AppRunner.next returns; leaving and coming
            // back happen while this thread still holds the server's lock.
            dialog.getDialog().findViewById(R.id.btn_list).performClick();
            list = (PurposeActivity) AppRunner.next(activity);
            AppRunner.leave(list);
            AppRunner.comeBack(list);
        }
        ExpandableListView purposes = list.findViewById(R.id.expandableListView);
        // The adapter exists only once the list has loaded, which the test awaits after the lock
        // is released.
        AppRunner.waitUntil(() -> purposes.getExpandableListAdapter() != null);
        // Group 0, child 1 is built fresh with a null convertView, so its text is what the adapter
        // puts in a new row.
        View delivery = purposes.getExpandableListAdapter().getChildView(0, 1, false, null, purposes);
        assertEquals("Delivery", ((TextView) delivery).getText().toString());
        // Picks group 0, child 1, and returnTo hands the list's result back to the details. After
        // that, the dialog found again under "17" holds the chosen text.
        list.onChildClick(purposes, delivery, 0, 1, 1);
        AppRunner.returnTo(activity, list);
        dialog = AppRunner.fragment(details.getActivity(), "17");
        assertEquals("Delivery", ((TextView) dialog.getDialog().findViewById(R.id.spz)).getText().toString());
        dialog.getDialog().findViewById(R.id.btn_save).performClick();
        waitForText(details, R.id.purpose, "Delivery");
        assertEquals("Delivery", tripState().getString("purpose"));

        tap(details, R.id.purpose);
        // Item 9 asks to delete the purpose; confirming "19" clears the row and removes the key
        // from the server's record.
        AppRunner.choose(details.getActivity(), "21", 9);
        confirm(activity, "19");
        waitForText(details, R.id.purpose, "");
        assertFalse(tripState().has("purpose"));
    }

    @Test
    public void defectIsReportedAndDeleted() {
        TripDetailFragment details = details("driver", "secret", 101, 1, 1);
        tap(details, R.id.defect);
        // The defect dialog is tagged "16"; like the purpose dialog, its text field has the id
        // spz.
        DialogFragment dialog = AppRunner.fragment(details.getActivity(), "16");
        ((Spinner) dialog.getDialog().findViewById(R.id.type)).setSelection(2);
        ((TextView) dialog.getDialog().findViewById(R.id.spz)).setText("Brake noise");
        dialog.getDialog().findViewById(R.id.btn_save).performClick();
        waitForText(details, R.id.defect, "Brake noise");
        // The server keeps the defect as a JSON array of the type and the text. Spinner position 2
        // is stored as 2 here.
        assertEquals("[2,\"Brake noise\"]", tripState().getJSONArray("defect").toString());

        tap(details, R.id.defect);
        // Item 12 of the options asks to delete the defect, which the same "19" confirmation
        // completes.
        AppRunner.choose(details.getActivity(), "22", 12);
        confirm(details.getActivity(), "19");
        waitForText(details, R.id.defect, "");
        assertFalse(tripState().has("defect"));
    }

    /** Picks a driver in the driver list the details opened, confirms, and returns to the details. */
    static void pickDriver(TripDetailFragment details, Class<? extends Activity> screen, int position) {
        tap(details, R.id.driver);
        // The screen must be the one the driver row just started; its class differs between the
        // phone and large layouts, which the caller passes in.
        Activity drivers = AppRunner.next(details.getActivity());
        assertEquals(screen, drivers.getClass());
        ListView list = drivers.findViewById(R.id.list);
        // Waits until exactly three drivers are listed, so a half-loaded list is never clicked.
        AppRunner.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // The row is built by the adapter and its checked text view is clicked directly, which
        // selects the driver through the row's own listener rather than a list selection.
        list.getAdapter().getView(position, null, list).findViewById(R.id.checkedTextView).performClick();
        drivers.findViewById(R.id.ok_button).performClick();
        // Hands the driver screen's result back to the details, which then saves the choice.
        AppRunner.returnTo(details.getActivity(), drivers);
    }

    @Test
    public void driverIsChangedFromTheList() {
        TripDetailFragment details = details("driver", "secret", 101, 1, 1);
        assertEquals("Jan Novak", view(details, R.id.driver).getText().toString());
        pickDriver(details, DriverListActivity.class, 2);
        // In this data, list position 2 is driver id 3 and position 1 is driver id 2, so the
        // stored id is the position plus one.
        waitForText(details, R.id.driver, "Karel Dvorak");
        // The server is polled because the choice is saved in the background after the text
        // changes.
        AppRunner.waitUntil(() -> tripState().optInt("driver") == 3);
    }

    @Test
    @Config(qualifiers = "large")
    public void driverListIsADialogOnATablet() {
        TripDetailFragment details = details("driver", "secret", 101, 1, 1);
        pickDriver(details, DriverListActivityTablet.class, 1);
        waitForText(details, R.id.driver, "Petra Svobodova");
        AppRunner.waitUntil(() -> tripState().optInt("driver") == 2);
    }

    /** The driver list could not be loaded and the user declines to try again: OK chooses nobody. */
    @Test
    public void driverListThatDidNotLoad() {
        TripDetailFragment details = details("driver", "secret", 101, 1, 1);
        tap(details, R.id.driver);
        // The address is changed before AppRunner.next hands over the driver screen, so that
        // screen's driver load goes to a host that cannot be reached and the retry dialog appears.
        AppState.serverAddress = "unreachable.example";
        Activity drivers = AppRunner.next(details.getActivity());
        DialogFragment retry = AppRunner.fragment((FragmentActivity) drivers, TryAgainDialog.getTag(1));
        ((AlertDialog) retry.getDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        drivers.findViewById(R.id.ok_button).performClick();
        // With no driver loaded, OK leaves the driver screen open.
        assertFalse(drivers.isFinishing());
    }

    @Test
    public void journeyTypeIsChanged() {
        TripDetailFragment details = details("driver", "secret", 101, 1, 1);
        tap(details, R.id.trip_type);
        // The journey type list is the AlertDialog tagged "26".
        DialogFragment dialog = AppRunner.fragment(details.getActivity(), "26");
        ListView types = ((AlertDialog) dialog.getDialog()).getListView();
        // Item 1 is shown as "Private" and stored as type 2.
        types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1);
        waitForText(details, R.id.trip_type, "Private");
        AppRunner.waitUntil(() -> tripState().optInt("type") == 2);
    }

    @Test
    public void userPointAtTheTripStartIsSaved() {
        // the trip starts at the user point "Office Brno"
        TripDetailFragment details = details("driver", "secret", 101, 1, 1);
        tap(details, R.id.from);
        // The from row opens the user point dialog "28", filled from the point the trip starts at,
        // including its radius of 150.
        DialogFragment dialog = AppRunner.fragment(details.getActivity(), "28");
        EditText name = dialog.getDialog().findViewById(R.id.dialog_user_point_name);
        assertEquals("Office Brno", name.getText().toString());
        assertEquals("150", ((EditText) dialog.getDialog().findViewById(R.id.dialog_user_point_radius)).getText().toString());
        name.setText("Head office");
        dialog.getDialog().findViewById(R.id.btn_save).performClick();
        // The dialog closes only after a successful save, so its absence marks when the server can
        // be read.
        AppRunner.waitUntil(() -> details.getFragmentManager().findFragmentByTag("28") == null);
        // The renamed point is the first user point of group 10 on the server.
        assertEquals("Head office", server.data.group(10).getJSONArray("userPoints").getJSONObject(0).getString("name"));
    }

    @Test
    public void userPointIsSavedAfterTheDeviceTurns() {
        TripDetailFragment details = details("driver", "secret", 101, 1, 1);
        tap(details, R.id.from);
        AppRunner.fragment(details.getActivity(), "28");
        // Turning recreates the activity, so the dialog must be found again in the new one, where
        // it is restored under the same tag.
        FragmentActivity turned = (FragmentActivity) AppRunner.turn(details.getActivity());
        DialogFragment dialog = AppRunner.fragment(turned, "28");
        ((EditText) dialog.getDialog().findViewById(R.id.dialog_user_point_name)).setText("Head office");
        dialog.getDialog().findViewById(R.id.btn_save).performClick();
        // The turned activity's fragment manager is used because the first one belongs to the
        // destroyed activity.
        AppRunner.waitUntil(() -> turned.getSupportFragmentManager().findFragmentByTag("28") == null);
        assertEquals("Head office", server.data.group(10).getJSONArray("userPoints").getJSONObject(0).getString("name"));
    }

    @Test
    public void serverErrorsStayInTheDialogUntilTheValuesAreRight() {
        // Trip 0 of yesterday has no purpose and no user point at its start.
        TripDetailFragment details = details("driver", "secret", 101, 1, 0);
        // a purpose left empty
        tap(details, R.id.purpose);
        DialogFragment purpose = AppRunner.fragment(details.getActivity(), "17");
        // Saving an empty purpose shows the error inside the dialog; cancel closes it before the
        // next row is tried.
        purpose.getDialog().findViewById(R.id.btn_save).performClick();
        TextView errors = purpose.getDialog().findViewById(R.id.errors);
        AppRunner.waitUntil(() -> errors.getText().toString().equals("Enter the purpose of the trip."));
        purpose.getDialog().findViewById(R.id.btn_cancel).performClick();

        // a defect without a description
        tap(details, R.id.defect);
        DialogFragment defect = AppRunner.fragment(details.getActivity(), "16");
        defect.getDialog().findViewById(R.id.btn_save).performClick();
        TextView defectErrors = defect.getDialog().findViewById(R.id.errors);
        AppRunner.waitUntil(() -> defectErrors.getText().toString().equals("Describe the defect."));
        defect.getDialog().findViewById(R.id.btn_cancel).performClick();

        // a new user point where the trip starts (no point there yet): a name is needed
        int points = server.data.group(10).getJSONArray("userPoints").length();
        tap(details, R.id.from);
        DialogFragment point = AppRunner.fragment(details.getActivity(), "28");
        point.getDialog().findViewById(R.id.btn_save).performClick();
        TextView pointErrors = point.getDialog().findViewById(R.id.errors);
        AppRunner.waitUntil(() -> pointErrors.getText().toString().equals("Enter the name of the point."));
        ((EditText) point.getDialog().findViewById(R.id.dialog_user_point_name)).setText("Bystrc garage");
        point.getDialog().findViewById(R.id.btn_save).performClick();
        AppRunner.waitUntil(() -> details.getFragmentManager().findFragmentByTag("28") == null);
        JSONObject created = server.data.group(10).getJSONArray("userPoints").getJSONObject(points);
        assertEquals("Bystrc garage", created.getString("name"));
        // The new point takes the latitude of the trip's start; the tolerance only absorbs
        // floating-point rounding.
        assertEquals(49.22, created.getDouble("lat"), 1e-9);
    }

    @Test
    public void rowsFollowTheUnitsPermissions() {
        // unit 101 may change all; three days back the 12:40 trip drove 134 km/h, over its limit of 130
        TripDetailFragment details = details("driver", "secret", 101, 3, 1);
        // Both rows have click listeners only when the unit's permissions allow changes.
        assertTrue(view(details, R.id.driver).hasOnClickListeners());
        assertTrue(view(details, R.id.from).hasOnClickListeners());
        // The eighth row of the table stays visible for this unit.
        assertEquals(View.VISIBLE, table(details).getChildAt(7).getVisibility());
        CharSequence max = view(details, R.id.max_speed).getText();
        assertEquals("134 km/h", max.toString());
        // The speed text is a Spanned carrying a red ForegroundColorSpan because 134 exceeds the
        // limit; without any span, red[0] throws and the test fails.
        ForegroundColorSpan[] red = ((Spanned) max).getSpans(0, max.length(), ForegroundColorSpan.class);
        assertEquals(Color.RED, red[0].getForegroundColor());
    }

    @Test
    public void rowsOfAUnitWithoutPermissionsStayClosed() {
        // unit 201 may change nothing but the journey type: its empty purpose and defect are hidden
        TripDetailFragment details = details("demo", "demo", 201, 0, 0);
        // Rows 6 through 9 of the table are hidden for this unit.
        for (int row = 6; row <= 9; row++) {
            assertEquals(View.GONE, table(details).getChildAt(row).getVisibility());
        }
        // Without permission, the driver and start rows have no listener, while the journey type
        // still takes taps.
        assertFalse(view(details, R.id.driver).hasOnClickListeners());
        assertFalse(view(details, R.id.from).hasOnClickListeners());
        assertTrue(view(details, R.id.trip_type).hasOnClickListeners());
    }

    static TableLayout table(TripDetailFragment details) {
        // The table whose child rows are checked by index in the permission tests.
        return details.baseView.findViewById(R.id.trip_detail_table_layout);
    }
}
