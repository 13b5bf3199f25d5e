/*
 * Robolectric tests that drive the app's map screens the way a user does and then check what the
 * GoogleMap shows. Every test reaches Home by way of the splash screen, opens a realtime, trip,
 * input, notice or street view screen, and asserts on its markers, polylines, circles, polygons,
 * overlays or dialogs. The fleet server is held in a field, and clock rewrites its data, so a test
 * must set its time before it opens any screen that fetches from the server. The helpers chain
 * together: home feeds realtimeOfChecked and tripBook, tripBook feeds showAllOnMap, and map waits
 * for the map fragment before any assertion reads it. Later refreshes are brought on by advancing
 * the main looper's clock, and waitUntil holds each test until background results have been drawn.
 */
package eu.melrito.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.m4b.maps.GoogleMap;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.Polyline;

import cz.solledor.nil.dialog.TryAgainDialog;
import cz.solledor.nil.util.Configuration;

import eu.melrito.AppRunner;
import eu.melrito.ShadowPlayServices;
import eu.melrito.activity.HomeActivity;
import eu.melrito.activity.HomeActivityTablet;
import eu.melrito.activity.InputMapActivity;
import eu.melrito.activity.MapRealtimeActivity;
import eu.melrito.activity.MapTripActivity;
import eu.melrito.activity.NoticeMapActivity;
import eu.melrito.activity.NotificationActivity;
import eu.melrito.activity.SplashScreenActivity;
import eu.melrito.activity.StreetViewActivity;
import eu.melrito.activity.TripActivity;
import eu.melrito.dialog.CenterUnitDialog;
import eu.melrito.dialog.MapDialog;
import eu.melrito.dialog.MapRealtimeDialog;
import eu.melrito.framework.MyGoogleMapFragment;
import eu.melrito.model.AlertNotification;
import eu.melrito.model.record.DayList;
import eu.melrito.model.record.RecordTrackerTrip;
import eu.melrito.model.unit.Unit;
import eu.melrito.util.AppState;
import eu.melrito.widget.BaloonLayout;

import fleetserver.FleetData;
import fleetserver.FleetServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import libs.org.json.JSONArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import seven.solution.R;

