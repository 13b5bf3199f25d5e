/*
 * Draws a speed-over-time chart for one unit over a day, week or month window fetched from the
 * server, and lets the user step between windows, zoom in and read values off the curve. onCreate
 * reads the window start, interval, filter flag and title from the activity intent. onCreateView
 * builds the chart through init and calls downloadData, whose JSON result arrives in
 * onDownloadDataListener and is drawn by plotData. plotData adds a background band and a speed
 * line per trip segment and keeps each segment's points in completeSpeedData, which getSpeedInTime
 * reads when a long press turns on value mode. goPrev and goNext shift currentTimeFrom and call
 * reload, which discards the chart and downloads again.
 */
package eu.melrito.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.solledor.nil.BaseFragment;

import eu.melrito.manager.JourneyTypeManager;
import eu.melrito.model.JourneyType;
import eu.melrito.model.record.RecordTrackerTrip;
import eu.melrito.model.unit.Unit;
import eu.melrito.util.AppState;
import eu.melrito.util.Formater;
import eu.melrito.util.RequestData;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import libs.org.json.JSONArray;
import libs.org.json.JSONException;

import okhttp3.Response;

import org.achartengine.GraphicalView;
import org.achartengine.chart.TimeChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.apache.http.message.BasicNameValuePair;

import seven.solution.R;

public class SpeedGraphFragment extends BaseFragment {

    public DecimalFormat df;
    public View rootView = null;
    public GraphicalView mChartView;
    public TimeChart mChart;
    public XYMultipleSeriesRenderer mRenderer;
    public XYMultipleSeriesDataset mDataset;

    /**
     * Top of the Y axis; plotData sets it to the highest speed plus 20, and the value-mode marker
     * is drawn up to 98% of it.
     */
    public double maxValue = 130;

    public String timeFormat;

    public JSONArray data;
    public Unit unit;
    /**
     * One map per drawn trip segment, from time in milliseconds to speed, in the order plotData
     * draws them; reload clears it.
     */
    public ArrayList<TreeMap<Double, Double>> completeSpeedData = new ArrayList<TreeMap<Double, Double>>();

    /**
     * Marker series for value mode; it is the first series in the dataset, so the first renderer
     * added (by addActualSpeedIndicator) draws it.
     */
    public XYSeries actualSpeed;

    public GestureDetector mGestureDetector;
    /**
     * True from a long press until the next finger lift; while true, pan is off and moves update
     * the marker.
     */
    public boolean isModShowActualValueActive = false;

    public View valueHolder;
    public TextView value;
    public TextView date;

    /**
     * Window start in epoch seconds; currentTimeInterval is the window length in seconds, where
     * 86400, 604800 and 2592000 pick day, week and month.
     */
    public int currentTimeFrom;
    public int currentTimeInterval;

    public boolean showOnlyValidPoints;

    public String graphTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getActivity().getIntent().getExtras();
        currentTimeFrom = extras.getInt("time.from");
        currentTimeInterval = extras.getInt("interval");
        showOnlyValidPoints = extras.getBoolean("valid_position");
        graphTitle = extras.getString("title");

        unit = AppState.getActualUnit();

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        df = new DecimalFormat("0.0");
        df.setDecimalFormatSymbols(otherSymbols);

