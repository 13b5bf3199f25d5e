/*
 * Tests the trip book's speed graph, meter graph and poultry-house list tabs under Robolectric
 * against a fleet server whose data is fixed relative to its day. Most tests sign in and open a
 * unit's trip book with tripBook. They switch to a tab with tab(book, type), then page back to
 * yesterday so that every reading lies in the past. They then inspect the achartengine dataset and
 * renderer fields the fragments expose. Touches are synthesised as MotionEvents whose x is
 * computed from the renderer's current X range, so showMorning must set that range before x is
 * used. The month tests skip the switcher and start a screen directly with TripFragmentIntent,
 * choosing its period. answer() is the shared readiness signal: waits compare it by identity to
 * notice a new server answer.
 */
package eu.melrito.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import eu.melrito.AppRunner;
import eu.melrito.activity.ChickenActivity;
import eu.melrito.activity.HomeActivity;
import eu.melrito.activity.MeterGraphActivity;
import eu.melrito.activity.SpeedGraphActivity;
import eu.melrito.activity.SplashScreenActivity;
import eu.melrito.activity.TripActivity;
import eu.melrito.model.unit.Tab;
import eu.melrito.model.unit.Unit;
import eu.melrito.util.AppState;

import fleetserver.FleetServer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.IntSupplier;

import libs.org.json.JSONArray;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import seven.solution.R;

/** The trip book's graph and list tabs: speed graph, sensor/meter graph, poultry-house readings. */
@RunWith(RobolectricTestRunner.class)
public class GraphsTest {
    /**
     * Seconds in a day; the screens' times are whole seconds.
     */
    private static final int DAY = 86400;
    /**
     * Thirty days in seconds. It is passed as the interval, yet paging moves by calendar months,
     * as monthPagingStepsByCalendarMonths asserts.
     */
    private static final int MONTH = 2592000;

    private FleetServer server;
    /** GMT midnight of the server's yesterday, whose data is all in the past. */
    private int yesterday;

    @Before
    public void setUp() throws Exception {
        server = AppRunner.server();
        // The server's today is a GMT midnight, so one DAY earlier is yesterday's midnight.
        yesterday = (int) server.data.today - DAY;
    }

    @Test
    public void speedGraphPlotsTheDaysTripsByJourneyType() {
        SpeedGraphActivity screen = (SpeedGraphActivity) tab(tripBook(101), 5);
        SpeedGraphFragment graph = AppRunner.fragment(screen, SpeedGraphFragment.class.getName());
        // The screen opens on today, and every asserted point lies yesterday.
        pageBackToYesterday(screen, () -> graph.currentTimeFrom);

        assertEquals("Speed", screen.getTitle().toString());
        assertEquals(date(yesterday), graph.date.getText().toString());
        // a private trip (red line) and two business trips (blue lines), over their journey bands
        assertEquals(Arrays.asList("06:50 0, 07:00 48, 07:10 0", "07:30 0, 07:45 62, 08:20 118, 08:40 0",
                "16:10 0, 16:30 95, 17:15 0"), lines(graph.mDataset, 0));
        // The first line (the private trip) is opaque red; the two business trips are opaque blue.
        assertEquals(Arrays.asList(0xFFFF0000, 0xFF0000FF, 0xFF0000FF), colours(graph, 0));
        // On scale 1 the first series is opaque black, followed by three series drawn with alpha
        // 0x78.
        assertEquals(Arrays.asList(0xFF000000, 0x78FF8000, 0x783399FF, 0x783399FF), colours(graph, 1));
        // permitted 130 km/h is above the fastest point: the axis reaches 130 + 20
        assertEquals(150, graph.mRenderer.getYAxisMax(0), 0);
        // Scale 0 is labelled every 50 below the top, so 150 itself gets no label. Scale 1 carries
        // a single label at the permitted speed.
        assertEquals("{50.0=50, 100.0=100}", graph.mRenderer.getYTextLabels(0).toString());
        assertEquals("{130.0=130}", graph.mRenderer.getYTextLabels(1).toString());
    }

