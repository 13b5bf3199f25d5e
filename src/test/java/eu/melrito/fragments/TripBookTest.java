/*
 * Robolectric tests for the trip book, a TripFragment hosted by TripActivity, driven the way a
 * user reaches it: through the splash screen and Home into the unit's menu, or through an intent
 * that carries a date and an interval. Each test opens the book through the helpers, pages with
 * the previous and next buttons or menu items, and checks freshly inflated adapter views against
 * the fake server's data. Times are Unix seconds counted from the `today` that setUp reads after
 * setting the server clock to 20:00, and dates are formatted in UTC. Every reload is detected by
 * waiting for a different list object with no trip task running.
 */
package eu.melrito.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import cz.solledor.nil.dialog.TryAgainDialog;

import eu.melrito.AppRunner;
import eu.melrito.ShadowPlayServices;
import eu.melrito.activity.MapTripActivity;
import eu.melrito.activity.PreferencesTripActivity;
import eu.melrito.activity.SpeedGraphActivity;
import eu.melrito.activity.SplashScreenActivity;
import eu.melrito.activity.TrackerEventActivity;
import eu.melrito.activity.TripActivity;
import eu.melrito.dialog.MenuDialog;
import eu.melrito.model.record.DayRecord;
import eu.melrito.model.record.DayRecordList;
import eu.melrito.model.record.RecordCarTrip;
import eu.melrito.util.AppState;

