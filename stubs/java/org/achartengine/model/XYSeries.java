// Stand-in for org.achartengine.model.XYSeries (AChartEngine, not served here): a titled list of
// x/y points drawn against one of the renderer's scales.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    private final String title;
    private final int scaleNumber;
    private final List<double[]> points = new ArrayList<>();

    public XYSeries(String title) {
        this(title, 0);
    }

    public XYSeries(String title, int scaleNumber) {
        this.title = title;
        this.scaleNumber = scaleNumber;
    }

    public void add(double x, double y) {
        points.add(new double[]{x, y});
    }

    /** Puts the point at that position in the list (0: in front of all others). */
    public void add(int index, double x, double y) {
        points.add(index, new double[]{x, y});
    }

    public void clearSeriesValues() {
        points.clear();
    }

    public String getTitle() {
        return title;
    }

    public int getScaleNumber() {
        return scaleNumber;
    }

    public int getItemCount() {
        return points.size();
    }

    public double getX(int index) {
        return points.get(index)[0];
    }

    public double getY(int index) {
        return points.get(index)[1];
    }
}