        // Daily windows show only clock time on the X axis; longer windows need the date, with the
        // year letters stripped from the pattern.
        if (currentTimeInterval == 86400) {
            timeFormat = cz.solledor.nil.util.Formater.getFormat(getActivity(), Formater.TIME);
        } else {
            timeFormat = cz.solledor.nil.util.Formater.getFormat(getActivity(), Formater.DATE_TIME).replace("y", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(graphTitle);

        rootView = inflater.inflate(R.layout.fragment_graph, container, false);

        mGestureDetector = new GestureDetector(getActivity(), new MyGestureDetector());

        valueHolder = rootView.findViewById(R.id.valueHolderGraph);
        value = (TextView) rootView.findViewById(R.id.valueGraph);

        date = (TextView) rootView.findViewById(R.id.date);
        rootView.findViewById(R.id.btnprevious).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                goPrev();
            }
        });
        rootView.findViewById(R.id.btnnext).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                goNext();
            }
        });

        rootView.findViewById(R.id.btn_reset_zoom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChartView.zoomReset();
            }
        });

        // init needs rootView and date set above; when the fragment outlives its view with data
        // already loaded, init rewraps the existing chart, so a repaint is enough instead of a
        // download.
        init();

        if (data == null) {
            downloadData();
        } else {
            mChartView.repaint();
        }

        return rootView;
    }

    public final void downloadData() {
        int timeTo = getTimeTo();

        List params = new ArrayList<>();
        // Window bounds are sent in seconds; "k" is the inclusive end from getTimeTo.
        params.add(new BasicNameValuePair("d",  unit.getId().toString()));
        params.add(new BasicNameValuePair("e",  String.valueOf(currentTimeFrom)));
        params.add(new BasicNameValuePair("k",  String.valueOf(timeTo)));
        params.add(new BasicNameValuePair("g",  showOnlyValidPoints ? "1" : "0"));

        // The JSON array comes back through onDownloadDataListener under request id 1.
        executeRequestAsyncJsonArray(RequestData.prepareUrl("/cnt/mobile/speedGraph", "https://"), params, 1);
    }

    public final void reload(){

        // Clearing mChartView makes init build a fresh dataset, renderer and chart, so the
        // previous window's series are dropped; completeSpeedData is cleared to match.
        mChartView = null;
        completeSpeedData.clear();
        init();
        downloadData();
    }

    public final void init() {
        // Only a missing view builds a new chart; otherwise the existing mChart and its series are
        // wrapped in a new GraphicalView for the current layout.
        if (mChartView == null) {
            mDataset = new XYMultipleSeriesDataset();
            mRenderer = new XYMultipleSeriesRenderer(2);
            initChart();

            mChart = new TimeChart(mDataset, mRenderer);
            mChart.setDateFormat(timeFormat);

            actualSpeed = new XYSeries("maxSpeed", 1);
            mDataset.addSeries(actualSpeed);
        }

        mChartView = new GraphicalView(getActivity(), mChart);

        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.chart);
        layout.removeAllViews();
        layout.addView(mChartView);

        mChartView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        String dateFormat = cz.solledor.nil.util.Formater.getFormat(getActivity(), Formater.DATE);

        // Formatted in GMT, as getTimeTo counts month length in GMT; a week starting at midnight
        // on the 1st ends at from + 604799, so the label reads the 1st to the 7th.
        String startDate = cz.solledor.nil.util.Formater.time(currentTimeFrom, dateFormat, "GMT");
        if (currentTimeInterval != 86400) {
            startDate += " - " + cz.solledor.nil.util.Formater.time(getTimeTo(), dateFormat, "GMT");
        }

        date.setText(startDate);

        initTouchListener();
    }

    @Override
    public void onDownloadDataListener(Object data, Response response, int id) {
        super.onDownloadDataListener(data, response, id);
        try {
            this.data = (JSONArray) data;
            // Element 4 is the list of trip segments; an empty list still goes through plotData so
            // the axes and limits are set for the empty window.
            if(this.data.getJSONArray(4).length() == 0){
                Toast.makeText(getActivity(), getString(R.string.no_data_found), Toast.LENGTH_LONG).show();
            }
            plotData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void initTouchListener() {
        mChartView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Lifting the finger ends value mode: the marker is removed and pan is restored.
                if (event.getAction() == MotionEvent.ACTION_UP && isModShowActualValueActive) {

                    valueHolder.setVisibility(View.GONE);
                    isModShowActualValueActive = false;
                    actualSpeed.clearSeriesValues();
                    mRenderer.setPanEnabled(true);
                    mChartView.repaint();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE && isModShowActualValueActive) {

                    // Scale 0 maps the touch to time in milliseconds and speed; only the time is
                    // used, divided by 1000 for the formatter.
                    double[] points = mChart.toRealPoint(event.getX(), event.getY(), 0);
                    String str = cz.solledor.nil.util.Formater.time((int) (points[0] / 1000), timeFormat) + "\n" + df.format(getSpeedInTime(points[0])) + unit.getMeasuringUnit().speed;

                    value.setText(str);

                    actualSpeed.clearSeriesValues();
                    actualSpeed.add(points[0], 0);
                    actualSpeed.add(points[0], maxValue * 0.98);
                    mChartView.repaint();
                }

                // Every event also reaches the gesture detector, whichever branch ran, so long
                // presses and double taps are still recognised.
                return mGestureDetector.onTouchEvent(event);
            }
        });
    }

    public final double getSpeedInTime(double time) {

        TreeMap<Double, Double> speedData = null;

        // Vehicle units take the first segment whose keys strictly surround the time, so a time in
        // a gap between segments or equal to a segment's first or last key yields 0.
        if (!unit.isTracker()) {

            for (TreeMap<Double, Double> tm : completeSpeedData) {

                if (!tm.isEmpty() && tm.firstKey() < time && tm.lastKey() > time) {
                    speedData = tm;
                    break;
                }
            }
        } else {
            // Tracker units merge all segments into one map, so any time between the first and
            // last point interpolates, even across segment gaps.
            speedData = new TreeMap<Double, Double>();

            for (TreeMap<Double, Double> tm : completeSpeedData) {
                speedData.putAll(tm);
            }
        }

        if (speedData != null) {

            Map.Entry<Double, Double> from = speedData.floorEntry(time);
            Map.Entry<Double, Double> to = speedData.higherEntry(time);

            if (from != null && to != null) {

                // Linear interpolation between the neighbouring points: from (1000, 40) and to
                // (3000, 60) at time 2000 give a = 0.01, b = 30, result 50.
                double a = (to.getValue() - from.getValue()) / (to.getKey() - from.getKey());
                double b = from.getValue() - a * from.getKey();

                return a * time + b;
            } else if (from != null) {
                return from.getValue();
            } else if (to != null) {
                return to.getValue();
            }
        }

        return 0;
    }

    /**
     * A long press enters value mode; a double tap zooms in once.
     */
    public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        private MyGestureDetector() {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A second long press while the mode is on is ignored, so the marker is not added
            // twice.
            if (!isModShowActualValueActive) {
                isModShowActualValueActive = true;

                valueHolder.setBackgroundColor(Color.argb(180, 0, 0, 0));
                value.setBackgroundColor(0x00000000);
                valueHolder.setVisibility(View.VISIBLE);

                // With pan off, dragging moves the marker instead of the chart.
                mRenderer.setPanEnabled(false);

                double[] points = mChartView.toRealPoint(0);
                String str = cz.solledor.nil.util.Formater.time((int) (points[0] / 1000), timeFormat) + "\n" + df.format(getSpeedInTime(points[0])) + unit.getMeasuringUnit().speed;

                value.setText(str);

                actualSpeed.add(points[0], 0);
                actualSpeed.add(points[0], maxValue * 0.98);
                mChartView.repaint();
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // The second tap's down, moves and up all come here; it zooms in once, as it lifts.
            if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                mChartView.zoomIn();
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }


    }

    /**
     * Returns the last second of the window, inclusive. 604800 s gives from + 604799. 2592000 s is
     * treated as a calendar month, with its length taken in GMT, where the window starts at
     * midnight; a 29-day month gives from + 2505599. Any other interval counts as one day.
     */
    public final int getTimeTo() {

        int days = 1;
        if (currentTimeInterval == 86400) {
            days = 1;
        } else if (currentTimeInterval == 604800) {
            days = 7;
        } else if (currentTimeInterval == 2592000) {

            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            // 1000L keeps the multiply in long; epoch seconds times 1000 would overflow an int.
            cal.setTimeInMillis(currentTimeFrom * 1000L);
            days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        }

        return currentTimeFrom + (days * 24 * 60 * 60) - 1;
    }

    public final void goPrev() {
        if (currentTimeInterval == 2592000) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            cal.setTimeInMillis(currentTimeFrom * 1000L);

            // roll changes only the month field, so January rolls to December of the same year;
            // that December also has 31 days, so the subtraction still lands on the previous
            // December's first day.
            cal.roll(Calendar.MONTH, -1);

            // Subtracts the previous month's length: from 1 March, February's 28 days remove
            // 2419200 s and land on 1 February.
            currentTimeFrom -= cal.getActualMaximum(Calendar.DAY_OF_MONTH) * 24 * 60 * 60;
        } else {
            currentTimeFrom -= currentTimeInterval;
        }

        reload();
    }

    public final void goNext() {

        if (currentTimeInterval == 2592000) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            cal.setTimeInMillis(currentTimeFrom * 1000L);

            // Adds the current month's length: from 1 February in a 28-day year, 2419200 s land on
            // 1 March.
            currentTimeFrom += cal.getActualMaximum(Calendar.DAY_OF_MONTH) * 24 * 60 * 60;
        } else {
            currentTimeFrom += currentTimeInterval;
        }

        reload();
    }

    public final void initChart() {
        mRenderer.setShowLegend(false);
        mRenderer.setXLabelsAngle(-45);
        // Zoom and pan act on the time axis only; the speed range stays fixed.
        mRenderer.setZoomEnabled(true, false);
        mRenderer.setExternalZoomEnabled(true);
        mRenderer.setPanEnabled(true, false);
        mRenderer.setClickEnabled(true);
        mRenderer.setAxisTitleTextSize(20);
        mRenderer.setMargins(new int[]{2, 40, 20, 10});

        mRenderer.setMarginsColor(getResources().getColor(R.color.background));
        mRenderer.setBackgroundColor(0xFFFFFFFF);
        mRenderer.setApplyBackgroundColor(true);

        mRenderer.setYLabelsPadding(20);
        mRenderer.setLabelsTextSize(20);

        mRenderer.setLabelsColor(0xFF000000);
        mRenderer.setXLabelsColor(0xFF000000);
        mRenderer.setYLabelsColor(0, 0xFF000000);

        // Automatic Y labels are off; createGrid and the permitted-speed label add custom text
        // labels, which setShowCustomTextGrid turns into grid lines.
        mRenderer.setYLabels(0);

        mRenderer.setShowCustomTextGrid(true);

        mRenderer.setDisplayValues(true);

        mRenderer.setZoomButtonsVisible(false);
        mRenderer.setShowTickMarks(false);

        mRenderer.setBackgroundColor(0xFFFFFFFF);
        mRenderer.setAntialiasing(true);

        // 480000 ms, so the narrowest zoom still shows 8 minutes.
        mRenderer.setZoomInLimitX(30 * 16000);

        mRenderer.setXAxisColor(0xFF000000);
        mRenderer.setYAxisColor(0xFF000000);
    }

    public final void plotData() {
        try {

            JourneyTypeManager jtm = AppState.getActualGroup().getJourneyTypeManager();

            // Array layout: 0 and 1 are the window bounds in seconds, 2 and 3 the minimum and
            // maximum speed, 4 the trip segments.
            double startTime = data.getDouble(0) * 1000;
            double endTime = data.getDouble(1) * 1000;

            double minSpeed = data.getDouble(2);
            double maxSpeed = data.getDouble(3);

            double permittedSpeed = unit.getSetting().maxSpeed.intValue();

            // The axis must reach the permitted speed: a maximum of 110 with a limit of 130 raises
            // it to 130, giving maxValue 150.
            if (permittedSpeed > maxSpeed) {
                maxSpeed = permittedSpeed;
            }

            maxValue = maxSpeed + 20;

            JSONArray speedData = data.getJSONArray(4);

            // set zoom and pan limits
            mRenderer.setPanLimits(new double[]{startTime, endTime, minSpeed, maxValue});
            mRenderer.setZoomLimits(new double[]{startTime, endTime, minSpeed, maxValue});

            // set axis
            double xAxisMax = startTime + 5 * 60 * 60 * 1000;
            mRenderer.setXAxisMin(startTime, 0);
            mRenderer.setXAxisMax(xAxisMax, 0);

            // set Y axis min and max
            mRenderer.setYAxisMin(0, 0);
            mRenderer.setYAxisMax(maxValue, 0);

            // set Y axis title
            mRenderer.setYTitle(unit.getMeasuringUnit().speed);

            // add maximum permitted speed line
            mRenderer.setXAxisMin(startTime, 1);
            mRenderer.setXAxisMax(xAxisMax, 1);
            mRenderer.setYAxisMin(0, 1);
            mRenderer.setYAxisMax(maxValue, 1);
            mRenderer.setGridColor(0xFFFF0000, 1);
            mRenderer.addYTextLabel(permittedSpeed, String.valueOf((int) permittedSpeed), 1);
            mRenderer.setYLabelsColor(1, 0xFFFF0000);

            // The marker's renderer must be added before any segment renderer, because renderers
            // pair with series by position and actualSpeed is the first series.
            addActualSpeedIndicator();

            createGrid(maxSpeed);

            for (int i = 0, l = speedData.length(); i < l; i++) {
                JSONArray item = speedData.getJSONArray(i);

                int journeyTypeId = item.getInt(0);

                int color = -1;

                // Tracker segments with type -4 are drawn as rides, every other type as parking.
                if (unit.isTracker()) {
                    if (journeyTypeId == -4) {
                        color = RecordTrackerTrip.TRACKER_TRIP_RIDE_COLOR;
                        addBookGraph(RecordTrackerTrip.TRACKER_TRIP_RIDE_COLOR, item, maxValue);
                    } else {
                        color = RecordTrackerTrip.TRACKER_TRIP_PARKING_COLOR;
                        addBookGraph(RecordTrackerTrip.TRACKER_TRIP_PARKING_COLOR, item, maxValue);
                    }

                } else {
                    JourneyType type = jtm.getJourneyType(journeyTypeId);

                    addBookGraph(type.getBackgroundColor(), item, maxValue);
                    color = type.getTripColor();

                }


                addSpeedGraph(item, color);
            }

            mChartView.repaint();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void createGrid(double maxSpeed) {
        // The cast binds before the division, so it counts whole 50-unit steps below maxSpeed: 130
        // gives labels 50 and 100, and under 50 gives none.
        int steps = (int) maxSpeed / 50;

        for (int i = 0; i < steps; i++) {
            int val = (i + 1) * 50;
            mRenderer.addYTextLabel(val, String.valueOf(val));
        }
    }

    public final void addActualSpeedIndicator() {
        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setColor(0xFF000000);
        renderer.setFillPoints(true);
        mRenderer.addSeriesRenderer(renderer);
    }

    public final void addBookGraph(int color, JSONArray item, double maxSpeed) {
        try {
            // Same hue as the segment color with alpha 120, so the band stays behind the speed
            // line.
            int bg_color = Color.argb(120, Color.red(color), Color.green(color), Color.blue(color));

            XYSeries bgSeries = new XYSeries("", 1);

            mDataset.addSeries(bgSeries);

            XYSeriesRenderer renderer = new XYSeriesRenderer();
            renderer.setColor(bg_color);
            renderer.setFillPoints(true);

            XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
            fill.setColor(bg_color);
            renderer.addFillOutsideLine(fill);
            mRenderer.addSeriesRenderer(renderer);

            double startTime = item.getDouble(1);
            double endTime = item.getDouble(2);

            // The band covers the bottom seventh of the axis: maxValue 150 gives about 21.4.
            double maxBgValue = maxSpeed / 7;

            // one background point every 8 minutes
            double step = 8 * 60;

            // A 30-minute segment gives 1800 / 480 = 3 rows, so points at start, +480 s, +960 s
            // and the end at +1800 s.
            int rows = (int) ((endTime - startTime) / step);

            bgSeries.add(0, startTime * 1000, maxBgValue);

            for(int i = 1; i < rows; i++){
                bgSeries.add(0, (startTime + (i * step)) * 1000, maxBgValue);
            }

            bgSeries.add(0, endTime * 1000, maxBgValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void addSpeedGraph(JSONArray item, int color) {
        try {
            // The line uses the full trip color; only the filled area under it is translucent.
            int tripColor = Color.argb(130, Color.red(color), Color.green(color), Color.blue(color));

            JSONArray data = item.getJSONArray(3);

            XYSeries speedSeries = new XYSeries("");
            mDataset.addSeries(speedSeries);

            XYSeriesRenderer renderer = new XYSeriesRenderer();
            renderer.setColor(color);
            renderer.setFillPoints(true);

            XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
            fill.setColor(tripColor);
            renderer.addFillOutsideLine(fill);

            mRenderer.addSeriesRenderer(renderer);

            int size = data.length();

            TreeMap<Double, Double> row = new TreeMap<Double, Double>();

            for (int i = 0; i < size; i++) {
                JSONArray point = data.getJSONArray(i);

                // Times arrive in seconds and are stored in milliseconds to match the time axis
                // and getSpeedInTime.
                double time = point.getDouble(0) * 1000;
                double speed = point.getDouble(1);

                speedSeries.add(0, time, speed);

                // A repeated time keeps only the later speed in the lookup map.
                row.put(time, speed);
            }

            // Added after the series, so completeSpeedData follows the drawing order of the
            // segments.
            completeSpeedData.add(row);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