import fleetserver.FleetData;
import fleetserver.FleetServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import seven.solution.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class TripBookTest {
    /**
     * Seconds in a day (24 × 3600). It serves both as an offset added to `today` and as the
     * interval extra for a one-day view.
     */
    static final int DAY = 86400;
    /**
     * Seven days of seconds (7 × 86400).
     */
    static final int WEEK = 604800;
    /**
     * Thirty days of seconds (30 × 86400). The month test shows that paging follows calendar month
     * lengths, so this value only selects the month view and is not a fixed step.
     */
    static final int MONTH = 2592000;

    private FleetServer server;
    /**
     * Seconds value read from the server data once the clock is set; every expected header and day
     * offset is computed from it.
     */
    private long today;

    @Before
    public void setUp() throws Exception {
        // Setting the clock to 20:00 before any test opens the book means every trip of the day
        // has ended.
        server = serverAt(20);
        today = server.data.today;
    }

    /** The server's stand-in with its clock at that hour of its day (at 20:00 every trip of the day is over). */
    static FleetServer serverAt(int hour) throws Exception {
        FleetServer server = AppRunner.server();
        // The new data keeps the same data set and moves the clock by whole hours, e.g. hour 20
        // gives today + 72000 seconds.
        server.data = new FleetData(server.data.set, server.data.today + hour * 3600);
        return server;
    }

    /** Signs in, loads Home and taps the unit's row, which opens the unit's menu. */
    static HomeFragment signIn(String nick, String pass, int unitId) {
        // The login has to be stored before the splash screen starts, because the helper takes the
        // activity the splash starts next as Home.
        AppRunner.storeLogin(nick, pass);
        Activity splash = AppRunner.start(SplashScreenActivity.class, new Intent());
        FragmentActivity home = (FragmentActivity) AppRunner.next(splash);
        HomeFragment fragment = AppRunner.fragment(home, HomeFragment.class.getName());
        // The unit rows arrive asynchronously, so unitRow could not find the row until the adapter
        // exists and has at least one group.
        AppRunner.waitUntil(() -> fragment.unitAdapter != null && fragment.unitAdapter.getGroupCount() > 0);
        AppRunner.unitRow(fragment, unitId).performClick();
        return fragment;
    }

    /** The trip book as the unit menu opens it (code 1025). */
    static TripFragment openFromMenu(String nick, String pass, int unitId) {
        FragmentActivity home = signIn(nick, pass, unitId).getActivity();
        // Picks item 1025 in the dialog shown under tag 24. Passing null as the previous list to
        // loaded accepts the first list that finishes loading.
        AppRunner.choose(home, "24", 1025);
        return loaded((TripActivity) AppRunner.next(home), null);
    }

    /** The trip book as the calendar opens it (the unit it was opened for), for a day, week or month. */
    static TripFragment openAt(int unitId, long goToDate, int interval) {
        HomeFragment homeFragment = signIn("driver", "secret", unitId);
        FragmentActivity home = homeFragment.getActivity();
        ((DialogFragment) AppRunner.fragment(home, "24")).dismiss();
        // The intent carries only the date and the interval, so the unit the row click selected
        // has to be made the current unit first.
        AppState.setActualUnit(homeFragment.selectedUnit);
        Intent intent = new Intent(home, TripActivity.class);
        // The date is passed as whole seconds narrowed to an int, not as milliseconds.
        intent.putExtra("go_to_date", (int) goToDate);
        intent.putExtra("interval", interval);
        AppState.startActivity(home, intent);
        return loaded((TripActivity) AppRunner.next(home), null);
    }

    /** Waits until the fragment holds a list other than `before`. */
    static TripFragment loaded(TripActivity activity, Object before) {
        // The fragment is looked up once, and the lambda below polls the same instance.
        TripFragment fragment = AppRunner.fragment(activity, TripFragment.class.getName());
        // Lists are compared by identity, because a reload replaces the list object. A null
        // tripTask means the load has finished and the adapter is filled.
        AppRunner.waitUntil(() -> fragment.list != null && fragment.list != before && fragment.tripTask == null);
        return fragment;
    }

    static TripFragment click(TripFragment fragment, int buttonId) {
        // Captured before the click so that loaded waits for the new list instead of returning at
        // once with the current one.
        Object before = fragment.list;
        fragment.rootView.findViewById(buttonId).performClick();
        return loaded((TripActivity) fragment.getActivity(), before);
    }

    static View row(TripFragment fragment, int group, int child) {
        // Passing a null convertView makes the adapter inflate a new view on each call, so a row
        // shows the adapter's state at that moment. This is why the tests fetch rows again after
        // changing preferences.
        return fragment.dayRecordAdapter.getChildView(group, child, false, null, fragment.listView);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A day's date, or the title of the period's summary. */
    static String header(TripFragment fragment, int group) {
        View header = fragment.dayRecordAdapter.getGroupView(group, true, null, fragment.listView);
        // Day groups have a lblListHeader label while other group layouts do not, so the label is
        // chosen by whichever view the inflated header contains.
        return text(header, header.findViewById(R.id.lblListHeader) != null ? R.id.lblListHeader : R.id.message);
    }

    static List<String> headers(TripFragment fragment) {
        List<String> headers = new ArrayList<>();
        for (int g = 0; g < fragment.dayRecordAdapter.getGroupCount(); g++) {
            headers.add(header(fragment, g));
        }
        return headers;
    }

    /** The start times the trip rows of a day show. */
    static List<String> tripsFrom(TripFragment fragment, int group) {
        List<String> times = new ArrayList<>();
        for (int c = 0; c < fragment.dayRecordAdapter.getChildrenCount(group); c++) {
            View row = row(fragment, group, c);
            // Only trip rows have a start time; the summary row and other record rows are skipped.
            if (row.findViewById(R.id.timefrom) != null) {
                times.add(text(row, R.id.timefrom));
            }
        }
        return times;
    }

    static String date(long time) {
        // A new formatter is built on each call and pinned to UTC, so the expected dates do not
        // depend on the test machine's zone. Seconds become milliseconds, e.g. 0 gives 01.01.1970.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time * 1000));
    }

    /** The ids of the items the menu dialog shown under that tag offers. */
    static List<Integer> items(TripActivity activity, String tag) {
        MenuDialog dialog = AppRunner.fragment(activity, tag);
        // The dialog's root view is taken as the ListView that holds the items.
        ListView list = (ListView) dialog.getView();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item view is walked depth first, so the ids come back in display order.
            collectTags(list.getAdapter().getView(i, null, list), ids);
        }
        // Dismissing the dialog lets a later call show a new one under the same tag.
        dialog.dismiss();
        return ids;
    }

    private static void collectTags(View view, List<Integer> ids) {
        // Only Integer tags are collected, so other tags, such as strings, are ignored.
        if (view.getTag() instanceof Integer) {
            ids.add((Integer) view.getTag());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTags(((ViewGroup) view).getChildAt(i), ids);
            }
        }
    }

    static DayRecord record(TripFragment fragment, int group, int child) {
        // Children are DayRecord objects; the tests read their type and the wrapped object.
        return (DayRecord) fragment.dayRecordAdapter.getChild(group, child);
    }

    @Test
    public void tripBookOpensOnTheUnitsLastDayAndPagesByDay() {
        // The menu path opens on the unit's newest day, which is today here.
        TripFragment book = openFromMenu("driver", "secret", 101);
        assertEquals(List.of(date(today)), headers(book));
        assertEquals(List.of("07:40", "11:30", "15:00", "16:10"), tripsFrom(book, 0));
        View first = row(book, 0, 0);
        assertEquals("08:45", text(first, R.id.timeto));
        assertEquals("Office Brno", text(first, R.id.positionfrom));
        assertEquals("Prostejov, Plumlovska 20", text(first, R.id.positionto));

        // Each button click waits for a new list, so the assertions always see the reloaded day.
        book = click(book, R.id.btnprevious);
        assertEquals(List.of(date(today - DAY)), headers(book));
        assertEquals(List.of("06:50", "07:30", "16:10"), tripsFrom(book, 0));
        // The third trip of yesterday is driven by a different driver than the others.
        assertEquals("Petra Svobodova", text(row(book, 0, 2), R.id.driver));

        book = click(book, R.id.btnnext);
        assertEquals(List.of(date(today)), headers(book));
    }

    @Test
    public void periodsPageByWeekAndMonthNewestFirstAndStopAtTheLicenceStart() {
        // a week: the days with records newest first, then the summary of the period
        TripFragment book = openAt(101, today - 6 * DAY, WEEK);
        // Opening the week at today − 6 days lists only the days that have records, newest first,
        // and ends with a summary group.
        assertEquals(List.of(date(today), date(today - DAY), date(today - 2 * DAY), date(today - 3 * DAY), "Summary"),
                headers(book));
        book = click(book, R.id.btnnext);
        // The next week starts the day after the shown one, e.g. today + 1 to today + 7 days, and
        // with no records it shows a single message row.
        assertEquals(List.of(date(today + DAY) + "-" + date(today + 7 * DAY)), headers(book));
        assertEquals("No data found", text(row(book, 0, 0), R.id.message));
        book = click(book, R.id.btnprevious);
        // Two steps back from the future week land on the week before the first one: today − 13 to
        // today − 7.
        book = click(book, R.id.btnprevious);
        assertEquals(List.of(date(today - 13 * DAY) + "-" + date(today - 7 * DAY)), headers(book));

        // a month: paging steps by the calendar length of the months
        Calendar month = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // A day 100 days back, moved to the first of its month, gives a month wholly in the past.
        month.setTimeInMillis((today - 100L * DAY) * 1000);
        month.set(Calendar.DAY_OF_MONTH, 1);
        book = openAt(101, month.getTimeInMillis() / 1000, MONTH);
        assertEquals(List.of(monthRange(month)), headers(book));
        book = click(book, R.id.btnnext);
        // The Calendar follows the same calendar steps as the screen, so months of 28, 30 or 31
        // days are all expected to match.
        month.add(Calendar.MONTH, 1);
        assertEquals(List.of(monthRange(month)), headers(book));
        book = click(book, R.id.btnprevious);
        book = click(book, R.id.btnprevious);
        month.add(Calendar.MONTH, -2);
        assertEquals(List.of(monthRange(month)), headers(book));

        // going back ends one day before the licence start (startLicense = today - 400 days)
        long start = book.unit.getStartLicense();
        assertEquals(today - 400 * DAY, start);
        // Opening at start + 1 day, one step back reaches the start day and a second step reaches
        // the day before it, after which no earlier page is offered.
        book = openAt(101, start + DAY, DAY);
        View previous = book.rootView.findViewById(R.id.btnprevious);
        assertEquals(View.VISIBLE, previous.getVisibility());
        book = click(book, R.id.btnprevious);
        assertEquals(View.VISIBLE, previous.getVisibility());
        book = click(book, R.id.btnprevious);
        assertEquals(View.INVISIBLE, previous.getVisibility());
        book = click(book, R.id.btnnext);
        // Paging forward again brings the previous button back.
        assertEquals(View.VISIBLE, previous.getVisibility());
    }

    @Test
    public void aMonthOfAUnitBehindGmtRunsToItsLastDay() {
        // Replaces the fourth entry of the unit's settings array with a time zone west of UTC
        // before the book is opened.
        server.data.unit(101).getJSONArray("setting").put(3, "America/New_York");
        // a month whose length differs from the month before's
        Calendar month = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        month.setTimeInMillis((today - 100L * DAY) * 1000);
        month.set(Calendar.DAY_OF_MONTH, 1);
        Calendar before = (Calendar) month.clone();
        before.add(Calendar.MONTH, -1);
        // If the previous month has the same length, the test moves back one more month so the
        // chosen month's length differs from its predecessor's. For example, August (31) after
        // July (31) becomes July (31) after June (30).
        if (before.getActualMaximum(Calendar.DAY_OF_MONTH) == month.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            month.add(Calendar.MONTH, -1);
        }
        TripFragment book = openAt(101, month.getTimeInMillis() / 1000, MONTH);
        // The header still has to end on the month's own last day.
        assertEquals(List.of(monthRange(month)), headers(book));
    }

    private static String monthRange(Calendar first) {
        Calendar last = (Calendar) first.clone();
        // The last day is taken from the month's actual maximum, e.g. 28 or 29 for February.
        last.set(Calendar.DAY_OF_MONTH, first.getActualMaximum(Calendar.DAY_OF_MONTH));
        return date(first.getTimeInMillis() / 1000) + "-" + date(last.getTimeInMillis() / 1000);
    }

    @Test
    public void summariesAddUpTheTripsByJourneyType() {
        // yesterday: 06:50 private, 07:30 and 16:10 business
        TripFragment book = openAt(101, today - DAY, DAY);
        assertEquals(1, book.dayRecordAdapter.getGroupCount());
        int children = book.dayRecordAdapter.getChildrenCount(0);
        // Totals indexed by trip type 0 to 2; only types 1 and 2 are compared with the summary.
        double[] km = new double[3];
        int[] seconds = new int[3];
        // The last child is the day's summary row, so it is left out of the sums.
        for (int c = 0; c < children - 1; c++) {
            RecordCarTrip trip = (RecordCarTrip) record(book, 0, c).getObject();
            km[trip.getType()] += trip.getLength();
            seconds[trip.getType()] += trip.getDuration();
        }
        // Both journey types must be present, or the split in the summary would not be tested.
        assertTrue(km[1] > 0 && km[2] > 0);
        View summary = row(book, 0, children - 1);
        // The total is rounded to one decimal and each part to two, e.g. 12.345 and 3.2 km give
        // "15.5(12.35/3.2)km".
        assertEquals(Math.round((km[1] + km[2]) * 10) / 10.0 + "(" + Math.round(km[1] * 100) / 100.0 + "/"
                + Math.round(km[2] * 100) / 100.0 + ")km", compact(summary, R.id.summary_length));
        assertEquals(interval(seconds[1] + seconds[2]) + "(" + interval(seconds[1]) + "/" + interval(seconds[2]) + ")",
                compact(summary, R.id.summary_duration));

        // a week: the summary of the period adds up the days, by journey type
        book = openAt(101, today - 6 * DAY, WEEK);
        double[] weekKm = new double[3];
        int groups = book.dayRecordAdapter.getGroupCount();
        // The last group is the period summary, so only the day groups are summed.
        for (int g = 0; g < groups - 1; g++) {
            for (int c = 0; c < book.dayRecordAdapter.getChildrenCount(g); c++) {
                // Day groups also hold records that are not car trips, and these are skipped.
                if (record(book, g, c).getObject() instanceof RecordCarTrip) {
                    RecordCarTrip trip = (RecordCarTrip) record(book, g, c).getObject();
                    weekKm[trip.getType()] += trip.getLength();
                }
            }
        }
        // The period summary is the only child of the last group.
        View total = row(book, groups - 1, 0);
        assertEquals(Math.round((weekKm[1] + weekKm[2]) * 10) / 10.0 + "(" + Math.round(weekKm[1] * 100) / 100.0
                + "/" + Math.round(weekKm[2] * 100) / 100.0 + ")km", compact(total, R.id.summary_length));
    }

    /** The text without its spaces (the summaries are built from HTML pieces). */
    private static String compact(View view, int id) {
        // Removes ordinary whitespace and no-break spaces (U+00A0).
        return text(view, id).replaceAll("[\\s\u00A0]", "");
    }

    private static String interval(int seconds) {
        // Hours and minutes with seconds dropped, e.g. 3725 seconds gives "1:02".
        return String.format(Locale.getDefault(), "%d:%02d", seconds / 3600, seconds / 60 % 60);
    }

    @Test
    public void recordOptionsFollowThePermissionsAndTheTripsState() throws Exception {
        // at 08:00 the 07:40 trip is still under way: no fueling can be added to it yet
        serverAt(8);
        TripFragment book = openFromMenu("driver", "secret", 101);
        TripActivity activity = (TripActivity) book.getActivity();
        // The newest record at 08:00 has type 8, unlike the finished trips of the following
        // checks.
        assertEquals(8, (int) record(book, 0, 0).getType());
        // The child click is called on the fragment directly with a null view; only the group and
        // child positions are used here.
        book.onChildClick(book.listView, null, 0, 0, 0);
        assertEquals(List.of(0, 5, 1), items(activity, "25"));
        book = click(book, R.id.btnprevious);
        book.onChildClick(book.listView, null, 0, 0, 0);
        // The previous day's first trip, already ended, offers id 3 in addition to the ids the
        // running trip had.
        assertEquals(List.of(0, 5, 3, 1), items(activity, "25"));

        // a unit without the map, fueling and expense permissions: only the details
        book = openFromMenu("demo", "demo", 201);
        book.onChildClick(book.listView, null, 0, 0, 0);
        assertEquals(List.of(5), items((TripActivity) book.getActivity(), "25"));
    }

    @Test
    public void selectedTripsGoToTheMapWhileWithheldOnesCannotBeSelected() throws Exception {
        // two days back: the 16:30 trip is withheld (canView 0)
        TripFragment book = openAt(101, today - 2 * DAY, DAY);
        TripActivity activity = (TripActivity) book.getActivity();
        View open = row(book, 0, 0);
        // The third row of that day is the withheld trip.
        View withheld = row(book, 0, 2);
        assertEquals(View.VISIBLE, open.findViewById(R.id.tripid).getVisibility());
        // The checkbox is hidden rather than removed, so the row keeps its layout.
        assertEquals(View.INVISIBLE, withheld.findViewById(R.id.tripid).getVisibility());
        assertEquals("Private trip", text(withheld, R.id.positionfrom));

        // With nothing selected, the map item shows a dialog under tag 13 instead of starting the
        // map, and the test closes it.
        shadowOf(activity).clickMenuItem(R.id.show_map);
        ((DialogFragment) AppRunner.fragment(activity, "13")).dismiss();

        // Ticking the first row's checkbox selects exactly one trip for the map.
        open.findViewById(R.id.tripid).performClick();
        shadowOf(activity).clickMenuItem(R.id.show_map);
        // Robolectric records the started intent instead of launching the activity, so its extras
        // can be inspected.
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapTripActivity.class.getName(), map.getComponent().getClassName());
        ArrayList<DayRecord> trips = map.getParcelableArrayListExtra("trips");
        assertEquals(1, trips.size());
        // The selected trip is identified by its id, not by object identity, because it comes back
        // through a parcelable extra.
        assertEquals(((RecordCarTrip) record(book, 0, 0).getObject()).getId(),
                ((RecordCarTrip) trips.get(0).getObject()).getId());

        // a unit without the map permission offers no checkbox
        book = openFromMenu("demo", "demo", 201);
        assertEquals(View.INVISIBLE, row(book, 0, 0).findViewById(R.id.tripid).getVisibility());
    }

    @Test
    public void datePickerOpensThePickedDay() {
        TripFragment book = openFromMenu("driver", "secret", 101);
        TripActivity activity = (TripActivity) book.getActivity();
        shadowOf(activity).clickMenuItem(R.id.changeDate);
        eu.melrito.dialog.DatePickerDialog picker = AppRunner.fragment(activity, "8");
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.setTimeInMillis((today - 3 * DAY) * 1000);
        // The picker fragment holds a platform DatePickerDialog, whose month is zero-based like
        // Calendar.MONTH, so the values pass through unchanged.
        android.app.DatePickerDialog dialog = (android.app.DatePickerDialog) picker.getDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The list is captured before the positive button is clicked so that loaded waits for the
        // picked day to load.
        Object before = book.list;
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        book = loaded(activity, before);
        assertEquals(List.of(date(today - 3 * DAY)), headers(book));
        assertEquals(List.of("07:40", "12:40"), tripsFrom(book, 0));
        // the short stop at the fuel station is a work stop within the first trip
        View first = row(book, 0, 0);
        // The first trip's row holds a sub-view tagged "dynamic" for its stop, and its duration
        // text begins with the stop time and length.
        assertTrue(((TextView) first.findViewWithTag("dynamic").findViewById(R.id.time_duration)).getText()
                .toString().startsWith("08:25 / 0:06"));
    }

    @Test
    public void validPositionsOnlyLeaveOutTheInvalidFixes() {
        TripFragment book = openFromMenu("driver", "secret", 103);
        TripActivity activity = (TripActivity) book.getActivity();
        // today's first ride has one point without a valid fix (08:40)
        assertEquals("3 / 0", text(row(book, 0, 0), R.id.pointstype));
        // The menu item reloads the list, so the row is fetched again from the new adapter.
        shadowOf(activity).clickMenuItem(R.id.showValid);
        book = loaded(activity, book.list);
        assertEquals("3 / 1", text(row(book, 0, 0), R.id.pointstype));
    }

    @Test
    public void tabSwitcherShowsTheChosenListAndKeepsItAfterAGraph() {
        TripFragment book = openFromMenu("driver", "secret", 101);
        TripActivity activity = (TripActivity) book.getActivity();
        // The tab button shows a dialog under tag 30, and choosing 1 in it loads the notices list.
        book.rootView.findViewById(R.id.btn_change_tab).performClick();
        Object before = book.list;
        AppRunner.choose(activity, "30", 1);
        book = loaded(activity, before);
        assertEquals("Notices", activity.getTitle().toString());
        assertEquals("Trip started", text(row(book, 0, 0), R.id.notice_description));

        // the speed graph opens its own screen; the list stays on the notices
        book.rootView.findViewById(R.id.btn_change_tab).performClick();
        AppRunner.choose(activity, "30", 2);
        Intent[] graph = new Intent[1];
        // The graph screen starts after an asynchronous step, so the test polls for the started
        // intent. The one-element array lets the lambda store it.
        AppRunner.waitUntil(() -> (graph[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(SpeedGraphActivity.class.getName(), graph[0].getComponent().getClassName());
        // An effectively final copy of the fragment is needed for the lambda, because book is
        // reassigned later.
        TripFragment graphOpened = book;
        // Waiting for the graph's task to finish ensures the next click starts its own load with
        // no task still running.
        AppRunner.waitUntil(() -> graphOpened.tripTask == null);
        book = click(book, R.id.btnprevious);
        // After paging, the title and rows still belong to the notices, the tab chosen before the
        // graph.
        assertEquals("Notices", activity.getTitle().toString());
        assertEquals("Trip started", text(row(book, 0, 0), R.id.notice_description));
    }

    @Test
    public void aFailedLoadLeavesOnlyTheRetryQuestion() {
        TripFragment book = openFromMenu("driver", "secret", 101);
        TripActivity activity = (TripActivity) book.getActivity();
        // The real address is saved and restored at the end, because AppState is static and other
        // tests use it.
        String host = AppState.serverAddress;
        AppState.serverAddress = "unreachable.example";

        // the day before: its tab list does not come
        book.rootView.findViewById(R.id.btnprevious).performClick();
        TryAgainDialog[] question = new TryAgainDialog[1];
        // The question is found by its type among all fragments, as it is not looked up by a tag
        // here.
        AppRunner.waitUntil(() -> (question[0] = (TryAgainDialog) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TryAgainDialog).findFirst().orElse(null)) != null);
        // When the load fails, no fragment is left under tag 1 next to the retry question.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("1"));
        question[0].dismiss();

        // another tab: its records do not come
        book.rootView.findViewById(R.id.btn_change_tab).performClick();
        // Changing tabs with the address still unreachable makes the records load fail as well.
        AppRunner.choose(activity, "30", 1);
        // The fragment under tag 2 is looked up before checking that none is under tag 1.
        AppRunner.fragment(activity, "2");
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("1"));
        AppState.serverAddress = host;
    }

    @Test
    public void tripPreferencesShowTheRiderScoreAsIconsBarsOrNothing() {
        TripFragment book = openAt(101, today - DAY, DAY);
        TripActivity activity = (TripActivity) book.getActivity();
        // the 07:30 trip has scores 90, 60, 15 (hues); the 06:50 trip has none
        View scored = row(book, 0, 1);
        // By default the scores appear as icons, and the bar layout is hidden.
        assertEquals(View.VISIBLE, scored.findViewById(R.id.score_rider_linear_layout_icon).getVisibility());
        assertEquals(View.GONE, scored.findViewById(R.id.score_rider_linear_layout).getVisibility());
        ColorStateList color = ((GradientDrawable) scored.findViewById(R.id.score_rider_acceleration_ic).getBackground()).getColor();
        // The acceleration icon is coloured with its score as hue at full saturation and value
        // 0.6: hue 90.
        assertEquals(Color.HSVToColor(new float[] {90, 1, 0.6f}), color.getDefaultColor());
        assertEquals(View.GONE, row(book, 0, 0).findViewById(R.id.score_rider_linear_layout_icon).getVisibility());

        // The preference screen is a separate activity, so the rows are inflated again after
        // returning.
        choose(activity, "progressbar");
        scored = row(book, 0, 1);
        assertEquals(View.GONE, scored.findViewById(R.id.score_rider_linear_layout_icon).getVisibility());
        assertEquals(View.VISIBLE, scored.findViewById(R.id.score_rider_linear_layout).getVisibility());
        // The expected bar values are 100 minus the scores named above: 100 − 90 = 10, 100 − 60 =
        // 40, 100 − 15 = 85.
        assertEquals(10, ((ProgressBar) scored.findViewById(R.id.score_rider_acceleration)).getProgress());
        assertEquals(40, ((ProgressBar) scored.findViewById(R.id.score_rider_braking)).getProgress());
        assertEquals(85, ((ProgressBar) scored.findViewById(R.id.score_rider_cornering)).getProgress());

        choose(activity, "nothing");
        scored = row(book, 0, 1);
        assertEquals(View.GONE, scored.findViewById(R.id.score_rider_linear_layout_icon).getVisibility());
        assertEquals(View.GONE, scored.findViewById(R.id.score_rider_linear_layout).getVisibility());
    }

    /** Opens the trip preferences from the menu, ticks one choice and goes back. */
    private static void choose(TripActivity activity, String key) {
        shadowOf(activity).clickMenuItem(R.id.setting);
        // The settings item starts the preferences activity, which the runner returns as the next
        // activity.
        PreferencesTripActivity preferences = (PreferencesTripActivity) AppRunner.next(activity);
        ((CheckBoxPreference) preferences.findPreference(key)).setChecked(true);
        // Leaving through back and returning to the trip activity is how the book sees the changed
        // preference.
        preferences.onBackPressed();
        AppRunner.returnTo(activity, preferences);
    }

    @Test
    public void trackerEventsOfADayBlockOpenTheirList() {
        TripFragment book = openFromMenu("driver", "secret", 103);
        TripActivity activity = (TripActivity) book.getActivity();
        int events = -1;
        // The loop keeps overwriting the index, so it ends on the last child of type 5; -1 remains
        // if there is none.
        for (int c = 0; c < book.dayRecordAdapter.getChildrenCount(0); c++) {
            if (record(book, 0, c).getType() == 5) {
                events = c;
            }
        }
        assertEquals("1", text(row(book, 0, events), R.id.count));
        // Clicking that block opens the tracker event list as a new activity, not a dialog.
        book.onChildClick(book.listView, null, 0, events, 0);
        TrackerEventActivity list = (TrackerEventActivity) AppRunner.next(activity);
        ListView rows = list.findViewById(R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        View event = rows.getAdapter().getView(0, null, rows);
        // Event times include seconds, unlike the trip rows.
        assertEquals("08:40:00", text(event, R.id.time));
        assertEquals("SOS", text(event, R.id.desc));
    }
}
