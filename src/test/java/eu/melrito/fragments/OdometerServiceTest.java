/*
 * Checks the odometer form and the service interval list against the fake server on phone and
 * tablet layouts. Each test sets the server up through serverAt, opens Home, picks a menu entry
 * for a unit with menu, and takes the started screen from AppRunner.next. The checks compare what
 * the form or list shows with the server's unit data: the odometer after saving, each service's
 * last reading, the text and progress of each interval, and reloads of the unit list after
 * returning to Home. A parcel round trip checks that the unit passed to the service screen keeps
 * its service state.
 */
package eu.melrito.fragments;

import static eu.melrito.fragments.FuelingTest.enter;
import static eu.melrito.fragments.FuelingTest.home;
import static eu.melrito.fragments.FuelingTest.menu;
import static eu.melrito.fragments.FuelingTest.serverAt;
import static eu.melrito.fragments.FuelingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import eu.melrito.AppRunner;
import eu.melrito.activity.OdometerActivity;
import eu.melrito.activity.OdometerActivityTablet;
import eu.melrito.activity.ServiceActivity;
import eu.melrito.activity.ServiceActivityTablet;
import eu.melrito.dialog.InfoDialog;
import eu.melrito.dialog.ServiceDialog;
import eu.melrito.model.unit.Unit;

import fleetserver.FleetServer;

import java.util.Collections;

import libs.org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import seven.solution.R;

@RunWith(RobolectricTestRunner.class)
public class OdometerServiceTest {

    /** The unit's odometer on the server at that time. */
    static long odometer(FleetServer server, int unitId, long time) {
        JSONObject unit = server.data.unit(unitId);
        // Stored odometer plus the distance driven from time 0 to the given time, rounded to whole
        // units: for example 120000 plus 800.6 driven gives 120801.
        return Math.round(unit.getInt("odometer") + server.data.driven(unit, 0, time));
    }

    /** The service list once it has loaded (or reloaded after `before`). */
    static ListAdapter services(ServiceFragment fragment, ListAdapter before) {
        // A reload installs a new adapter, so the wait also requires it to differ from `before`;
        // passing null accepts the first adapter.
        AppRunner.waitUntil(() -> fragment.serviceListView.getAdapter() != null
                && fragment.serviceListView.getAdapter() != before);
        return fragment.serviceListView.getAdapter();
    }

    static View row(ListAdapter services, int position) {
        // Null convert view and parent make the adapter build a fresh row from the current data.
        return services.getView(position, null, null);
    }

    /** The row's confirm (0) or delete (1) button. */
    static View button(View row, int index) {
        // Depends on the row layout: its third child (index 2) is the group holding the two
        // buttons.
        return ((ViewGroup) ((ViewGroup) row).getChildAt(2)).getChildAt(index);
    }

    static Unit unit(FragmentActivity home, int unitId) {
        HomeFragment fragment = AppRunner.fragment(home, HomeFragment.class.getName());
        // Walks every group and child of Home's unit list and returns the first unit with that id,
        // or null so callers can wait for it to appear.
        for (int g = 0; g < fragment.unitAdapter.getGroupCount(); g++) {
            for (int c = 0; c < fragment.unitAdapter.getChildrenCount(g); c++) {
                if (((Unit) fragment.unitAdapter.getChild(g, c)).getId() == unitId) {
                    return (Unit) fragment.unitAdapter.getChild(g, c);
                }
            }
        }
        return null;
    }

