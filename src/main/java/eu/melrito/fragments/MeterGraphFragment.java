/*
 * Shows a chart of one measured quantity for the current unit over a day, week or month, with
 * buttons that step to the previous or next period. The period start, interval and tab come from
 * the activity's intent; downloadData sends them with the period end to the tab's URL, and
 * onDownloadDataListener hands the JSON answer to plotData, which fills a two-scale time chart.
 * Background bands for journey types or tracker trips go on scale 1 and value segments on scale 0,
 * and each segment is also kept as a sorted map so that a long press can show the interpolated
 * value under the finger. Stepping to another period calls reload, which rebuilds the dataset,
 * renderer and view before downloading again.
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
import eu.melrito.model.record.RecordTrackerTrip;
import eu.melrito.model.unit.Tab;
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

public class MeterGraphFragment extends BaseFragment {

	public View rootView;

	public GestureDetector mGestureDetector;
	public TimeChart mChart;
	public GraphicalView mChartView;
	/**
	 * Vertical marker drawn at the touched time while value mode is on; init adds it as the first
	 * series, so its renderer has to be the first one added.
	 */
	public XYSeries actualValue;
	public XYMultipleSeriesDataset mDataset;
	public XYMultipleSeriesRenderer mRenderer;

	/**
	 * Formats the readout value with one decimal and a dot separator regardless of locale.
	 */
	public DecimalFormat df;
	public String timeFormat;

	public View valueHolder;
	public TextView value;
	public TextView date;
	/**
	 * Sent as request parameter g, as 1 or 0.
	 */
	public boolean showOnlyValidPoints;

	/**
	 * Period start in Unix seconds; it is multiplied by 1000 for Calendar and moved by goPrev and
	 * goNext.
	 */
	public int currentTimeFrom;
	/**
	 * Period length in seconds; getTimeTo treats 86400, 604800 and 2592000 as day, week and
	 * calendar month, and any other value as one day.
	 */
	public int currentTimeInterval;
	public Tab currentTab;
	/**
	 * Set by a long press and cleared when the finger lifts; while it is true, moves drag the
	 * marker and panning is off.
	 */
	public boolean isModShowActualValueActive = false;
	public String measureUnit = "";
	/**
	 * Holds the raw minimum from the answer, which plotData then rounds outward to the grid step;
	 * the marker spans from minValue to 98 % of maxValue.
	 */
	public double minValue;
	public double maxValue;
	/**
	 * One time-sorted map per value segment, keyed by time in milliseconds; addValueGraph fills
	 * it, getValueInTime reads it and reload clears it.
	 */
	public ArrayList<TreeMap<Double, Double>> completeValueData = new ArrayList<>();
	/**
	 * Last answer; while it is non-null, onCreateView repaints the existing chart instead of
	 * downloading again.
	 */
	public JSONArray data;
	public Unit unit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hosting activity's intent must carry these extras, or b is null here.
		Bundle b = getActivity().getIntent().getExtras();
		currentTimeFrom = b.getInt("time.from");
		currentTimeInterval = b.getInt("interval");
		showOnlyValidPoints = b.getBoolean("valid_position");
		currentTab = b.getParcelable("tab");
		unit = AppState.getActualUnit();

		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		df = new DecimalFormat("0.0");
		df.setDecimalFormatSymbols(symbols);

		// A one-day period labels the X axis with times only; longer periods use date and time
		// with the year letters removed from the pattern.
		if (currentTimeInterval == 86400) {
			timeFormat = cz.solledor.nil.util.Formater.getFormat(getActivity(), Formater.TIME);
		} else {
			timeFormat = cz.solledor.nil.util.Formater.getFormat(getActivity(), Formater.DATE_TIME).replace("y", "");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(currentTab.getDescription());

		rootView = inflater.inflate(R.layout.fragment_graph, container, false);

		mGestureDetector = new GestureDetector(getActivity(), new MyGestureDetector());

		valueHolder = rootView.findViewById(R.id.valueHolderGraph);
		value = (TextView) rootView.findViewById(R.id.valueGraph);
		date = (TextView) rootView.findViewById(R.id.date);

		rootView.findViewById(R.id.btnprevious).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goPrev();
			}
		});
		rootView.findViewById(R.id.btnnext).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goNext();
			}
		});
		rootView.findViewById(R.id.btn_reset_zoom).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mChartView.zoomReset();
			}
		});

		// init needs rootView and date assigned above, because it looks up the chart layout and
		// writes the period text.
		init();

		// A kept answer means the chart already holds its series, so only the new view is attached
		// and repainted.
		if (data == null) {
			downloadData();
		} else {
			mChartView.repaint();
		}
		return rootView;
	}

	public final void downloadData() {
		int to = getTimeTo();

		List<BasicNameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("d", unit.getId().toString()));
		params.add(new BasicNameValuePair("h", String.valueOf(currentTab.getObjectId())));
		params.add(new BasicNameValuePair("e", String.valueOf(currentTimeFrom)));
		params.add(new BasicNameValuePair("k", String.valueOf(to)));
		params.add(new BasicNameValuePair("g", showOnlyValidPoints ? "1" : "0"));
		// Asks for currentTimeFrom through the last second of the period; the answer to request id
		// 1 comes back in onDownloadDataListener.
		executeRequestAsyncJsonArray(RequestData.prepareUrl(currentTab.getUrl(), "https://"), params, 1);
	}

	public final void reload() {
		// Clearing mChartView makes init build a fresh dataset and renderer, so series from the
		// previous period are dropped; the value maps are cleared to match.
		mChartView = null;
		completeValueData.clear();
		init();
		downloadData();
	}

	public final void init() {
		// This runs only on first use or after reload; otherwise the existing chart and its series
		// get a new view wrapped around them.
		if (mChartView == null) {
			mDataset = new XYMultipleSeriesDataset();
			// Two scales: value lines use scale 0, while the marker and background bands use scale
			// 1.
			mRenderer = new XYMultipleSeriesRenderer(2);
			initChart();

			mChart = new TimeChart(mDataset, mRenderer);
			mChart.setDateFormat(timeFormat);
			actualValue = new XYSeries("maxSpeed", 1);
			mDataset.addSeries(actualValue);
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

		// The period text uses GMT, the same zone that getTimeTo and the month stepping use; a day
		// shows one date, and other periods show start and end dates.
		String formatDate = cz.solledor.nil.util.Formater.getFormat(getActivity(), Formater.DATE);
		String timeFromFormated = cz.solledor.nil.util.Formater.time(currentTimeFrom, formatDate, "GMT");
		String text = timeFromFormated;
		if (currentTimeInterval != 86400) {
			String timeToFormated = cz.solledor.nil.util.Formater.time(getTimeTo(), formatDate, "GMT");
			text += " - " + timeToFormated;
		}
		date.setText(text);

		// Each new view needs the touch listener attached again.
		initTouchListener();
	}

	@Override
	public void onDownloadDataListener(Object result, Response response, int requestId) {
		super.onDownloadDataListener(result, response, requestId);
		try {
			data = (JSONArray) result;
			// Index 7 holds the value segments; an empty list only shows a notice, and plotData
			// still sets the axes and background bands.
			JSONArray points = data.getJSONArray(7);
			if (points.length() == 0) {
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
				// Lifting the finger ends value mode: the readout is hidden, the marker is removed
				// and panning is enabled again.
				if (event.getAction() == MotionEvent.ACTION_UP && isModShowActualValueActive) {
					valueHolder.setVisibility(View.GONE);
					isModShowActualValueActive = false;
					actualValue.clearSeriesValues();
					mRenderer.setPanEnabled(true);
					mChartView.repaint();
				} else if (event.getAction() == MotionEvent.ACTION_MOVE && isModShowActualValueActive) {
					// Touch pixels are converted to chart coordinates on scale 0; points[0] is the
					// time in milliseconds, divided by 1000 for the seconds-based formatter.
					double[] points = mChart.toRealPoint(event.getX(), event.getY(), 0);
					String text = cz.solledor.nil.util.Formater.time((int) (points[0] / 1000), timeFormat);
					text += "\n" + df.format(getValueInTime(points[0])) + measureUnit;
					value.setText(text);
					actualValue.clearSeriesValues();
					// The marker is a vertical line at the touched time, from minValue to 98 % of
					// maxValue.
					actualValue.add(points[0], minValue);
					actualValue.add(points[0], maxValue * 0.98);
					mChartView.repaint();
				}
				// Every event, including events in value mode, reaches the gesture detector, and
				// its result tells the view whether the event was consumed.
				return mGestureDetector.onTouchEvent(event);
			}
		});
	}

	public final double getValueInTime(double time) {
		TreeMap<Double, Double> relevantMap = null;
		// For trackers all segments are merged into one map, so times between segments interpolate
		// across the gap.
		if (unit.isTracker()) {
			relevantMap = new TreeMap<>();
			for (TreeMap<Double, Double> map : completeValueData)
				relevantMap.putAll(map);
		} else {
			for (TreeMap<Double, Double> map : completeValueData) {
				// Other units take the first segment whose first and last keys strictly enclose
				// the time; a time outside every segment, or exactly on a segment's end key, finds
				// no map and yields 0.
				if (!map.isEmpty() && map.firstKey() < time && map.lastKey() > time) {
					relevantMap = map;
					break;
				}
			}
		}
		if (relevantMap != null) {
			Map.Entry<Double, Double> floor = relevantMap.floorEntry(time);
			Map.Entry<Double, Double> higher = relevantMap.higherEntry(time);
			if (floor != null && higher != null) {
				// Linear interpolation between the neighbouring points: floor (1000, 10) and
				// higher (3000, 30) give k 0.01 and q 0, so time 2000 returns 20.
				double k = (higher.getValue() - floor.getValue()) / (higher.getKey() - floor.getKey());
				double q = floor.getValue() - k * floor.getKey();
				return k * time + q;
			}
			// At or past an end of the map only one neighbour exists, and its value is returned
			// unchanged.
			if (floor != null)
				return floor.getValue();
			if (higher != null)
				return higher.getValue();
		}
		return 0;
	}

	public final int getTimeTo() {
		int daysInterval;
		if (currentTimeInterval == 86400) {
			daysInterval = 1;
		} else if (currentTimeInterval == 604800) {
			daysInterval = 7;
		} else if (currentTimeInterval == 2592000) {
			// 2592000 seconds selects a calendar month, whose length is taken in GMT, where the
			// period starts at midnight.
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			c.setTimeInMillis((long) currentTimeFrom * 1000);
			daysInterval = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		} else {
			daysInterval = 1;
		}
		// Returns the last second of the period: a day ends at from + 86399, and a 30-day month
		// ends at from + 2591999.
		return currentTimeFrom + daysInterval * 60 * 60 * 24 - 1;
	}

	public final void goPrev() {
		if (currentTimeInterval == 2592000) {
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			c.setTimeInMillis((long) currentTimeFrom * 1000);
			// roll changes only the month field, so January becomes December of the same year,
			// which still has 31 days; the result is the length of the previous month, for example
			// 30 days when the start follows a 30-day month.
			c.roll(Calendar.MONTH, -1);
			currentTimeFrom -= 60 * 60 * 24 * c.getActualMaximum(Calendar.DAY_OF_MONTH);
		} else {
			// Day and week periods move by their fixed length in seconds.
			currentTimeFrom -= currentTimeInterval;
		}
		reload();
	}

	public final void goNext() {
		if (currentTimeInterval == 2592000) {
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			c.setTimeInMillis((long) currentTimeFrom * 1000);
			// Adds the length of the month that contains the start, so a start on the first of a
			// month lands on the first of the next month.
			currentTimeFrom += 60 * 60 * 24 * c.getActualMaximum(Calendar.DAY_OF_MONTH);
		} else {
			currentTimeFrom += currentTimeInterval;
		}
		reload();
	}

	/**
	 * A long press starts value mode and a double tap zooms in; the other callbacks keep the
	 * default behaviour.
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
			// A long press while value mode is already on is ignored; value mode ends only when
			// the finger lifts, in the touch listener.
			if (!isModShowActualValueActive) {
				isModShowActualValueActive = true;
				valueHolder.setBackgroundColor(Color.argb(180, 0, 0, 0));
				value.setBackgroundColor(Color.argb(0, 0, 0, 0));
				valueHolder.setVisibility(View.VISIBLE);
				// Panning is turned off so that later moves drag the marker instead of the chart.
				mRenderer.setPanEnabled(false);
				// The first marker position comes from the chart view's own point conversion on
				// scale 0, and the readout is then built as in the move handler.
				double[] points = mChartView.toRealPoint(0);
				String text = cz.solledor.nil.util.Formater.time((int) (points[0] / 1000), timeFormat);
				text += "\n" + df.format(getValueInTime(points[0])) + measureUnit;
				value.setText(text);
				actualValue.add(points[0], minValue);
				actualValue.add(points[0], maxValue * 0.98);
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
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}
	}

	public final void initChart() {
		mRenderer.setShowLegend(false);
		mRenderer.setXLabelsAngle(-45);
		// Zoom and pan act on the X axis only; the Y range stays as plotData sets it.
		mRenderer.setZoomEnabled(true, false);
		mRenderer.setExternalZoomEnabled(true);
		mRenderer.setPanEnabled(true, false);
		mRenderer.setClickEnabled(true);
		mRenderer.setAxisTitleTextSize(20);
		mRenderer.setMargins(new int[]{2, 60, 20, 10});
		mRenderer.setMarginsColor(getResources().getColor(R.color.background));
		mRenderer.setBackgroundColor(Color.WHITE);
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setXLabelsPadding(10);
		mRenderer.setYLabelsPadding(30);
		mRenderer.setLabelsTextSize(20);
		mRenderer.setLabelsColor(Color.BLACK);
		mRenderer.setXLabelsColor(Color.BLACK);
		mRenderer.setYLabelsColor(0, Color.BLACK);
		// Automatic Y labels are turned off, so createGrid adds the only Y labels.
		mRenderer.setYLabels(0);
		mRenderer.setShowCustomTextGrid(true);
		mRenderer.setDisplayValues(true);
		mRenderer.setZoomButtonsVisible(false);
		mRenderer.setShowTickMarks(true);
		mRenderer.setBackgroundColor(Color.WHITE);
		mRenderer.setAntialiasing(true);
		// X zoom stops at an eight-minute span, 480000 ms.
		mRenderer.setZoomInLimitX(8 * 60 * 1000);
		mRenderer.setXAxisColor(Color.BLACK);
		mRenderer.setYAxisColor(Color.BLACK);
	}

	public final void plotData() {
		try {
			JourneyTypeManager jtm = AppState.getActualGroup().getJourneyTypeManager();
			// The answer holds start and end in seconds at 0 and 1, unit text at 2, line colour at
			// 3, minimum and maximum at 4 and 5, background bands at 6 and value segments at 7.
			double startTime = 1000 * data.getDouble(0);
			double endTime = 1000 * data.getDouble(1);
			measureUnit = data.getString(2);
			int rgb = cz.solledor.nil.util.Formater.toRGBColor(data.getInt(3));
			minValue = data.getDouble(4);
			maxValue = data.getDouble(5);
			double range = maxValue - minValue;
			// best dif between min and max is about 5 values
			int multiplyBy = 10;
			// multiplyBy is an int, so the step runs 10, 25, 50, 100, 250, 500 and so on until the
			// range spans at most five steps; minimum 37 and maximum 212 give a range of 175 and a
			// step of 50.
			while (range / multiplyBy > 5) {
				multiplyBy *= 2.5;
				if (range / multiplyBy > 5) {
					multiplyBy *= 2;
					if (range / multiplyBy > 5) {
						multiplyBy *= 2;
					}
				}
			}
			// The range is widened outward to whole steps, so 37 to 212 becomes 0 to 250.
			minValue = Math.floor(minValue / multiplyBy) * multiplyBy;
			maxValue = Math.ceil(maxValue / multiplyBy) * multiplyBy;
			// multiplyBy / 10 is integer division, so the top margin is 5 for step 50 and 2 for
			// step 25.
			mRenderer.setPanLimits(new double[]{startTime, endTime, minValue, maxValue + multiplyBy / 10});
			mRenderer.setZoomLimits(new double[]{startTime, endTime, minValue, maxValue + multiplyBy / 10});
			// The first view shows five hours from the start; both scales get the same ranges, so
			// bands and the marker on scale 1 line up with the values on scale 0.
			mRenderer.setXAxisMin(startTime, 0);
			mRenderer.setXAxisMax(startTime + 60 * 60 * 1000 * 5, 0);
			mRenderer.setYAxisMin(minValue, 0);
			mRenderer.setYAxisMax(maxValue + multiplyBy / 10, 0);
			mRenderer.setXAxisMin(startTime, 1);
			mRenderer.setXAxisMax(startTime + 60 * 60 * 1000 * 5, 1);
			mRenderer.setYAxisMin(minValue, 1);
			mRenderer.setYAxisMax(maxValue + multiplyBy / 10, 1);
			// Renderers pair with series by order, and the marker series was added first in init,
			// so its renderer must come before those of the bands and values.
			addActualValueIndicator();

			createGrid(multiplyBy);

			JSONArray backGraphData = data.getJSONArray(6);
			int count = backGraphData.length();
			for (int i = 0; i < count; i++) {
				JSONArray draw = backGraphData.getJSONArray(i);
				int type = draw.getInt(0);
				// Non-tracker bands take the colour of their journey type; tracker bands use the
				// ride colour for type -4 and the parking colour for any other type.
				if (!unit.isTracker()) {
					int bgColor = jtm.getJourneyType(type).getBackgroundColor();
					addBookGraph(bgColor, draw);
				} else {
					if (type == -4) {
						addBookGraph(RecordTrackerTrip.TRACKER_TRIP_RIDE_COLOR, draw);
					} else {
						addBookGraph(RecordTrackerTrip.TRACKER_TRIP_PARKING_COLOR, draw);
					}
				}
			}

			JSONArray valueData = data.getJSONArray(7);
			count = valueData.length();
			for (int i = 0; i < count; i++) {
				JSONArray draw = valueData.getJSONArray(i);
				addValueGraph(draw, rgb);
			}
			mChartView.repaint();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public final void addActualValueIndicator() {
		XYSeriesRenderer renderer = new XYSeriesRenderer();
		renderer.setColor(Color.BLACK);
		renderer.setFillPoints(true);
		mRenderer.addSeriesRenderer(renderer);
	}

	/**
	 * Labels at one to five steps above the axis minimum, e.g. minimum 200 and step 25 label 225
	 * to 325 with the unit appended.
	 */
	public final void createGrid(double multiplyBy) {
		for (int i = 1; i < 6; i++) {
			double yPos = minValue + i * multiplyBy;
			// Labels above 1 are truncated to whole numbers and get the unit; smaller ones keep
			// their fraction and have no unit.
			if (yPos > 1) {
				mRenderer.addYTextLabel((int) yPos, (int) yPos + measureUnit);
			} else {
				mRenderer.addYTextLabel(yPos, yPos + "");
			}
		}
	}

	public final void addBookGraph(int rgb, JSONArray draw) {
		try {
			// The band colour is made translucent with alpha 140, and the fill uses the same
			// colour.
			int colorLine = Color.argb(140, Color.red(rgb), Color.green(rgb), Color.blue(rgb));
			XYSeries bookGraph = new XYSeries("", 1);
			mDataset.addSeries(bookGraph);
			XYSeriesRenderer bookGraphRenderer = new XYSeriesRenderer();
			bookGraphRenderer.setColor(colorLine);
			bookGraphRenderer.setFillPoints(true);
			XYSeriesRenderer.FillOutsideLine outside = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
			outside.setColor(colorLine);
			bookGraphRenderer.addFillOutsideLine(outside);
			mRenderer.addSeriesRenderer(bookGraphRenderer);
			double startTime = draw.getDouble(1);
			double endTime = draw.getDouble(2);
			// draw[1] and draw[2] are start and end in seconds; points go every 480 s at one sixth
			// of the range above minValue, so a one-hour band gets 7 steps, with points at the
			// start, at 8 to 48 minutes and at the end.
			int steps = (int) ((endTime - startTime) / 8.0 / 60);
			bookGraph.add(0, startTime * 1000, minValue + (maxValue - minValue) / 6);
			for (int i = 1; i < steps; i++) {
				bookGraph.add(0, (startTime + 60 * 8 * i) * 1000, minValue + (maxValue - minValue) / 6);
			}
			bookGraph.add(0, endTime * 1000, minValue + (maxValue - minValue) / 6);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public final boolean isStepGraph() {
		return false;
	}

	public final boolean fillGraphWithColor() {
		return false;
	}

	public final void addValueGraph(JSONArray draw, int rgb) {
		try {
			// Each answer segment becomes its own series on scale 0, so separate segments are not
			// joined by a line.
			XYSeries valueGraph = new XYSeries("");
			mDataset.addSeries(valueGraph);
			XYSeriesRenderer valueGraphRenderer = new XYSeriesRenderer();
			valueGraphRenderer.setColor(rgb);
			valueGraphRenderer.setFillPoints(true);
			valueGraphRenderer.setLineWidth(2);
			if (fillGraphWithColor()) {
				valueGraphRenderer.setLineWidth(1);
				// opacity
				int alpha = 120;
				int colorWithAlpha = Color.argb(alpha, Color.red(rgb), Color.green(rgb), Color.blue(rgb));
				XYSeriesRenderer.FillOutsideLine outside = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
				outside.setColor(colorWithAlpha);
				valueGraphRenderer.addFillOutsideLine(outside);
			}
			mRenderer.addSeriesRenderer(valueGraphRenderer);

			int count = draw.length();
			TreeMap<Double, Double> entries = new TreeMap<>();
			double lastY = Double.NaN;
			double lastX = Double.NaN;
			for (int i = 0; i < count; i++) {
				JSONArray item = draw.getJSONArray(i);
				// Each item is [seconds, value]; the time is stored in milliseconds in both the
				// series and the lookup map.
				double x = item.getDouble(0) * 1000;
				double y = item.getDouble(1);
				if (isStepGraph() && lastY != Double.NaN) {
					int steps = (int) ((x - lastX) / 8.0 / 60000);
					for (int j = 1; j < steps; j++) {
						double newX = lastX + 60 * 8 * 1000 * j;
						valueGraph.add(0, newX, lastY);
					}
					// one millisecond before the record, keep the previous value
					valueGraph.add(0, x - 1, lastY);
					entries.put(x - 1, lastY);
				}
				valueGraph.add(0, x, y);
				// A repeated time within a segment adds two points to the series, but the map
				// keeps only the last value.
				entries.put(x, y);
				lastX = x;
				lastY = y;
			}
			// The map is kept even when empty; getValueInTime skips empty maps for non-tracker
			// units.
			completeValueData.add(entries);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