    @Test
    public void speedAxisLabelsReachTheFastestPointAboveThePermittedSpeed() {
        // Setting index 7 is read as the permitted speed, as the {90.0=90} label asserted below
        // shows.
        server.data.unit(101).getJSONArray("setting").put(7, 90);
        SpeedGraphActivity screen = (SpeedGraphActivity) tab(tripBook(101), 5);
        SpeedGraphFragment graph = AppRunner.fragment(screen, SpeedGraphFragment.class.getName());
        pageBackToYesterday(screen, () -> graph.currentTimeFrom);

        // 118 km/h at 08:20 is the top: the axis reaches 138 and is labelled up to 100
        assertEquals(138, graph.mRenderer.getYAxisMax(0), 0);
        assertEquals("{50.0=50, 100.0=100}", graph.mRenderer.getYTextLabels(0).toString());
        assertEquals("{90.0=90}", graph.mRenderer.getYTextLabels(1).toString());
    }

    @Test
    public void pressAndHoldReadsTheSpeedUnderTheFinger() {
        SpeedGraphActivity screen = (SpeedGraphActivity) tab(tripBook(101), 5);
        SpeedGraphFragment graph = AppRunner.fragment(screen, SpeedGraphFragment.class.getName());
        pageBackToYesterday(screen, () -> graph.currentTimeFrom);
        // x() needs a laid-out chart width, so the test waits for the first layout.
        AppRunner.waitUntil(() -> graph.mChartView.getWidth() > 0);
        GraphicalView chart = graph.mChartView;

        showMorning(graph.mRenderer);

        // held between 62 km/h at 07:45 and 118 km/h at 08:20
        int at = yesterday + 8 * 3600 + 150;
        // The returned down time is reused for MOVE and UP, so all three events belong to one
        // gesture.
        long down = touch(chart, MotionEvent.ACTION_DOWN, x(graph.mRenderer, chart, at), 0);
        // Idling a second of main-looper time lets the long-press delay elapse.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, graph.valueHolder.getVisibility());
        assertEquals(clock(at) + "\n90.0km/h", graph.value.getText().toString());
        assertEquals(2, graph.actualSpeed.getItemCount());
        assertEquals(147, graph.actualSpeed.getY(1) - graph.actualSpeed.getY(0), 0.001);
        // The marker series sits at the held time, within one second (1000 ms on the X axis).
        assertEquals(at * 1000.0, graph.actualSpeed.getX(0), 1000);

        // moved to a time between two trips of a car: nothing is driven there
        at = yesterday + 7 * 3600 + 20 * 60 + 30;
        touch(chart, MotionEvent.ACTION_MOVE, x(graph.mRenderer, chart, at), down);
        assertEquals(clock(at) + "\n0.0km/h", graph.value.getText().toString());
        // Moving the finger while holding does not pan: the X range still starts at 04:00.
        assertEquals(yesterday + 4 * 3600, graph.mRenderer.getXAxisMin(0) / 1000, 1);

        // Lifting the finger hides the readout, clears the marker series and turns panning back
        // on.
        touch(chart, MotionEvent.ACTION_UP, x(graph.mRenderer, chart, at), down);
        assertEquals(View.GONE, graph.valueHolder.getVisibility());
        assertEquals(0, graph.actualSpeed.getItemCount());
        assertTrue(graph.mRenderer.isPanEnabled());
    }

    @Test
    public void pressAndHoldOnASamplesOwnTimeReadsThatSample() {
        TripActivity book = tripBook(101);
        SpeedGraphActivity speed = (SpeedGraphActivity) tab(book, 5);
        SpeedGraphFragment speedGraph = AppRunner.fragment(speed, SpeedGraphFragment.class.getName());
        pageBackToYesterday(speed, () -> speedGraph.currentTimeFrom);
        // 08:20 is a sample's own time, so the readout is that sample's 118 exactly, with no
        // interpolation.
        int at = yesterday + 8 * 3600 + 20 * 60;
        assertEquals(clock(at) + "\n118.0km/h", holdFromFourOClock(speed, speedGraph.mRenderer, at));

        MeterGraphActivity meter = (MeterGraphActivity) tab(book, 6);
        MeterGraphFragment meterGraph = AppRunner.fragment(meter, MeterGraphFragment.class.getName());
        pageBackToYesterday(meter, () -> meterGraph.currentTimeFrom);
        // On the meter graph, 08:00 is a sample time, and 262 m is that reading.
        at = yesterday + 8 * 3600;
        assertEquals(clock(at) + "\n262.0m", holdFromFourOClock(meter, meterGraph.mRenderer, at));
    }

