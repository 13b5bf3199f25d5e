package eu.melrito.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cz.solledor.nil.dialog.TryAgainDialog;

import eu.melrito.AppRunner;
import eu.melrito.activity.FuelingActivity;
import eu.melrito.activity.FuelingActivityTablet;
import eu.melrito.activity.SplashScreenActivity;
import eu.melrito.activity.TripActivity;
import eu.melrito.dialog.ConfirmDialog;
import eu.melrito.model.record.DayRecord;
import eu.melrito.model.record.RecordCarTrip;
import eu.melrito.model.record.RecordFueling;
import eu.melrito.util.AppState;

import fleetserver.FleetData;
import fleetserver.FleetServer;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import libs.org.json.JSONArray;
import libs.org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import seven.solution.R;

@RunWith(RobolectricTestRunner.class)
public class FuelingTest {
    private FleetServer server;

    @Before
    public void setUp() throws Exception {
        server = serverAt(17);
    }

    /** The server's stand-in with its clock at that hour of its day (at 17:00 unit 101's trips are over). */
    static FleetServer serverAt(int hour) throws Exception {
        FleetServer server = AppRunner.server();
        server.data = new FleetData(server.data.set, server.data.today + hour * 3600);
        return server;
    }

    /** Signs in (as the stored login does) and waits for Home, phone or tablet, to list the units. */
    static FragmentActivity home() {
        // the tablet Home's map asks for the location: the user has allowed it before
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppRunner.storeLogin("driver", "secret");
        FragmentActivity home = (FragmentActivity) AppRunner.next(AppRunner.start(SplashScreenActivity.class, new Intent()));
        HomeFragment fragment = AppRunner.fragment(home, HomeFragment.class.getName());
        AppRunner.waitUntil(() -> fragment.unitAdapter != null && fragment.unitAdapter.getGroupCount() > 0);
        return home;
    }

    /** Taps the unit on Home and picks that code of its menu. */
    static void menu(FragmentActivity home, int unitId, int code) {
        HomeFragment fragment = AppRunner.fragment(home, HomeFragment.class.getName());
        AppRunner.waitUntil(() -> fragment.unitAdapter != null && fragment.unitAdapter.getGroupCount() > 0);
        AppRunner.unitRow(fragment, unitId).performClick();
        AppRunner.choose(home, "24", code);
    }

    /** The unit's trip book, opened from its menu (1025) and loaded. */
    static TripFragment tripBook(int unitId) {
        FragmentActivity home = home();
        menu(home, unitId, 1025);
        TripActivity book = (TripActivity) AppRunner.next(home);
        TripFragment trips = AppRunner.fragment(book, TripFragment.class.getName());
        AppRunner.waitUntil(() -> trips.list != null && trips.tripTask == null);
        return trips;
    }

    /** The trip book's row {day, index} of the first record that matches, or null. */
    static int[] row(TripFragment trips, Predicate<DayRecord> match) {
        for (int g = 0; g < trips.dayRecordAdapter.getGroupCount(); g++) {
            for (int c = 0; c < trips.dayRecordAdapter.getChildrenCount(g); c++) {
                if (match.test((DayRecord) trips.dayRecordAdapter.getChild(g, c))) {
                    return new int[] {g, c};
                }
            }
        }
        return null;
    }

    static final Predicate<DayRecord> FINISHED_TRIP =
            r -> r.getType() == 1 && ((RecordCarTrip) r.getObject()).isFinished();

    /** Taps the row and picks that option of the record's menu. */
    static void option(TripFragment trips, int[] row, int option) {
        trips.onChildClick(trips.listView, null, row[0], row[1], 0);
        AppRunner.choose(trips.getActivity(), "25", option);
    }

    /** The row as the trip book draws it. */
    static View view(TripFragment trips, int[] row) {
        return trips.dayRecordAdapter.getChildView(row[0], row[1], false, null, trips.listView);
    }

    /** Saves the form; once it has closed, the trip book gets its result and has reloaded. */
    static void save(TripFragment trips, Activity form, int button) {
        Object before = trips.list;
        form.findViewById(button).performClick();
        AppRunner.waitUntil(form::isFinishing);
        AppRunner.returnTo(trips.getActivity(), form);
        AppRunner.waitUntil(() -> trips.list != before && trips.tripTask == null);
    }

