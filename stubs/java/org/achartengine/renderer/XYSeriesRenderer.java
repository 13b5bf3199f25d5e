// Stand-in for org.achartengine.renderer.XYSeriesRenderer (AChartEngine, not served here): how one
// series is drawn. Only its colour is kept to be read back; line width, points and the areas filled
// from the line are taken and dropped, as nothing is drawn.
package org.achartengine.renderer;

public class XYSeriesRenderer {
    /** An area between the series line and a bound of the chart, filled with a colour. */
    public static class FillOutsideLine {
        public enum Type {
            /** Between the line and the bottom of the chart, along the whole line. */
            BOUNDS_ALL
        }

        public FillOutsideLine(Type type) {
        }

        public void setColor(int color) {
        }
    }

    private int color;

    public void setColor(int color) {
        this.color = color;
    }

    public void setFillPoints(boolean fill) {
    }

    public void setLineWidth(float width) {
    }

    public void addFillOutsideLine(FillOutsideLine fill) {
    }

    public int getColor() {
        return color;
    }
}