    @Test
    public void odometerReading() throws Exception {
        FleetServer server = serverAt(17);
        FragmentActivity home = home();
        menu(home, 101, 1027);
        OdometerActivity form = (OdometerActivity) AppRunner.next(home);
        // Opening the form asks the server for unitInfo first.
        assertTrue(server.requests.contains("unitInfo"));
        // Field 1 of the unit's dynamic data, used below as the time at which the new reading must
        // already apply.
        long last = server.data.dynamic(server.data.unit(101)).getLong(1);
        assertTrue(text(form, R.id.time).endsWith("16:35:00"));
        assertEquals(View.VISIBLE, form.findViewById(R.id.tableRowValidation).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.TableRowServis).getVisibility());
        enter(form, R.id.odometerValue, "125000");
        // With both boxes ticked the saved reading is also written as each service's last reading,
        // as the loop below checks.
        form.findViewById(R.id.validating).performClick();
        form.findViewById(R.id.servis).performClick();
        form.findViewById(R.id.saveBtn).performClick();
        AppRunner.waitUntil(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Just after that time the server's odometer equals the entered 125000.
        assertEquals(125000, odometer(server, 101, last + 1));
        for (Object service : server.data.unit(101).getJSONArray("services")) {
            assertEquals(125000, ((JSONObject) service).getLong("last"));
        }

        // the service list shows the intervals done at that reading
        menu(home, 101, 1031);
        ServiceActivity list = (ServiceActivity) AppRunner.next(home);
        ListAdapter services = services(AppRunner.fragment(list, ServiceFragment.class.getName()), null);
        // Oil change done at 125000 is next due 15000 later, at 140000, with 0% of the interval
        // used.
        assertEquals("Oil change\nNext service at 140000 km  (0%)", text(row(services, 0), R.id.service_text_view));
    }

    /** The unitInfo check: a running engine shows the info instead; a unit without permission 131072 or services. */
    @Test
    public void odometerChecksAndErrors() throws Exception {
        FleetServer server = serverAt(8);
        FragmentActivity home = home();
        menu(home, 101, 1027);
        InfoDialog info = AppRunner.fragment(home, "14");
        // Unit 101 here does not open the form; an info dialog shows the engine message and no
        // activity starts.
        assertEquals(home.getString(R.string.odometer_engine_turned_off),
                ((TextView) info.getDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(home).getNextStartedActivity());
        ((AlertDialog) info.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        menu(home, 102, 1027);
        OdometerActivity form = (OdometerActivity) AppRunner.next(home);
        // For unit 102 the validation, warning and service rows are all hidden.
        assertEquals(View.GONE, form.findViewById(R.id.tableRowValidation).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.TableRowOdometerWarning).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.TableRowServis).getVisibility());
        long before = server.data.unit(102).getLong("odometer");
        // Saving with no value shows the validation error, keeps the form open and leaves the
        // server's odometer untouched.
        form.findViewById(R.id.saveBtn).performClick();
        AppRunner.waitUntil(() -> form.findViewById(R.id.errors_box).getVisibility() == View.VISIBLE);
        assertEquals("Odometer must be a number, 0 or more", text(form, R.id.errors));
        assertFalse(form.isFinishing());
        assertEquals(before, server.data.unit(102).getLong("odometer"));
    }