/**
 * ShadowPlayServices is installed as a shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class MapsTest {
    /**
     * These are the expected positions: PROSTEJOV is where unit 101 ("Skoda Octavia") stands at
     * 08:45, and OUTSKIRTS is where unit 103 ("Trailer tracker") stands.
     */
    private static final LatLng PROSTEJOV = new LatLng(49.472, 17.111);
    private static final LatLng OUTSKIRTS = new LatLng(49.63, 17.3);

    /**
     * clock replaces server.data with a new FleetData object, so tests read the data through this
     * field rather than keeping an older object.
     */
    private FleetServer server;

    @Before
    public void setUp() throws Exception {
        // The server is fetched again before each test.
        server = AppRunner.server();
    }

    /** Sets the server's clock to that time of its day (UTC), e.g. "08:45". */
    private void clock(String time) {
        String[] hm = time.split(":");
        FleetData old = server.data;
        // The time of day is added to old.today in seconds; for example, "08:45" adds 8 * 3600 +
        // 45 * 60 = 31500. Only the first two parts are parsed, so a seconds part would be
        // ignored, and a string with no colon throws.
        server.data = new FleetData(old.set, old.today + Integer.parseInt(hm[0]) * 3600L + Integer.parseInt(hm[1]) * 60L);
        // Copies the entries of the old data's other map into the new object, so they survive the
        // swap.
        server.data.other.putAll(old.other);
    }

    /** Home after the stored login, with its unit list loaded. */
    private HomeFragment home() {
        // The login has to be stored before the splash screen starts, or the run would not lead on
        // to Home.
        AppRunner.storeLogin("driver", "secret");
        FragmentActivity home = (FragmentActivity) AppRunner.next(AppRunner.start(SplashScreenActivity.class, new Intent()));
        HomeFragment fragment = AppRunner.fragment(home, HomeFragment.class.getName());
        // Rows only exist once the unit list has loaded, and position and unitRow depend on those
        // rows.
        AppRunner.waitUntil(() -> fragment.unitAdapter.getGroupCount() > 0);
        return fragment;
    }

    /** Group and child position of the unit's row on Home. */
    private int[] position(HomeFragment home, int unitId) {
        // Walks every group and its children and returns the first row whose Unit has that id, as
        // {group, child}.
        for (int g = 0; g < home.unitAdapter.getGroupCount(); g++) {
            for (int c = 0; c < home.unitAdapter.getChildrenCount(g); c++) {
                if (((Unit) home.unitAdapter.getChild(g, c)).getId() == unitId) {
                    return new int[] {g, c};
                }
            }
        }
        // An AssertionError makes a missing unit count as a test failure.
        throw new AssertionError("no row for unit " + unitId);
    }

    private static GoogleMap map(Activity activity) {
        MyGoogleMapFragment f = AppRunner.fragment((FragmentActivity) activity, MyGoogleMapFragment.class.getName());
        // getMap stays null until the fragment's map is ready, so every caller gets a usable map.
        AppRunner.waitUntil(() -> f.getMap() != null);
        return f.getMap();
    }

    /** A tap on the map at that point of the screen, as the user makes it. */
    private static void tap(Activity activity, Point p) {
        View wrapper = activity.findViewById(R.id.map_wrapper);
        long t = SystemClock.uptimeMillis();
        // The DOWN and UP events share a down time and are 50 ms apart, so they form one short tap
        // at the same pixel.
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // Advancing the main looper by half a second lets any handlers posted by the tap run
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static Marker marker(GoogleMap map, String title) {
        // Returns the first marker whose title equals the given one; a marker with a null title
        // never matches.
        for (Marker m : map.getMarkers()) {
            if (title.equals(m.getTitle())) {
                return m;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    /** The realtime map of the units checked on Home (menu "realtime"). */
    private MapRealtimeActivity realtimeOfChecked(int... unitIds) {
        HomeFragment home = home();
        for (int id : unitIds) {
            int[] p = position(home, id);
            // The checkbox tag carries the row's group index, so position is looked up first. Each
            // click toggles the box, which means an id given twice ends up unchecked.
            AppRunner.unitRow(home, id).findViewWithTag("checkbox" + p[0]).performClick();
        }
        // The menu is clicked only after every listed unit has been checked.
        shadowOf(home.getActivity()).clickMenuItem(R.id.realtime);
        return (MapRealtimeActivity) AppRunner.next(home.getActivity());
    }

    @Test
    public void realtimeOfAUnitFromItsMenuShowsItsMarkerTailAndBalloon() {
        clock("08:45");
        HomeFragment home = home();
        AppRunner.unitRow(home, 101).performClick();
        // The row's click brings up a choice in the dialog tagged "24", and choosing 1030 there
        // leads to the realtime map.
        AppRunner.choose(home.getActivity(), "24", 1030);
        MapRealtimeActivity realtime = (MapRealtimeActivity) AppRunner.next(home.getActivity());
        GoogleMap map = map(realtime);
        // The marker arrives only after the realtime data has loaded, so the test waits for
        // exactly one marker.
        AppRunner.waitUntil(() -> map.getMarkers().size() == 1);

        Marker marker = map.getMarkers().get(0);
        assertEquals("Skoda Octavia", marker.getTitle());
        assertEquals(PROSTEJOV, marker.getPosition());
        assertEquals(R.drawable.marker_ball_red, marker.getOptions().getIcon().getResourceId());
        // the tail: the last 5 minutes' point, then the marker
        assertEquals(Collections.nCopies(2, PROSTEJOV), map.getPolylines().get(0).getOptions().getPoints());

        // The tap lands on the marker's own screen point, which opens its info window.
        tap(realtime, map.getProjection().toScreenLocation(marker.getPosition()));
        BaloonLayout balloon = (BaloonLayout) map.getInfoWindowView();
        assertEquals("Skoda Octavia", balloon.getTitle());
        String text = balloon.snippet.getText().toString();
        // The snippet text is passed as the message, so a failure shows what the balloon actually
        // said.
        assertTrue(text, text.contains("08:45:00") && text.contains("Prostejov, Plumlovska 20"));
    }

    @Test
    public void aFailedFirstRefreshOfTheRealtimeMapLeavesOnlyTheRetryQuestion() {
        HomeFragment home = home();
        AppRunner.unitRow(home, 101).performClick();
        // The current address is saved so that it can be restored once the failed refresh has been
        // seen.
        String host = AppState.serverAddress;
        AppState.serverAddress = "unreachable.example";
        AppRunner.choose(home.getActivity(), "24", 1030);
        MapRealtimeActivity realtime = (MapRealtimeActivity) AppRunner.next(home.getActivity());
        // Looks up the dialog tagged with TryAgainDialog.getTag(6); the test needs that dialog to
        // be present.
        AppRunner.fragment(realtime, TryAgainDialog.getTag(6));
        // No fragment tagged "1" may be left behind next to the retry question.
        assertNull(realtime.getSupportFragmentManager().findFragmentByTag("1"));
        AppState.serverAddress = host;
    }

    @Test
    public void realtimeOfCheckedUnitsShowsBothWithTheGsmCircle() {
        clock("08:45");
        MapRealtimeActivity realtime = realtimeOfChecked(101, 103);
        GoogleMap map = map(realtime);
        AppRunner.waitUntil(() -> map.getMarkers().size() == 2);

        Marker tracker = marker(map, "Trailer tracker");
        assertEquals(OUTSKIRTS, tracker.getPosition());
        assertEquals(R.drawable.marker_ball_green, tracker.getOptions().getIcon().getResourceId());
        // its position comes from the cells: an 800 m circle
        assertEquals(1, map.getCircles().size());
        assertEquals(OUTSKIRTS, map.getCircles().get(0).getOptions().getCenter());
        // A delta of 0 demands the exact radius.
        assertEquals(800, map.getCircles().get(0).getOptions().getRadius(), 0);
        // both are in view
        View view = realtime.findViewById(R.id.map_wrapper);
        // Each marker's screen point must fall within the map wrapper's bounds, edges included.
        for (Marker m : map.getMarkers()) {
            Point s = map.getProjection().toScreenLocation(m.getPosition());
            assertTrue(s.x >= 0 && s.x <= view.getWidth() && s.y >= 0 && s.y <= view.getHeight());
        }
    }

    @Test
    public void longPressOpensTheQuickRealtimeOnAPhone() {
        clock("08:45");
        HomeFragment home = home();
        // On a phone a long press needs no menu: the next activity is the realtime map straight
        // away.
        AppRunner.unitRow(home, 103).performLongClick();
        MapRealtimeActivity realtime = (MapRealtimeActivity) AppRunner.next(home.getActivity());
        GoogleMap map = map(realtime);
        AppRunner.waitUntil(() -> map.getMarkers().size() == 1);
        assertEquals("Trailer tracker", map.getMarkers().get(0).getTitle());
    }

    @Test
    @Config(qualifiers = "large")
    public void longPressTogglesTheEmbeddedMapOnATablet() {
        clock("08:45");
        HomeFragment home = home();
        HomeActivityTablet tablet = (HomeActivityTablet) home.getActivity();
        GoogleMap map = map(tablet);

        // The first long press adds the unit to the map and hides the logo; the second long press
        // takes it off and brings the logo back.
        AppRunner.unitRow(home, 101).performLongClick();
        AppRunner.waitUntil(() -> map.getMarkers().size() == 1);
        assertEquals("Skoda Octavia", map.getMarkers().get(0).getTitle());
        assertEquals(View.GONE, tablet.findViewById(R.id.logo).getVisibility());

        AppRunner.unitRow(home, 101).performLongClick();
        AppRunner.waitUntil(() -> map.getMarkers().isEmpty());
        assertEquals(View.VISIBLE, tablet.findViewById(R.id.logo).getVisibility());
    }

    @Test
    @Config(qualifiers = "large")
    public void aUnitTakenOffTheTabletsMapBeforeItsPositionCameLeavesTheMapWorking() {
        clock("08:45");
        HomeFragment home = home();
        GoogleMap map = map(home.getActivity());
        // On the tablet the realtime part lives as a fragment inside Home, so its state can be
        // read directly.
        RealtimeFragment realtime = AppRunner.fragment(home.getActivity(), RealtimeFragment.class.getName());

        // on and off again before the answer for it comes
        AppRunner.unitRow(home, 101).performLongClick();
        AppRunner.unitRow(home, 101).performLongClick();
        // The test waits for the fragment's onCreate flag to clear before it checks that nothing
        // was drawn for the removed unit.
        AppRunner.waitUntil(() -> !realtime.onCreate);
        assertTrue(map.getMarkers().isEmpty());

        // A second unit added afterwards must still be drawn, which shows the map kept working.
        AppRunner.unitRow(home, 103).performLongClick();
        AppRunner.waitUntil(() -> map.getMarkers().size() == 1);
        assertEquals("Trailer tracker", map.getMarkers().get(0).getTitle());
    }

    @Test
    public void realtimeMenuCentresOnAUnitAndChangesTheMapType() {
        clock("08:45");
        MapRealtimeActivity realtime = realtimeOfChecked(101, 103);
        GoogleMap map = map(realtime);
        AppRunner.waitUntil(() -> map.getMarkers().size() == 2);

        shadowOf(realtime).clickMenuItem(R.id.centering);
        // The centring picker is the dialog tagged "9"; item 2 of its list is expected to be the
        // tracker.
        AlertDialog picker = (AlertDialog) AppRunner.<CenterUnitDialog>fragment(realtime, "9").getDialog();
        assertEquals("Trailer tracker", picker.getListView().getAdapter().getItem(2).toString());
        picker.getListView().performItemClick(null, 2, 2);
        // The camera move is posted to the main looper, so the looper is idled before the zoom is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(15, map.getCameraPosition().zoom, 0.01);
        Point s = map.getProjection().toScreenLocation(OUTSKIRTS);
        // Centring puts the tracker in the middle of the wrapper's width, with up to 1 px allowed
        // for rounding.
        assertEquals(realtime.findViewById(R.id.map_wrapper).getWidth() / 2, s.x, 1);

        shadowOf(realtime).clickMenuItem(R.id.layer);
        // The base tile overlay is already there before the map type changes.
        assertEquals(1, map.getTileOverlays().size());
        // Choosing index 2 in the dialog tagged "37" switches to the satellite map type, and the
        // two markers are drawn again.
        AppRunner.choose(realtime, "37", 2);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertEquals(2, map.getMarkers().size());
        // the OpenStreetMap base layer stays under the redrawn units
        assertEquals(1, map.getTileOverlays().size());
    }

    /** Opens the realtime settings, lets `edit` change them and saves. */
    private static void settings(MapRealtimeActivity realtime, Consumer<MapRealtimeDialog> edit) {
        shadowOf(realtime).clickMenuItem(R.id.other);
        // The realtime settings dialog is the fragment tagged "23"; edit receives it while its
        // views are still unsaved.
        MapRealtimeDialog dialog = AppRunner.fragment(realtime, "23");
        edit.accept(dialog);
        dialog.getView().findViewById(R.id.btn_save).performClick();
        // Idling after the save lets the redraw that the save posts run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void realtimeSettingsShowAreasAndExtrasInTheBalloon() {
        clock("08:45");
        // a second courtyard is cut out of the Olomouc centre
        JSONArray courtyard = new JSONArray("[[49.588, 17.258], [49.588, 17.262], [49.59, 17.262]]");
        // The new ring is added to the first polygon of the group's second geofence, before the
        // screen opens and fetches that group.
        server.data.group(10).getJSONArray("geofences").getJSONObject(1).getJSONArray("polygons").getJSONArray(0)
                .put(courtyard);
        MapRealtimeActivity realtime = realtimeOfChecked(103);
        GoogleMap map = map(realtime);
        AppRunner.waitUntil(() -> map.getMarkers().size() == 1);

        settings(realtime, d -> {
            ((CheckBox) d.getView().findViewById(R.id.map_area)).setChecked(true);
            ((CheckBox) d.getView().findViewById(R.id.extra_temperature)).setChecked(true);
        });
        // the zones of the group: Brno centre, and Olomouc centre with its two holes apart
        AppRunner.waitUntil(() -> map.getPolygons().size() == 2);
        // Index 1 is the Olomouc centre. Its first hole has 4 points and its second is exactly the
        // three points added above.
        List<List<LatLng>> holes = map.getPolygons().get(1).getOptions().getHoles();
        assertEquals(2, holes.size());
        assertEquals(4, holes.get(0).size());
        assertEquals(Arrays.asList(new LatLng(49.588, 17.258), new LatLng(49.588, 17.262), new LatLng(49.59, 17.262)),
                holes.get(1));
        // the marker is drawn anew with the tracker's temperature
        assertEquals(1, map.getMarkers().size());
        // The snippet holds HTML, so the temperature is shown after an img tag.
        assertTrue(map.getMarkers().get(0).getSnippet().contains("<img src='ic_temperature'> 4.5 °C"));
    }

    @Test
    public void tailLengthIsKeptWithinAnHourAndAsksForThatMuchTail() {
        clock("08:45");
        MapRealtimeActivity realtime = realtimeOfChecked(101);
        GoogleMap map = map(realtime);
        AppRunner.waitUntil(() -> map.getMarkers().size() == 1);

        settings(realtime, d -> ((TextView) d.getView().findViewById(R.id.tail_length)).setText("5000"));
        // A value of 5000 seconds is saved as 3600, the most allowed.
        assertEquals(3600, Configuration.getInt(realtime, "map.raltime.tail_length", 0));
        // the next refresh brings the last hour: from 07:55 on the D1 near Brno
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppRunner.waitUntil(() -> map.getPolylines().size() == 1
                && map.getPolylines().get(0).getOptions().getPoints().contains(new LatLng(49.242, 16.678)));

        settings(realtime, d -> ((TextView) d.getView().findViewById(R.id.tail_length)).setText("-5"));
        // A negative value is saved as 0. The default of -1 in the read shows that 0 was really
        // stored and is not just a missing value.
        assertEquals(0, Configuration.getInt(realtime, "map.raltime.tail_length", -1));
        settings(realtime, d -> ((TextView) d.getView().findViewById(R.id.tail_length)).setText("60"));
        // An empty field replaces the 60 set before it with 0; it does not keep the old value.
        settings(realtime, d -> ((TextView) d.getView().findViewById(R.id.tail_length)).setText(""));
        assertEquals(0, Configuration.getInt(realtime, "map.raltime.tail_length", -1));
    }

    @Test
    public void refreshAsksOnlyForWhatIsNewerThanEachUnitsLastEvent() {
        clock("08:45");
        MapRealtimeActivity realtime = realtimeOfChecked(101);
        GoogleMap map = map(realtime);
        AppRunner.waitUntil(() -> map.getMarkers().size() == 1);
        // The first polyline is kept so that a redraw can be recognised as a new object.
        Polyline first = map.getPolylines().get(0);

        // nothing new: drawn again, the tail stays as it was
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The tail counts as redrawn once the polyline is a different object, while its points
        // stay the same as before.
        AppRunner.waitUntil(() -> map.getPolylines().size() == 1 && map.getPolylines().get(0) != first);
        assertEquals(Collections.nCopies(2, PROSTEJOV), map.getPolylines().get(0).getOptions().getPoints());

        // the unit drove on: the marker follows, the tail runs on from the last point it had
        clock("11:50");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        LatLng vyskov = new LatLng(49.262, 16.91);
        AppRunner.waitUntil(() -> map.getMarkers().size() == 1 && map.getMarkers().get(0).getPosition().equals(vyskov));
        assertEquals(R.drawable.marker_ball_green, map.getMarkers().get(0).getOptions().getIcon().getResourceId());
        // The old tail's last point, PROSTEJOV, stays first, and the new point follows it twice,
        // matching the two-point pattern of a tail that ends at the marker.
        assertEquals(Arrays.asList(PROSTEJOV, vyskov, vyskov), map.getPolylines().get(0).getOptions().getPoints());
    }

    @Test
    public void aParkedUnitKeepsTheLastPointOfAnAgedTail() {
        // The tail length has to be set before the screen opens so that the first fetch asks for a
        // whole hour.
        Configuration.set(RuntimeEnvironment.getApplication(), "map.raltime.tail_length", 3600);
        clock("08:45");
        MapRealtimeActivity realtime = realtimeOfChecked(101);
        GoogleMap map = map(realtime);
        AppRunner.waitUntil(() -> map.getMarkers().size() == 1);
        // the hour's tail: from 07:55 on the D1 near Brno to Prostejov
        assertEquals(4, map.getPolylines().get(0).getOptions().getPoints().size());
        // The marker is kept so that a redraw can be told apart as a new object.
        Marker first = map.getMarkers().get(0);

        // parked since 08:45: at 11:20 every point of the tail is older than an hour
        clock("11:20");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppRunner.waitUntil(() -> map.getMarkers().size() == 1 && map.getMarkers().get(0) != first);
        // Once every point has aged out, only the parked position is left, as two copies of
        // PROSTEJOV.
        assertEquals(Collections.nCopies(2, PROSTEJOV), map.getPolylines().get(0).getOptions().getPoints());
    }

    @Test
    public void anAnswerThatCameWhileTheMapWasLeftKeepsItRefreshing() {
        clock("08:45");
        MapRealtimeActivity screen = realtimeOfChecked(101);
        GoogleMap map = map(screen);
        AppRunner.waitUntil(() -> map.getMarkers().size() == 1);
        RealtimeFragment realtime = AppRunner.fragment(screen, RealtimeFragment.class.getName());
        // The time of the unit's last position before the unit drives on, compared against below.
        int before = realtime.realtimeListOverlay.get(101).getLastPosition().getTime();

        // the unit drives on; the user leaves the map while the next refresh is on its way
        clock("11:50");
        // While this block holds the server object's monitor, no server code that locks the same
        // object can run, so the refresh is still pending when the screen is left.
        synchronized (server) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            AppRunner.leave(screen);
        }
        // The test waits until the answer has been stored for unit 101 and no AsyncTask worker
        // thread is still busy.
        AppRunner.waitUntil(() -> realtime.realtimeListOverlay.get(101).getLastPosition().getTime() > before
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        // Idling here delivers everything that the finished background work posted to the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();

        // back on the map, the refreshes go on and draw where the unit is
        AppRunner.comeBack(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After coming back, a new refresh must draw the marker at Vyskov, which proves the
        // refreshing did not stop.
        AppRunner.waitUntil(() -> map.getMarkers().size() == 1 && map.getMarkers().get(0).getPosition().equals(new LatLng(49.262, 16.91)));
    }

    /** The trip book of the unit, from its menu on Home (1025), with the tab at that index loaded. */
    private TripFragment tripBook(int unitId, int tab) {
        HomeFragment home = home();
        AppRunner.unitRow(home, unitId).performClick();
        AppRunner.choose(home.getActivity(), "24", 1025);
        TripActivity trips = (TripActivity) AppRunner.next(home.getActivity());
        TripFragment book = AppRunner.fragment(trips, TripFragment.class.getName());
        // The book is ready once its list exists and tripTask is null, that is, no load is
        // running.
        AppRunner.waitUntil(() -> book.list != null && book.tripTask == null);
        // With tab 0 the first tab stays as loaded; any other index switches tabs through the
        // dialog tagged "30".
        if (tab > 0) {
            DayList before = book.list;
            trips.findViewById(R.id.btn_change_tab).performClick();
            AppRunner.choose(trips, "30", tab);
            // Comparing with the list held before the switch makes sure the new tab's list has
            // arrived.
            AppRunner.waitUntil(() -> book.list != before && book.tripTask == null);
        }
        return book;
    }

    /** Selects every record of the listed days and shows them on the map (menu "show_map"). */
    private static Activity showAllOnMap(TripFragment book) {
        // Every record has to be selected before show_map, since the map shows what is selected.
        shadowOf(book.getActivity()).clickMenuItem(R.id.selectAll);
        shadowOf(book.getActivity()).clickMenuItem(R.id.show_map);
        return AppRunner.next(book.getActivity());
    }

    private static int icon(Marker marker) {
        return marker.getOptions().getIcon().getResourceId();
    }

    @Test
    public void tripsOfACarFromTheTripBookInTheirJourneyTypesColoursWithAreas() {
        clock("12:00");
        TripFragment book = tripBook(101, 0);
        DayList today = book.list;
        // The book opens on today, so this steps back a day and waits for that day's list to load.
        book.getView().findViewById(R.id.btnprevious).performClick();
        AppRunner.waitUntil(() -> book.list != today && book.tripTask == null);
        MapTripActivity screen = (MapTripActivity) showAllOnMap(book);
        GoogleMap map = map(screen);
        // Yesterday's three trips give exactly three polylines.
        AppRunner.waitUntil(() -> map.getPolylines().size() == 3);

        // yesterday: a private trip to work, then two business trips to Olomouc and back
        int business = Color.rgb(0, 0, 255);
        int personal = Color.rgb(255, 0, 0);
        assertEquals(personal, map.getPolylines().get(0).getOptions().getColor());
        assertEquals(business, map.getPolylines().get(1).getOptions().getColor());
        assertEquals(business, map.getPolylines().get(2).getOptions().getColor());
        // start, the joints where one trip begins at the last one's end, and the end
        assertEquals(4, map.getMarkers().size());
        // The markers come in trip order: a green start, a blue joint, a blue-white joint and a
        // red end.
        assertEquals(R.drawable.marker_ball_green, icon(map.getMarkers().get(0)));
        assertTrue(map.getMarkers().get(0).getSnippet().contains("Brno-Bystrc, Odbojarska 5"));
        assertEquals(R.drawable.marker_ball_blue, icon(map.getMarkers().get(1)));
        assertEquals(R.drawable.marker_ball_bluewhite, icon(map.getMarkers().get(2)));
        assertEquals(R.drawable.marker_ball_red, icon(map.getMarkers().get(3)));

        shadowOf(screen).clickMenuItem(R.id.other);
        // The trip map settings are the dialog tagged "29"; turning on areas and confirming draws
        // the group's two zones.
        AlertDialog settings = (AlertDialog) AppRunner.<MapDialog>fragment(screen, "29").getDialog();
        ((CheckBox) settings.findViewById(R.id.map_area)).setChecked(true);
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.waitUntil(() -> map.getPolygons().size() == 2);
    }

    @Test
    public void aFailedLoadOfTheTripMapLeavesOnlyTheRetryQuestion() {
        clock("12:00");
        TripFragment book = tripBook(101, 0);
        String host = AppState.serverAddress;
        AppState.serverAddress = "unreachable.example";
        MapTripActivity screen = (MapTripActivity) showAllOnMap(book);
        // With the host unreachable, the dialog tagged "2" asks whether to retry, and no fragment
        // tagged "1" stays open.
        AlertDialog retry = (AlertDialog) AppRunner.<DialogFragment>fragment(screen, "2").getDialog();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("1"));

        // The address is put back before the retry so that the second load succeeds.
        AppState.serverAddress = host;
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GoogleMap map = map(screen);
        AppRunner.waitUntil(() -> !map.getPolylines().isEmpty());
        // After the successful retry there is still no fragment tagged "1".
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("1"));
    }

    @Test
    public void ridesAndParkingsOfATrackerFromTheTripBook() {
        clock("12:00");
        TripFragment book = tripBook(103, 0);
        MapTripActivity screen = (MapTripActivity) showAllOnMap(book);
        GoogleMap map = map(screen);
        AppRunner.waitUntil(() -> !map.getPolylines().isEmpty());
        Set<Integer> colours = new HashSet<>();
        for (Polyline line : map.getPolylines()) {
            colours.add(line.getOptions().getColor());
        }
        // Comparing sets means that every polyline has one of the two colours and that both
        // colours occur.
        assertEquals(new HashSet<>(Arrays.asList(RecordTrackerTrip.TRACKER_TRIP_RIDE_COLOR,
                RecordTrackerTrip.TRACKER_TRIP_PARKING_COLOR)), colours);
        assertEquals(R.drawable.marker_ball_green, icon(map.getMarkers().get(0)));
        assertTrue(map.getMarkers().get(0).getSnippet().contains("Olomouc, Hodolany"));
    }

    @Test
    public void tripMapLeftWhileItLoadsLoadsOnceTheUserIsBack() {
        clock("12:00");
        TripFragment book = tripBook(103, 0);
        MapTripActivity screen;
        // As in the realtime test above, holding the server's monitor keeps its locking code from
        // running until the screen has been left mid-load.
        synchronized (server) {
            screen = (MapTripActivity) showAllOnMap(book);
            AppRunner.leave(screen);
        }
        // The load has to finish once the screen is back, with no fragment tagged "1" left behind.
        AppRunner.comeBack(screen);
        GoogleMap map = map(screen);
        AppRunner.waitUntil(() -> !map.getPolylines().isEmpty());
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("1"));
    }

    @Test
    public void inputRunsFromTheTripBook() {
        clock("12:00");
        // Tab 2 turns the selection into an input map that shows one line for the run.
        TripFragment book = tripBook(103, 2);
        InputMapActivity screen = (InputMapActivity) showAllOnMap(book);
        GoogleMap map = map(screen);
        AppRunner.waitUntil(() -> map.getPolylines().size() == 1);
        // the cooling unit ran from 08:20 to 09:00 today
        assertEquals(Color.RED, map.getPolylines().get(0).getOptions().getColor());
        assertEquals(Arrays.asList(new LatLng(49.615, 17.28), OUTSKIRTS, new LatLng(49.65, 17.33)),
                map.getPolylines().get(0).getOptions().getPoints());
        assertEquals(2, map.getMarkers().size());
        assertEquals(R.drawable.marker_ball_green, icon(map.getMarkers().get(0)));
        // Each snippet starts with the place name followed by a line break.
        assertTrue(map.getMarkers().get(0).getSnippet().startsWith("Olomouc, Posluchov road<br>"));
        assertEquals(R.drawable.marker_ball_red, icon(map.getMarkers().get(1)));
        assertTrue(map.getMarkers().get(1).getSnippet().startsWith("Velka Bystrice yard<br>"));
    }

    @Test
    public void noticesFromTheTripBooksStopsTab() {
        clock("12:00");
        // Tab 1 gives a notice map on which every marker is blue.
        TripFragment book = tripBook(103, 1);
        NoticeMapActivity screen = (NoticeMapActivity) showAllOnMap(book);
        GoogleMap map = map(screen);
        AppRunner.waitUntil(() -> !map.getMarkers().isEmpty());
        for (Marker m : map.getMarkers()) {
            assertEquals(R.drawable.marker_ball_blue, icon(m));
        }
        // the trip that started at 08:00 in Hodolany
        Marker start = null;
        // The last marker whose snippet mentions 08:00 is kept; if there is none, start stays null
        // and the next assertion throws.
        for (Marker m : map.getMarkers()) {
            if (m.getSnippet().contains("08:00")) {
                start = m;
            }
        }
        assertEquals(new LatLng(49.6, 17.26), start.getPosition());
        assertTrue(start.getSnippet().contains("Olomouc, Hodolany"));
    }

    @Test
    public void aNoticeFromTheNotificationsScreen() {
        AppRunner.storeLogin("driver", "secret");
        HomeActivity home = (HomeActivity) AppRunner.next(AppRunner.start(SplashScreenActivity.class, new Intent()));
        // The drawer item is picked through NavigationDrawerFragment.indexOf(5), and this leads to
        // the notifications screen.
        home.getNavigationDrawerFragment().selectItem(NavigationDrawerFragment.indexOf(5));
        NotificationActivity screen = (NotificationActivity) AppRunner.next(home);
        NotificationAlertFragment alerts = AppRunner.fragment(screen, NotificationAlertFragment.class.getName());
        AppRunner.waitUntil(() -> !alerts.notificationAlertList.isEmpty());
        ListView list = alerts.getListView();
        // The first alert is kept so that the map's marker can be compared with its coordinates
        // and position text.
        AlertNotification alert = (AlertNotification) list.getAdapter().getItem(0);
        // The click passes a real row view from the adapter, as the list view would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Choosing item 0 in the dialog tagged "43" opens the notice map for this alert.
        AppRunner.choose(screen, "43", 0);
        NoticeMapActivity mapScreen = (NoticeMapActivity) AppRunner.next(screen);
        GoogleMap map = map(mapScreen);
        AppRunner.waitUntil(() -> map.getMarkers().size() == 1);
        assertEquals(new LatLng(alert.getLat(), alert.getLng()), map.getMarkers().get(0).getPosition());
        // The snippet ends with the alert's position text.
        assertTrue(map.getMarkers().get(0).getSnippet().endsWith(alert.getPosition()));
    }

    /** Opens the balloon of the unit's marker on its realtime map and taps its street view button. */
    private MapRealtimeActivity streetViewFromTheBalloon() {
        clock("08:45");
        MapRealtimeActivity realtime = realtimeOfChecked(101);
        GoogleMap map = map(realtime);
        AppRunner.waitUntil(() -> map.getMarkers().size() == 1);
        Marker marker = map.getMarkers().get(0);
        tap(realtime, map.getProjection().toScreenLocation(marker.getPosition()));
        View balloon = map.getInfoWindowView();
        View button = balloon.findViewById(R.id.streetview_btn);
        // the balloon stands above the marker's icon, the map's bottom offset (20 dp) higher
        Point at = map.getProjection().toScreenLocation(marker.getPosition());
        // The 20 dp offset is converted to pixels with the same helper the map fragment uses.
        int offset = MyGoogleMapFragment.getPixelsFromDp(realtime, 20);
        int icon = realtime.getResources().getDrawable(R.drawable.marker_ball_green).getIntrinsicHeight();
        // from here on an intent no app takes fails, as on a device
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The balloon is centred on the marker and stands above the icon and the offset. For
        // example, with the marker at (540, 800), a 400 by 200 balloon, an offset of 40, an icon
        // 48 high and a button spanning x 300 to 380 and y 20 to 100, the tap lands at (540 - 200
        // + 340, 800 - 200 - 40 - 48 + 60) = (680, 572).
        tap(realtime, new Point(at.x - balloon.getWidth() / 2 + (button.getLeft() + button.getRight()) / 2,
                at.y - balloon.getHeight() - offset - icon + (button.getTop() + button.getBottom()) / 2));
        return realtime;
    }

    @Test
    public void streetViewOpensInTheAppThatTakesIt() {
        // An activity with this filter is registered to take VIEW intents with the street view
        // scheme, so the tap resolves to that activity.
        ComponentName app = new ComponentName("com.example.streetview", "com.example.streetview.Panorama");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("google.streetview");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);

        MapRealtimeActivity realtime = streetViewFromTheBalloon();
        Intent started = shadowOf(realtime).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The URI carries unit 101's coordinates, the same as PROSTEJOV.
        assertEquals(Uri.parse("google.streetview:cbll=49.472,17.111"), started.getData());
    }

    @Test
    public void streetViewFallsBackToItsOwnPage() {
        // No activity takes the street view URI here, so the tap falls back to the app's own
        // StreetViewActivity.
        MapRealtimeActivity realtime = streetViewFromTheBalloon();
        StreetViewActivity page = (StreetViewActivity) AppRunner.next(realtime);
        StreetViewFragment fragment = AppRunner.fragment(page, StreetViewFragment.class.getName());
        // The page is loaded as data with a base URL, and its HTML must carry the coordinates and
        // the unit's name as its title.
        String html = shadowOf(fragment.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("cbll=49.472,17.111") && html.contains("<title>Skoda Octavia</title>"));
    }
}
