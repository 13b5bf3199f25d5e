package eu.melrito.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.roomorama.caldroid.CaldroidGridWithWeekNumberAdapter;

import eu.melrito.AppRunner;
import eu.melrito.fragments.HomeFragment;
import eu.melrito.fragments.NavigationDrawerFragment;
import eu.melrito.model.unit.Unit;

import fleetserver.FleetServer;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import libs.org.json.JSONArray;
import libs.org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    private static final int DAY = 86400;
    /** Background colours of the journey types Business (1) and Private (2). */
    private static final int BUSINESS = 0xFF3399FF;
    private static final int PRIVATE = 0xFFFF8000;

    private FleetServer server;
    /** The server's yesterday, whose trips are all in the past. */
    private LocalDate yesterday;
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        server = AppRunner.server();
        yesterday = LocalDate.ofEpochDay(server.data.today / DAY - 1);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void carCalendarShowsDailyDistancesAndOpensTheTripBook() {
        CalendarActivity calendar = calendar(home(), 101);
        showMonthOf(calendar, yesterday);

        // a private trip of 6.9 km and business trips of 129 km
        CaldroidGridWithWeekNumberAdapter.ViewHolder day = cell(calendar, yesterday);
        assertEquals(String.valueOf(yesterday.getDayOfMonth()), day.textView.getText().toString());
        assertEquals("136", day.distance.getText().toString());
        Map<Integer, Float> bars = new HashMap<>();
        bars.put(BUSINESS, 129f);
        bars.put(PRIVATE, 6.9f);
        assertEquals(bars, bars(day.progress));

        // a day, the week number of its row and the month title open the trip book for that span
        grid(calendar).performItemClick(null, position(calendar, yesterday), 0);
        assertTripBook(calendar, yesterday, 86400);
        LocalDate weekStart = yesterday.minusDays(index(calendar, yesterday) % 7);
        grid(calendar).performItemClick(null, position(calendar, yesterday) / 8 * 8, 0);
        assertTripBook(calendar, weekStart, 604800);
        calendar.findViewById(com.caldroid.R.id.caldroid_month_year_textview).performClick();
        assertTripBook(calendar, yesterday.withDayOfMonth(1), 2592000);
    }

    @Test
    public void monthTotalsCountTheMonthsOwnDays() {
        // the car drives yesterday's trips (all on business) on the last day of a month and on the
        // 1st of the next, which its grid shows too; the tracker has a fix on the first day and two
        // on the second, all valid; the phone is west of GMT
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        LocalDate next = yesterday.withDayOfMonth(1);
        LocalDate last = next.minusDays(1);
        JSONArray car = new JSONArray();
        for (LocalDate date : new LocalDate[] {last, next}) {
            for (Object o : server.data.unit(101).getJSONArray("track")) {
                if (((JSONArray) o).getInt(0) == -1) {
                    car.put(new JSONArray(o.toString()).put(0, offset(date)));
                }
            }
        }
        server.data.unit(101).put("track", car).put("trips", new JSONObject());
        server.data.unit(103).put("track", new JSONArray()
                .put(point(last, "10:00")).put(point(next, "10:00")).put(point(next, "11:00")));

        HomeActivity home = home();
        CalendarActivity carCalendar = calendar(home, 101);
        showMonthOf(carCalendar, last);
        assertEquals("136", cell(carCalendar, next).distance.getText().toString());
        assertEquals("136", carCalendar.caldroidFragment.getTotalMonth().getText().toString());
        assertEquals(Collections.singletonMap(BUSINESS, 135.9f), bars(carCalendar.caldroidFragment.getRatioProgress()));

        CalendarActivity trackerCalendar = calendar(home, 103);
        showMonthOf(trackerCalendar, last);
        CaldroidGridWithWeekNumberAdapter.ViewHolder day = cell(trackerCalendar, next);
        assertEquals("2 0", day.valid.getText() + " " + day.invalid.getText());
        // no point lacks a fix: the total still shows
        assertEquals("1 / 0", trackerCalendar.caldroidFragment.getTotalMonth().getText().toString());
    }

    @Test
    public void drawerOpensTheCalendarOfTheTripBooksTracker() {
        TripActivity book = (TripActivity) unitMenu(home(), 103, 1025);
        book.getNavigationDrawerFragment().selectItem(NavigationDrawerFragment.indexOf(3));
        CalendarActivity calendar = (CalendarActivity) AppRunner.next(book);
        showMonthOf(calendar, yesterday);

        // six fixes yesterday, all valid
        CaldroidGridWithWeekNumberAdapter.ViewHolder day = cell(calendar, yesterday);
        assertEquals("6 0", day.valid.getText() + " " + day.invalid.getText());
        assertEquals("Trailer tracker", calendar.getSupportActionBar().getSubtitle().toString());
    }

    @Test
    public void pagedMonthsAreCachedAndOnlyTheLastOfAQuickRunIsAskedFor() {
        CalendarActivity calendar = calendar(home(), 101);
        showMonthOf(calendar, yesterday);
        int asked = asked("carCalendar");

        // two months forward in a row: only the second is asked for
        calendar.findViewById(com.caldroid.R.id.caldroid_right_arrow).performClick();
        calendar.findViewById(com.caldroid.R.id.caldroid_right_arrow).performClick();
        AppRunner.waitUntil(() -> calendar.cachedData.containsKey(calendar.currentTimeFrom));
        assertEquals(asked + 1, asked("carCalendar"));

        // back over the skipped month, which is asked for now, to yesterday's, which is shown from the cache
        calendar.findViewById(com.caldroid.R.id.caldroid_left_arrow).performClick();
        AppRunner.waitUntil(() -> calendar.cachedData.containsKey(calendar.currentTimeFrom));
        calendar.findViewById(com.caldroid.R.id.caldroid_left_arrow).performClick();
        assertEquals("136", cell(calendar, yesterday).distance.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(asked + 2, asked("carCalendar"));
    }

    /** Signs in as the stored user; Home once its units are listed. */
    private static HomeActivity home() {
        AppRunner.storeLogin("driver", "secret");
        HomeActivity home = (HomeActivity) AppRunner.next(AppRunner.start(SplashScreenActivity.class, new Intent()));
        HomeFragment units = AppRunner.fragment(home, HomeFragment.class.getName());
        AppRunner.waitUntil(() -> units.unitAdapter != null && units.unitAdapter.getGroupCount() > 0);
        return home;
    }

    /** Taps the unit on Home and picks the calendar (1033) from its menu. */
    private static CalendarActivity calendar(HomeActivity home, int unitId) {
        return (CalendarActivity) unitMenu(home, unitId, 1033);
    }

    /** Taps the unit on Home and picks that item of its menu; the screen it opens. */
    private static Activity unitMenu(HomeActivity home, int unitId, int code) {
        HomeFragment units = AppRunner.fragment(home, HomeFragment.class.getName());
        for (Unit unit : units.unitList) {
            if (unit.getId() == unitId) {
                units.onRowClick(null, unit);
            }
        }
        AppRunner.choose(home, "24", code);
        return AppRunner.next(home);
    }

    /** The calendar opens on this month; the user pages back to the day's month and waits for its days. */
    private static void showMonthOf(CalendarActivity calendar, LocalDate day) {
        AppRunner.waitUntil(() -> calendar.currentMonth != -1);
        while (calendar.currentYear * 12 + calendar.currentMonth > day.getYear() * 12 + day.getMonthValue()) {
            calendar.findViewById(com.caldroid.R.id.caldroid_left_arrow).performClick();
        }
        AppRunner.waitUntil(() -> calendar.cachedData.containsKey(calendar.currentTimeFrom));
    }

    private static GridView grid(CalendarActivity calendar) {
        return (GridView) ((ViewGroup) calendar.findViewById(com.caldroid.R.id.caldroid_grid_container)).getChildAt(0);
    }

    /** Index of the day among the grid's 42 days. */
    private static int index(CalendarActivity calendar, LocalDate day) {
        return (int) (day.toEpochDay() - calendar.currentTimeFrom / DAY);
    }

    /** Grid position of the day: eight cells a row, the week number first. */
    private static int position(CalendarActivity calendar, LocalDate day) {
        int index = index(calendar, day);
        return index + index / 7 + 1;
    }

    /** The day's cell as the month grid draws it. */
    private static CaldroidGridWithWeekNumberAdapter.ViewHolder cell(CalendarActivity calendar, LocalDate day) {
        View cell = calendar.caldroidFragment.getCurrentAdpater().getView(position(calendar, day), null, grid(calendar));
        return (CaldroidGridWithWeekNumberAdapter.ViewHolder) cell.getTag();
    }

    /** The bar's segments: colour and share (layout weight). */
    private static Map<Integer, Float> bars(LinearLayout bar) {
        Map<Integer, Float> segments = new HashMap<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            View segment = bar.getChildAt(i);
            segments.put(((ColorDrawable) segment.getBackground()).getColor(),
                    ((LinearLayout.LayoutParams) segment.getLayoutParams()).weight);
        }
        return segments;
    }

    private static void assertTripBook(CalendarActivity calendar, LocalDate from, int interval) {
        Intent started = shadowOf(calendar).getNextStartedActivity();
        assertEquals(TripActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(from.toEpochDay() * DAY, started.getIntExtra("go_to_date", 0));
        assertEquals(interval, started.getIntExtra("interval", 0));
        assertEquals(101, (int) ((Unit) started.getParcelableExtra("unit")).getId());
    }

    private int asked(String endpoint) {
        synchronized (server) {
            return Collections.frequency(server.requests, endpoint);
        }
    }

    /** The day's number relative to the server's today, as the data set gives track points. */
    private int offset(LocalDate date) {
        return (int) (date.toEpochDay() - server.data.today / DAY);
    }

    private JSONArray point(LocalDate date, String time) {
        return new JSONArray().put(offset(date)).put(time).put(49.65).put(17.33).put(0).put("Velka Bystrice").put(1);
    }
}
