// Stand-in for org.achartengine.renderer.XYMultipleSeriesRenderer (AChartEngine, not served here):
// the settings of an x/y chart with one or more Y scales, kept as set so they can be read back;
// those that only change how it is drawn (titles, label sizes and colours, legend) are taken and
// dropped, as nothing is drawn.
// Series renderer i belongs to dataset series i. Axis ranges are kept per scale as
// {xMin, xMax, yMin, yMax}; zooming and panning in GraphicalView change them and zoomReset puts
// back what the app set.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
    private final int scales;
    private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<>();
    private final double[][] ranges;
    private final double[][] setRanges;
    private final List<Map<Double, String>> yTextLabels = new ArrayList<>();

    private boolean zoomEnabled = true;
    private boolean zoomXEnabled = true;
    private boolean zoomYEnabled = true;
    private boolean panEnabled = true;
    private boolean panXEnabled = true;
    private boolean panYEnabled = true;
    private int[] margins = {0, 0, 0, 0};
    private int marginsColor;
    private int backgroundColor;
    private boolean applyBackgroundColor;
    private double zoomInLimitX;
    private double[] panLimits;

    public XYMultipleSeriesRenderer(int scaleNumber) {
        scales = scaleNumber;
        ranges = new double[scaleNumber][4];
        setRanges = new double[scaleNumber][4];
        for (int i = 0; i < scaleNumber; i++) {
            Arrays.fill(ranges[i], Double.NaN);
            Arrays.fill(setRanges[i], Double.NaN);
            yTextLabels.add(new TreeMap<Double, String>());
        }
    }

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return seriesRenderers.get(index);
    }

    public int getScalesCount() {
        return scales;
    }

    // Axis ranges per scale, as the app sets them.

    public void setXAxisMin(double min, int scale) {
        setRange(scale, 0, min);
    }

    public void setXAxisMax(double max, int scale) {
        setRange(scale, 1, max);
    }

    public void setYAxisMin(double min, int scale) {
        setRange(scale, 2, min);
    }

    public void setYAxisMax(double max, int scale) {
        setRange(scale, 3, max);
    }

    private void setRange(int scale, int which, double value) {
        ranges[scale][which] = value;
        setRanges[scale][which] = value;
    }

    public double getXAxisMin(int scale) {
        return ranges[scale][0];
    }

    public double getXAxisMax(int scale) {
        return ranges[scale][1];
    }

    public double getYAxisMin(int scale) {
        return ranges[scale][2];
    }

    public double getYAxisMax(int scale) {
        return ranges[scale][3];
    }

    /** The shown range of a scale, {xMin, xMax, yMin, yMax}, for the view to zoom and pan. */
    public double[] getRange(int scale) {
        return ranges[scale];
    }

    /** Back to the ranges the app set last. */
    public void resetRanges() {
        for (int i = 0; i < scales; i++) {
            System.arraycopy(setRanges[i], 0, ranges[i], 0, 4);
        }
    }

    // Labels

    public void addYTextLabel(double y, String text) {
        addYTextLabel(y, text, 0);
    }

    public void addYTextLabel(double y, String text, int scale) {
        yTextLabels.get(scale).put(y, text);
    }

    /** Text labels of a scale by their Y value, lowest first. */
    public Map<Double, String> getYTextLabels(int scale) {
        return yTextLabels.get(scale);
    }

    public void setYTitle(String title) {
    }

    /** Number of automatic Y labels; 0 leaves only the text labels. */
    public void setYLabels(int yLabels) {
    }

    public void setXLabelsAngle(float angle) {
    }

    public void setXLabelsPadding(float padding) {
    }

    public void setYLabelsPadding(float padding) {
    }

    public void setLabelsTextSize(float size) {
    }

    public void setAxisTitleTextSize(float size) {
    }

    public void setShowCustomTextGrid(boolean show) {
    }

    public void setShowLegend(boolean show) {
    }

    public void setDisplayValues(boolean display) {
    }

    public void setShowTickMarks(boolean show) {
    }

    // Colours

    public void setLabelsColor(int color) {
    }

    public void setXLabelsColor(int color) {
    }

    public void setYLabelsColor(int scale, int color) {
    }

    public void setGridColor(int color, int scale) {
    }

    public void setXAxisColor(int color) {
    }

    public void setYAxisColor(int color) {
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /** Whether the background colour is painted behind the plot area. */
    public void setApplyBackgroundColor(boolean apply) {
        this.applyBackgroundColor = apply;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public void setMarginsColor(int color) {
        this.marginsColor = color;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    /** Space around the plot area in pixels: {top, left, bottom, right}. */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public int[] getMargins() {
        return margins;
    }

    public void setAntialiasing(boolean antialiasing) {
    }

    // Zoom and pan

    public void setZoomEnabled(boolean x, boolean y) {
        this.zoomXEnabled = x;
        this.zoomYEnabled = y;
        this.zoomEnabled = x || y;
    }

    public boolean isZoomXEnabled() {
        return zoomEnabled && zoomXEnabled;
    }

    public boolean isZoomYEnabled() {
        return zoomEnabled && zoomYEnabled;
    }

    public void setExternalZoomEnabled(boolean enabled) {
    }

    public void setZoomButtonsVisible(boolean visible) {
    }

    /** Narrowest X range zooming in may reach. */
    public void setZoomInLimitX(double limit) {
        this.zoomInLimitX = limit;
    }

    public double getZoomInLimitX() {
        return zoomInLimitX;
    }

    /** {xMin, xMax, yMin, yMax} that zooming out stays within. */
    public void setZoomLimits(double[] limits) {
    }

    /** Turns panning on or off, keeping which axes it moves. */
    public void setPanEnabled(boolean enabled) {
        this.panEnabled = enabled;
    }

    public void setPanEnabled(boolean x, boolean y) {
        this.panXEnabled = x;
        this.panYEnabled = y;
        this.panEnabled = x || y;
    }

    public boolean isPanEnabled() {
        return panEnabled;
    }

    public boolean isPanXEnabled() {
        return panEnabled && panXEnabled;
    }

    public boolean isPanYEnabled() {
        return panEnabled && panYEnabled;
    }

    /** {xMin, xMax, yMin, yMax} that panning stays within. */
    public void setPanLimits(double[] limits) {
        this.panLimits = limits;
    }

    public double[] getPanLimits() {
        return panLimits;
    }

    public void setClickEnabled(boolean enabled) {
    }
}