    @Test
    public void aDoubleTapZoomsInOnce() {
        TripActivity book = tripBook(101);
        for (int type : new int[] {5, 6}) {
            Activity screen = tab(book, type);
            AppRunner.waitUntil(() -> answer(screen) != null);
            View chart = ((ViewGroup) screen.findViewById(R.id.chart)).getChildAt(0);
            AppRunner.waitUntil(() -> chart.getWidth() > 0);
            XYMultipleSeriesRenderer renderer = screen instanceof SpeedGraphActivity
                    ? AppRunner.<SpeedGraphFragment>fragment((FragmentActivity) screen, SpeedGraphFragment.class.getName()).mRenderer
                    : AppRunner.<MeterGraphFragment>fragment((FragmentActivity) screen, MeterGraphFragment.class.getName()).mRenderer;
            // The visible span is measured before the taps, then compared after them.
            double shown = renderer.getXAxisMax(0) - renderer.getXAxisMin(0);
            // Two taps, each 50 ms long with 100 ms between them, count as a double tap. The span
            // shrinking by 1.5, not 1.5² = 2.25, shows the zoom happened once.
            for (int tap = 0; tap < 2; tap++) {
                long down = touch(chart, MotionEvent.ACTION_DOWN, chart.getWidth() / 2f, 0);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                touch(chart, MotionEvent.ACTION_UP, chart.getWidth() / 2f, down);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            assertEquals(shown / 1.5, renderer.getXAxisMax(0) - renderer.getXAxisMin(0), 1);
        }
    }

    /** Yesterday's 04:00 to 09:00 is shown, as after the user's pan to the morning trips. */
    private void showMorning(XYMultipleSeriesRenderer renderer) {
        // The X axis is in milliseconds; only scale 0's range is set.
        renderer.setXAxisMin((yesterday + 4 * 3600) * 1000.0, 0);
        renderer.setXAxisMax((yesterday + 9 * 3600) * 1000.0, 0);
    }

    /**
     * Shows yesterday's 04:00 to 09:00, then presses and holds at a time; the readout. The plots
     * are 270 (speed) and 250 px wide: a whole number of pixels a 10 or 30 minutes, so the finger
     * lands on the time itself.
     */
    private String holdFromFourOClock(Activity screen, XYMultipleSeriesRenderer renderer, int at) {
        // The chart view is the first child of the R.id.chart container.
        View chart = ((ViewGroup) screen.findViewById(R.id.chart)).getChildAt(0);
        AppRunner.waitUntil(() -> chart.getWidth() > 0);
        showMorning(renderer);
        touch(chart, MotionEvent.ACTION_DOWN, x(renderer, chart, at), 0);
        // The readout is read from R.id.valueGraph after the long-press delay has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((TextView) screen.findViewById(R.id.valueGraph)).getText().toString();
    }

    @Test
    public void meterGraphPlotsTheReadingsOfTheTab() {
        MeterGraphActivity screen = (MeterGraphActivity) tab(tripBook(101), 6);
        MeterGraphFragment graph = AppRunner.fragment(screen, MeterGraphFragment.class.getName());
        pageBackToYesterday(screen, () -> graph.currentTimeFrom);

        assertEquals("Altitude", screen.getTitle().toString());
        assertEquals(date(yesterday), graph.date.getText().toString());
        // readings more than an hour apart start a new line
        assertEquals(Arrays.asList("06:50 262, 07:00 241, 07:10 219, 07:30 219, 07:45 245, 08:00 262, 08:20 228, 08:40 219",
                "16:10 219, 16:30 228, 16:50 252, 17:15 219"), lines(graph.mDataset, 0));
        // Both lines share one opaque colour.
        assertEquals(Arrays.asList(0xFF808000, 0xFF808000), colours(graph, 0));
        // 219..262 m in steps of 10: the axis runs from 210 to 270 and a tenth of a step
        assertEquals(210, graph.mRenderer.getYAxisMin(0), 0);
        assertEquals(271, graph.mRenderer.getYAxisMax(0), 0);
        assertEquals("{220.0=220m, 230.0=230m, 240.0=240m, 250.0=250m, 260.0=260m}",
                graph.mRenderer.getYTextLabels(0).toString());
        // The band series here use alpha 0x8C, where the speed graph uses 0x78.
        assertEquals(Arrays.asList(0xFF000000, 0x8CFF8000, 0x8C3399FF, 0x8C3399FF), colours(graph, 1));
    }

    @Test
    public void poultryHouseListsTheDaysReadings() {
        ChickenActivity screen = (ChickenActivity) tab(tripBook(105), 9);
        ChickenFragment list = AppRunner.fragment(screen, ChickenFragment.class.getName());
        AppRunner.waitUntil(() -> list.data != null);

        assertEquals("Poultry house", screen.getTitle().toString());
        assertEquals(date(yesterday), list.date.getText().toString());
        ListView rows = screen.findViewById(R.id.chickenList);
        // Unit 105 has six readings yesterday, and row 3 is the one at 12:00.
        assertEquals(6, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(3, null, rows);
        assertEquals(clock(yesterday + 12 * 3600), text(row, R.id.time));
        assertEquals(Arrays.asList("65 %", "21.0 °C", "23.1 °C", "24.6 °C", "23.0 °C", "1150 ppm", "45 %",
                "Box 2 temperature high"), Arrays.asList(text(row, R.id.ventilation), text(row, R.id.targetTemperature),
                text(row, R.id.temperatureBox1), text(row, R.id.temperatureBox2), text(row, R.id.temperatureBox3),
                text(row, R.id.CO2), text(row, R.id.freshAir), text(row, R.id.alarm)));
        assertEquals(View.VISIBLE, row.findViewById(R.id.alarmFrame).getVisibility());
        // A row without an alarm hides its alarm frame.
        assertEquals(View.GONE, rows.getAdapter().getView(2, null, rows).findViewById(R.id.alarmFrame).getVisibility());

        // the next day holds only its midnight reading
        press(screen, R.id.btnnext);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(date(yesterday + DAY), list.date.getText().toString());
    }

    @Test
    public void monthPagingStepsByCalendarMonths() throws Exception {
        TripActivity book = tripBook(101);
        int january2024 = 1704067200;
        for (Tab tab : Arrays.asList(tab(5, "Speed", 0), tab(6, "Altitude", 1), tab(9, "Poultry house", 0))) {
            // Starting the screen directly allows any start time and interval, instead of the trip
            // book's default day.
            Activity screen = AppRunner.start(TripFragmentIntent.screen(tab), TripFragmentIntent.of(book, tab, january2024, MONTH));
            AppRunner.waitUntil(() -> answer(screen) != null);
            assertEquals("01.01.2024 - 31.01.2024", header(screen));
            // Stepping 30 days from 1 January would land on 31 January. The headers for December,
            // February (29 days in 2024) and March show the paging follows calendar months.
            press(screen, R.id.btnprevious);
            assertEquals("01.12.2023 - 31.12.2023", header(screen));
            press(screen, R.id.btnnext);
            press(screen, R.id.btnnext);
            assertEquals("01.02.2024 - 29.02.2024", header(screen));
            press(screen, R.id.btnnext);
            assertEquals("01.03.2024 - 31.03.2024", header(screen));
        }
    }

    @Test
    public void aMonthOfAUnitBehindGmtRunsToItsLastDay() throws Exception {
        // Setting index 3 holds the unit's time zone, here one behind GMT.
        server.data.unit(101).getJSONArray("setting").put(3, "America/New_York");
        TripActivity book = tripBook(101);
        int march2024 = 1709251200;
        for (Tab tab : Arrays.asList(tab(5, "Speed", 0), tab(6, "Altitude", 1), tab(9, "Poultry house", 0))) {
            Activity screen = AppRunner.start(TripFragmentIntent.screen(tab), TripFragmentIntent.of(book, tab, march2024, MONTH));
            AppRunner.waitUntil(() -> answer(screen) != null);
            // Even for a unit behind GMT, the header must run to the month's last day, 31.03.
            assertEquals("01.03.2024 - 31.03.2024", header(screen));
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h570dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void headerKeepsADayAndAWeekReadableOnAPhone() throws Exception {
        TripActivity book = tripBook(101);
        Activity day = tab(book, 5);
        AppRunner.waitUntil(() -> answer(day) != null);
        // A single day's header fits on one line.
        assertEquals(1, ((TextView) day.findViewById(R.id.date)).getLineCount());

        Activity week = AppRunner.start(SpeedGraphActivity.class,
                TripFragmentIntent.of(book, tab(5, "Speed", 0), yesterday - 6 * DAY, 7 * DAY));
        AppRunner.waitUntil(() -> answer(week) != null);
        assertEquals(date(yesterday - 6 * DAY) + " - " + date(yesterday + DAY - 1), header(week));
        assertTrue(((TextView) week.findViewById(R.id.date)).getLineCount() <= 2);
    }

    /** The intent TripFragment.loadTripList builds for a graph or list tab, and the unit AppState.startActivity adds. */
    private static final class TripFragmentIntent {
        static Class<? extends Activity> screen(Tab tab) {
            // Type 5 opens the speed graph and 9 the poultry-house list; every other type falls to
            // the meter graph.
            switch (tab.getType()) {
                case 5:
                    return SpeedGraphActivity.class;
                case 9:
                    return ChickenActivity.class;
                default:
                    return MeterGraphActivity.class;
            }
        }

        static Intent of(Activity from, Tab tab, int timeFrom, int interval) {
            Intent intent = new Intent(from, screen(tab));
            Bundle args = new Bundle();
            args.putInt("time.from", timeFrom);
            args.putBoolean("valid_position", true);
            args.putInt("interval", interval);
            // Types 6 and 7 pass the whole Tab as a parcelable; other types pass only the title.
            if (tab.getType() == 6 || tab.getType() == 7) {
                args.putParcelable("tab", tab);
            } else {
                args.putString("title", tab.getDescription());
            }
            intent.putExtras(args);
            // Adds the unit, as the trip book's own start of the screen would.
            AppState.prepareIntent(from, intent);
            return intent;
        }
    }

    /** Signs in, taps the unit on Home and picks the trip book (1025) from its menu. */
    private static TripActivity tripBook(int unitId) {
        AppRunner.storeLogin("driver", "secret");
        HomeActivity home = (HomeActivity) AppRunner.next(AppRunner.start(SplashScreenActivity.class, new Intent()));
        HomeFragment units = AppRunner.fragment(home, HomeFragment.class.getName());
        AppRunner.waitUntil(() -> units.unitAdapter != null && units.unitAdapter.getGroupCount() > 0);
        // Clicks every unit with the id; the view argument is passed as null.
        for (Unit unit : units.unitList) {
            if (unit.getId() == unitId) {
                units.onRowClick(null, unit);
            }
        }
        // Picks item 1025 from the dialog tagged "24".
        AppRunner.choose(home, "24", 1025);
        TripActivity book = (TripActivity) AppRunner.next(home);
        TripFragment trips = AppRunner.fragment(book, TripFragment.class.getName());
        // The book is ready once its tabs have loaded and no trip task is running.
        AppRunner.waitUntil(() -> trips.tabArrayList != null && trips.tripTask == null);
        return book;
    }

    /** Picks the tab of that type in the trip book's tab switcher; the screen it opens. */
    private static Activity tab(TripActivity book, int type) {
        TripFragment trips = AppRunner.fragment(book, TripFragment.class.getName());
        book.findViewById(R.id.btn_change_tab).performClick();
        int item = 0;
        // Stops at the first tab of the type. If the unit has no such tab, get() throws
        // IndexOutOfBoundsException.
        while (trips.tabArrayList.get(item).getType() != type) {
            item++;
        }
        // The switcher dialog is tagged "30", and its items follow tabArrayList's order.
        AppRunner.choose(book, "30", item);
        return AppRunner.next(book);
    }

    private static Tab tab(int type, String name, int objectId) throws Exception {
        // The Tab is built from a JSON array of type, name and object id.
        return new Tab(new JSONArray().put(type).put(name).put(objectId));
    }

    /** The trip book opens on the unit's last day (today); "<" pages the screen back to yesterday. */
    private void pageBackToYesterday(Activity screen, IntSupplier shownDay) {
        AppRunner.waitUntil(() -> answer(screen) != null);
        // shownDay is in seconds; each press waits for the previous day's answer before the next
        // comparison.
        while (shownDay.getAsInt() > yesterday) {
            press(screen, R.id.btnprevious);
        }
    }

    /** Presses a paging button and waits for the server's answer for the new period. */
    private static void press(Activity screen, int button) {
        // Compared by identity, so a new answer counts even if its contents are equal.
        Object shown = answer(screen);
        screen.findViewById(button).performClick();
        AppRunner.waitUntil(() -> answer(screen) != shown);
    }

    /** The server's last answer the screen holds. */
    private static JSONArray answer(Activity screen) {
        // Each fragment is found by its class name used as the tag. Any screen that is neither
        // graph is treated as a ChickenActivity.
        FragmentManager fm = ((FragmentActivity) screen).getSupportFragmentManager();
        if (screen instanceof SpeedGraphActivity) {
            return ((SpeedGraphFragment) fm.findFragmentByTag(SpeedGraphFragment.class.getName())).data;
        } else if (screen instanceof MeterGraphActivity) {
            return ((MeterGraphFragment) fm.findFragmentByTag(MeterGraphFragment.class.getName())).data;
        }
        return ((ChickenFragment) fm.findFragmentByTag(ChickenFragment.class.getName())).data;
    }

    private static String header(Activity screen) {
        return ((TextView) screen.findViewById(R.id.date)).getText().toString();
    }

    /** Each series of a scale (in dataset order) as "HH:mm value" points in time order (GMT). */
    private static List<String> lines(XYMultipleSeriesDataset dataset, int scale) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries series = dataset.getSeriesAt(i);
            if (series.getScaleNumber() != scale) {
                continue;
            }
            // The TreeMap orders points by time. Points sharing an x collapse, with the last one
            // kept.
            TreeMap<Double, Double> points = new TreeMap<>();
            for (int j = 0; j < series.getItemCount(); j++) {
                points.put(series.getX(j), series.getY(j));
            }
            StringBuilder line = new StringBuilder();
            for (Map.Entry<Double, Double> point : points.entrySet()) {
                line.append(line.length() > 0 ? ", " : "")
                        .append(format((int) (point.getKey() / 1000), "HH:mm", "GMT")).append(' ')
                        .append(Math.round(Math.floor(point.getValue())));
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /** The line colours of a scale's series, in dataset order. */
    private static List<Integer> colours(Fragment graph, int scale) {
        // Works only for the speed or meter fragment; any other fragment would fail the cast.
        XYMultipleSeriesDataset dataset = graph instanceof SpeedGraphFragment
                ? ((SpeedGraphFragment) graph).mDataset : ((MeterGraphFragment) graph).mDataset;
        XYMultipleSeriesRenderer renderer = graph instanceof SpeedGraphFragment
                ? ((SpeedGraphFragment) graph).mRenderer : ((MeterGraphFragment) graph).mRenderer;
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            if (dataset.getSeriesAt(i).getScaleNumber() == scale) {
                colours.add(renderer.getSeriesRendererAt(i).getColor());
            }
        }
        return colours;
    }

    /** The screen x of a time (s) on the chart's current X range. */
    private static float x(XYMultipleSeriesRenderer renderer, View chart, int time) {
        // achartengine margins run top, left, bottom, right, so [1] and [3] bound the plot
        // horizontally.
        int[] margins = renderer.getMargins();
        double min = renderer.getXAxisMin(0);
        double max = renderer.getXAxisMax(0);
        double width = chart.getWidth() - margins[1] - margins[3];
        // x = left margin + (t·1000 − min) / (max − min) × plot width. For example, 08:02:30 in
        // the 04:00–09:00 range is 4.04 h of 5 h, about 0.81 of the width.
        return (float) (margins[1] + (time * 1000.0 - min) / (max - min) * width);
    }

    /** Delivers a touch at (x, 100) to the chart; returns the gesture's down time. */
    private static long touch(View chart, int action, float x, long downTime) {
        long now = SystemClock.uptimeMillis();
        // A downTime of 0 starts a new gesture stamped now; y is fixed at 100 px.
        MotionEvent event = MotionEvent.obtain(downTime == 0 ? now : downTime, now, action, x, 100, 0);
        chart.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once it has been dispatched.
        event.recycle();
        return downTime == 0 ? now : downTime;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A date as the screens' headers show it (GMT). */
    private static String date(int time) {
        return format(time, "dd.MM.yyyy", "GMT");
    }

    /** A time of day as the readout and rows show it (device time zone). */
    private static String clock(int time) {
        // The readout and rows use the device zone, while headers use GMT.
        return format(time, "HH:mm", TimeZone.getDefault().getID());
    }

    private static String format(int time, String pattern, String zone) {
        // Locale.ROOT keeps ASCII digits whatever the default locale is.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        // Multiplying by 1000L in long avoids the int overflow that present-day seconds × 1000
        // would cause.
        return format.format(new Date(time * 1000L));
    }
}
