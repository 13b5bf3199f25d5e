// Stand-in for org.achartengine.renderer.XYSeriesRenderer (AChartEngine, not served here): how one
// series is drawn (colour, line width, points, areas filled from the line).
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesRenderer {
    /** An area between the series line and a bound of the chart, filled with a colour. */
    public static class FillOutsideLine {
        public enum Type {
            /** Between the line and the bottom of the chart, along the whole line. */
            BOUNDS_ALL
        }

        private final Type type;
        private int color;

        public FillOutsideLine(Type type) {
            this.type = type;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public Type getType() {
            return type;
        }

        public int getColor() {
            return color;
        }
    }

    private int color;
    private boolean fillPoints;
    private float lineWidth = 1;
    private final List<FillOutsideLine> fillOutsideLines = new ArrayList<>();

    public void setColor(int color) {
        this.color = color;
    }

    public void setFillPoints(boolean fill) {
        this.fillPoints = fill;
    }

    public void setLineWidth(float width) {
        this.lineWidth = width;
    }

    public void addFillOutsideLine(FillOutsideLine fill) {
        fillOutsideLines.add(fill);
    }

    public int getColor() {
        return color;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public List<FillOutsideLine> getFillOutsideLines() {
        return fillOutsideLines;
    }
}