    @Test
    public void serviceIntervals() throws Exception {
        FleetServer server = serverAt(17);
        FragmentActivity home = home();
        assertTrue(unit(home, 101).hasService());
        menu(home, 101, 1031);
        ServiceActivity activity = (ServiceActivity) AppRunner.next(home);
        ServiceFragment fragment = AppRunner.fragment(activity, ServiceFragment.class.getName());
        ListAdapter services = services(fragment, null);
        assertEquals(2, services.getCount());
        // The figures fit (odometer − last) / interval: with the odometer at 120801 and a 15000
        // interval last done at 110000, 10801 / 15000 gives 72%.
        assertEquals("Oil change\nNext service at 125000 km  (72%)", text(row(services, 0), R.id.service_text_view));
        assertEquals(72, ((ProgressBar) row(services, 0).findViewById(R.id.service_progressBar)).getProgress());
        // Same fit for a 30000 interval last done at 100000: 20801 / 30000 gives 69%.
        assertEquals("Technical inspection\nNext service at 130000 km  (69%)",
                text(row(services, 1), R.id.service_text_view));

        // a type 0 service is confirmed with the odometer, offered as the unit's
        button(row(services, 0), 0).performClick();
        ServiceDialog dialog = AppRunner.fragment(activity, "32");
        // The dialog offers the unit's current odometer, 120801.
        assertEquals("120801", dialog.editOdometer.getText().toString());
        // a number beyond the odometer's range keeps the dialog open with its message
        dialog.editOdometer.setText("99999999999");
        dialog.getDialog().findViewById(R.id.service_enter_btn).performClick();
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.errors_box).getVisibility());
        dialog.editOdometer.setText("120900");
        dialog.getDialog().findViewById(R.id.service_enter_btn).performClick();
        services = services(fragment, services);
        // Confirmed at 120900, the oil change is next due at 120900 + 15000 = 135900.
        assertEquals("Oil change\nNext service at 135900 km  (0%)", text(row(services, 0), R.id.service_text_view));
        assertEquals(120900, server.data.unit(101).getJSONArray("services").getJSONObject(0).getLong("last"));

        // a type 1 service is confirmed at once, at the unit's odometer
        button(row(services, 1), 0).performClick();
        services = services(fragment, services);
        assertEquals("Technical inspection\nNext service at 150801 km  (0%)",
                text(row(services, 1), R.id.service_text_view));

        // Deletes row 1 before row 0 so the second index still points at a row; after each delete
        // the list is reloaded.
        button(row(services, 1), 1).performClick();
        services = services(fragment, services);
        button(row(services, 0), 1).performClick();
        services = services(fragment, services);
        assertEquals(0, services.getCount());
        assertEquals(0, server.data.unit(101).getJSONArray("services").length());

        // back on Home the units are loaded again: no service left
        int loads = Collections.frequency(server.requests, "unitList");
        // Going back finishes the service screen; returning to Home must load the unit list again
        // and show unit 101 without services.
        activity.onBackPressed();
        AppRunner.waitUntil(activity::isFinishing);
        AppRunner.returnTo(home, activity);
        AppRunner.waitUntil(() -> Collections.frequency(server.requests, "unitList") > loads
                && unit(home, 101) != null && !unit(home, 101).hasService());
    }

    /** The unit handed to the service screen through a parcel keeps its service state. */
    @Test
    public void unitPassedThroughAParcelKeepsItsService() throws Exception {
        serverAt(17);
        FragmentActivity home = home();
        menu(home, 101, 1031);
        Unit unit = AppRunner.next(home).getIntent().getParcelableExtra("unit");
        // The unit is written, the parcel is rewound to position 0 before reading it back, and the
        // parcel is recycled afterwards.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(unit, 0);
        parcel.setDataPosition(0);
        Unit passed = parcel.readParcelable(Unit.class.getClassLoader());
        parcel.recycle();
        assertTrue(passed.hasService());
        assertEquals(unit.getServiceState(), passed.getServiceState());
    }

    @Test
    @Config(qualifiers = "large")
    public void odometerAndServiceOnTablet() throws Exception {
        FleetServer server = serverAt(17);
        FragmentActivity home = home();
        menu(home, 101, 1027);
        OdometerActivityTablet form = (OdometerActivityTablet) AppRunner.next(home);
        assertEquals(form.getString(R.string.activity_odometer), text(form, R.id.title));
        enter(form, R.id.odometerValue, "125000");
        // Saved without ticking service, so the services keep their last readings.
        form.findViewById(R.id.saveBtn).performClick();
        AppRunner.waitUntil(form::isFinishing);

        menu(home, 101, 1031);
        ServiceActivityTablet list = (ServiceActivityTablet) AppRunner.next(home);
        assertEquals(list.getString(R.string.activity_service), text(list, R.id.title));
        ListAdapter services = services(AppRunner.fragment(list, ServiceFragment.class.getName()), null);
        // The odometer now stands at the oil change's due reading of 125000, so the bar is at
        // 100%.
        assertEquals("Oil change\nNext service at 125000 km  (100%)", text(row(services, 0), R.id.service_text_view));
        int loads = Collections.frequency(server.requests, "unitList");
        // The tablet screen closes through its own button, after which Home loads the unit list
        // again.
        list.findViewById(R.id.close_button).performClick();
        AppRunner.returnTo(home, list);
        AppRunner.waitUntil(() -> Collections.frequency(server.requests, "unitList") > loads);
    }
}