    /** Confirms the delete the record's option asked for; waits until the trip book has reloaded. */
    static void confirmDelete(TripFragment trips) {
        Object before = trips.list;
        ConfirmDialog confirm = AppRunner.fragment(trips.getActivity(), "19");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.waitUntil(() -> trips.list != before && trips.tripTask == null);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Types into the field and leaves it, as the user does. */
    static void enter(Activity form, int id, String value) {
        EditText field = form.findViewById(id);
        field.setText(value);
        if (field.getOnFocusChangeListener() != null) {
            field.getOnFocusChangeListener().onFocusChange(field, false);
        }
    }

    @Test
    public void addEditDeleteFueling() {
        TripFragment trips = tripBook(101);

        option(trips, row(trips, FINISHED_TRIP), 3);
        FuelingActivity form = (FuelingActivity) AppRunner.next(trips.getActivity());
        enter(form, R.id.quantity, "40");
        enter(form, R.id.price_per, "38.9");
        assertEquals("1556.0", text(form, R.id.total_price));
        save(trips, form, R.id.saveBtn);
        List<JSONArray> held = server.data.fuelings.get(101);
        assertEquals(1, held.size());
        assertEquals(40.0, held.get(0).getDouble(3), 0);
        assertEquals(38.9, held.get(0).getDouble(4), 0);
        int[] fueling = row(trips, r -> r.getType() == 3);
        assertEquals("40.0 l", text(view(trips, fueling), R.id.quantity));
        assertEquals("1556.00 Kč", text(view(trips, fueling), R.id.total_price));

        option(trips, fueling, 3);
        form = (FuelingActivity) AppRunner.next(trips.getActivity());
        assertEquals("40.0", text(form, R.id.quantity));
        assertEquals("1556.0", text(form, R.id.total_price));
        enter(form, R.id.quantity, "45");
        save(trips, form, R.id.saveBtn);
        assertEquals(1, server.data.fuelings.get(101).size());
        assertEquals(45.0, server.data.fuelings.get(101).get(0).getDouble(3), 0);
        assertEquals("45.0 l", text(view(trips, row(trips, r -> r.getType() == 3)), R.id.quantity));

        option(trips, row(trips, r -> r.getType() == 3), 4);
        confirmDelete(trips);
        assertTrue(server.data.fuelings.get(101).isEmpty());
        assertNull(row(trips, r -> r.getType() == 3));
    }

    /** A save that fails on the way asks to try again, and "try again" sends it once more. */
    @Test
    public void failedSaveIsTriedAgain() {
        TripFragment trips = tripBook(101);
        option(trips, row(trips, FINISHED_TRIP), 3);
        FuelingActivity form = (FuelingActivity) AppRunner.next(trips.getActivity());
        enter(form, R.id.quantity, "40");
        enter(form, R.id.price_per, "38.9");
        String host = AppState.serverAddress;
        AppState.serverAddress = "unreachable.example";
        form.findViewById(R.id.saveBtn).performClick();
        TryAgainDialog question = AppRunner.fragment(form, TryAgainDialog.getTag(1));
        assertNull(server.data.fuelings.get(101));
        AppState.serverAddress = host;
        ((AlertDialog) question.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.waitUntil(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals(1, server.data.fuelings.get(101).size());
    }

    /**
     * The retry reaches each screen in the form its own code takes: the service list and the trip
     * book ask once more (the trip book once), the action buttons, which take no retry, neither
     * fail nor send a command.
     */
    @Test
    public void retryReachesEachScreenInItsOwnForm() {
        FragmentActivity home = home();
        FragmentActivity service = failedToOpen(home, 1031);
        retry(service).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServiceFragment services = AppRunner.fragment(service, ServiceFragment.class.getName());
        AppRunner.waitUntil(() -> services.serviceListView.getAdapter() != null);

        FragmentActivity book = failedToOpen(home, 1025);
        int tabLists = Collections.frequency(server.requests, "tabList");
        retry(book).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TripFragment trips = AppRunner.fragment(book, TripFragment.class.getName());
        AppRunner.waitUntil(() -> trips.list != null && trips.tripTask == null);
        assertEquals(tabLists + 1, Collections.frequency(server.requests, "tabList"));

        FragmentActivity buttons = failedToOpen(home, 1036);
        int commands = Collections.frequency(server.requests, "updateActionButtonList");
        retry(buttons).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(commands, Collections.frequency(server.requests, "updateActionButtonList"));
    }

    /** Opens that item of unit 101's menu while the server can't be reached; it is back once the screen asks to retry. */
    private static FragmentActivity failedToOpen(FragmentActivity home, int code) {
        String host = AppState.serverAddress;
        menu(home, 101, code);
        AppState.serverAddress = "unreachable.example";
        FragmentActivity screen = (FragmentActivity) AppRunner.next(home);
        retry(screen);
        AppState.serverAddress = host;
        return screen;
    }

    /** The retry dialog the screen shows once its request has failed. */
    private static AlertDialog retry(FragmentActivity screen) {
        TryAgainDialog[] shown = new TryAgainDialog[1];
        AppRunner.waitUntil(() -> (shown[0] = (TryAgainDialog) screen.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TryAgainDialog).findFirst().orElse(null)) != null);
        return (AlertDialog) shown[0].getDialog();
    }

    @Test
    @Config(qualifiers = "large")
    public void fuelingOnTablet() {
        TripFragment trips = tripBook(101);
        option(trips, row(trips, FINISHED_TRIP), 3);
        FuelingActivityTablet form = (FuelingActivityTablet) AppRunner.next(trips.getActivity());
        assertEquals(form.getString(R.string.activity_fueling), text(form, R.id.title));
        assertTrue(form.getWindow().isFloating());
        form.findViewById(R.id.close_button).performClick();
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
    }

    /** Quantity, price per unit and total derive each other when a field is left; amounts take 3 decimals. */
    @Test
    public void amountsDeriveEachOther() {
        TripFragment trips = tripBook(101);
        option(trips, row(trips, FINISHED_TRIP), 3);
        FuelingActivity form = (FuelingActivity) AppRunner.next(trips.getActivity());

        enter(form, R.id.quantity, "40");
        enter(form, R.id.price_per, "1.459");
        assertEquals("58.36", text(form, R.id.total_price));
        enter(form, R.id.total_price, "60");
        assertEquals("1.5", text(form, R.id.price_per));
        enter(form, R.id.quantity, "48");
        assertEquals("72.0", text(form, R.id.total_price));
        enter(form, R.id.quantity, "");
        assertEquals("48.0", text(form, R.id.quantity));
        enter(form, R.id.price_per, "");
        assertEquals("1.5", text(form, R.id.price_per));

        // the input filters keep quantity and price to 3 decimals
        EditText quantity = form.findViewById(R.id.quantity);
        quantity.setText("1.234");
        quantity.append("5");
        assertEquals("1.234", quantity.getText().toString());
        EditText price = form.findViewById(R.id.price_per);
        price.setText("38.9");
        price.append("991");
        assertEquals("38.9", price.getText().toString());
        price.append("9");
        assertEquals("38.99", price.getText().toString());
    }

    /** A partial fill with its tank value, the odometer part, a tank reading only, and the server's errors. */
    @Test
    public void tankOdometerAndErrors() {
        TripFragment trips = tripBook(101);
        option(trips, row(trips, FINISHED_TRIP), 3);
        FuelingActivity form = (FuelingActivity) AppRunner.next(trips.getActivity());
        assertEquals(View.GONE, form.findViewById(R.id.tableRowTankValue).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.tableRowOdometerValue).getVisibility());
        form.findViewById(R.id.full_refueled).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.tableRowTankValue).getVisibility());
        enter(form, R.id.quantity, "20");
        enter(form, R.id.price_per, "38.9");
        enter(form, R.id.fuelingValue, "60");
        form.findViewById(R.id.saveBtn).performClick();
        AppRunner.waitUntil(() -> form.findViewById(R.id.errors_box).getVisibility() == View.VISIBLE);
        assertEquals("Tank value must be a number from 0 to 55.0", text(form, R.id.errors));
        assertFalse(form.isFinishing());
        assertTrue(server.data.fuelings.getOrDefault(101, List.of()).isEmpty());

