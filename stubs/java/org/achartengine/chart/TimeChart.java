// Stand-in for org.achartengine.chart.TimeChart (AChartEngine, not served here): an x/y chart of a
// dataset and renderer whose X values are times in milliseconds (the date format of its labels is
// taken and dropped, as nothing is drawn). It knows the size of the view it is shown in
// (GraphicalView tells it), so screen points can be turned into chart values.
package org.achartengine.chart;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class TimeChart {
    private final XYMultipleSeriesRenderer renderer;
    private int width;
    private int height;

    public TimeChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        this.renderer = renderer;
    }

    public void setDateFormat(String format) {
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return renderer;
    }

    /** Size in pixels of the view the chart is shown in; set by GraphicalView. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The chart values {x, y} on a scale at a point of the view: the plot area is the view less
     * the renderer's margins, spanning the scale's current X and Y ranges (Y grows upwards).
     */
    public double[] toRealPoint(float screenX, float screenY, int scale) {
        int[] margins = renderer.getMargins();
        double[] range = renderer.getRange(scale);
        double plotWidth = width - margins[1] - margins[3];
        double plotHeight = height - margins[0] - margins[2];
        double x = range[0] + (screenX - margins[1]) * (range[1] - range[0]) / plotWidth;
        double y = range[3] - (screenY - margins[0]) * (range[3] - range[2]) / plotHeight;
        return new double[]{x, y};
    }
}