        enter(form, R.id.fuelingValue, "30");
        form.findViewById(R.id.enter_odometer).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.tableRowOdometerValue).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.tableRowValidation).getVisibility());
        enter(form, R.id.odometerValue, "130000");
        save(trips, form, R.id.saveBtn);
        JSONArray fueling = server.data.fuelings.get(101).get(0);
        assertEquals(0, fueling.getInt(5));
        assertEquals(30.0, fueling.getDouble(7), 0);
        // the odometer read at the fueling's time
        JSONObject unit = server.data.unit(101);
        assertEquals(130000, Math.round(unit.getInt("odometer") + server.data.driven(unit, 0, fueling.getLong(2))));

        // the partial fill opened again shows its tank value
        option(trips, row(trips, r -> r.getType() == 3), 3);
        FuelingActivity edit = (FuelingActivity) AppRunner.next(trips.getActivity());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.tableRowTankValue).getVisibility());
        assertEquals("30.0", text(edit, R.id.fuelingValue));
        save(trips, edit, R.id.saveBtn);

        // a tank reading only: the amounts' rows hide and are not sent
        option(trips, row(trips, FINISHED_TRIP), 3);
        FuelingActivity reading = (FuelingActivity) AppRunner.next(trips.getActivity());
        reading.findViewById(R.id.only_tank_value).performClick();
        assertEquals(View.GONE, reading.findViewById(R.id.tableRowFuelingQuantity).getVisibility());
        assertEquals(View.GONE, reading.findViewById(R.id.tableRowTotalPrice).getVisibility());
        save(trips, reading, R.id.saveBtn);
        JSONArray held = server.data.fuelings.get(101).get(1);
        assertEquals(0.0, held.getDouble(3), 0);
        assertEquals(55.0, held.getDouble(7), 0);
        int[] shown = row(trips, r -> r.getType() == 3
                && ((RecordFueling) r.getObject()).getQuantity() == 0);
        assertEquals("55.0l", text(view(trips, shown), R.id.tankValue));
    }
}
