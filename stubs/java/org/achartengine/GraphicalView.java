// Stand-in for org.achartengine.GraphicalView (AChartEngine, not served here): the view a chart is
// shown in. It paints only the margins and the plot background (no axes, labels or series), pans
// the chart when dragged, zooms in and back on request, and remembers the last touch point.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.TimeChart;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalView extends View {
    /** Each zoomIn shows this many times less of the X (and, if enabled, Y) range. */
    private static final double ZOOM_RATE = 1.5;

    private final TimeChart chart;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint();
    private float touchX;
    private float touchY;
    private float dragX;
    private float dragY;

    public GraphicalView(Context context, TimeChart chart) {
        super(context);
        this.chart = chart;
        this.renderer = chart.getRenderer();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        chart.setSize(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(renderer.getMarginsColor());
        if (renderer.isApplyBackgroundColor()) {
            int[] m = renderer.getMargins();
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(m[1], m[0], getWidth() - m[3], getHeight() - m[2], paint);
        }
    }

    public void repaint() {
        postInvalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Seen before any touch listener, so toRealPoint(int) has the last touch even when a
        // listener takes the event.
        touchX = event.getX();
        touchY = event.getY();
        return super.dispatchTouchEvent(event);
    }

    /** Chart values {x, y} on a scale at the last point touched. */
    public double[] toRealPoint(int scale) {
        return chart.toRealPoint(touchX, touchY, scale);
    }

    /**
     * Dragging moves every scale's range with the finger, on the axes the renderer lets pan and
     * within its pan limits.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE && renderer.isPanEnabled()) {
            for (int scale = 0; scale < renderer.getScalesCount(); scale++) {
                double[] from = chart.toRealPoint(dragX, dragY, scale);
                double[] to = chart.toRealPoint(event.getX(), event.getY(), scale);
                double[] range = renderer.getRange(scale);
                double[] limits = renderer.getPanLimits();
                if (renderer.isPanXEnabled()) {
                    move(range, 0, from[0] - to[0], limits);
                }
                if (renderer.isPanYEnabled()) {
                    move(range, 2, from[1] - to[1], limits);
                }
            }
            repaint();
        }
        dragX = event.getX();
        dragY = event.getY();
        super.onTouchEvent(event);
        return true;
    }

    /** Moves range[i] and range[i + 1] by delta, stopping at limits[i] and limits[i + 1]. */
    private static void move(double[] range, int i, double delta, double[] limits) {
        if (Double.isNaN(range[i]) || Double.isNaN(range[i + 1]) || Double.isNaN(delta)) {
            return;
        }
        if (limits != null) {
            delta = Math.max(delta, limits[i] - range[i]);
            delta = Math.min(delta, limits[i + 1] - range[i + 1]);
        }
        range[i] += delta;
        range[i + 1] += delta;
    }

    /**
     * Narrows the ranges around their middle, X not below the renderer's zoom-in limit.
     */
    public void zoomIn() {
        for (int scale = 0; scale < renderer.getScalesCount(); scale++) {
            double[] range = renderer.getRange(scale);
            if (renderer.isZoomXEnabled()) {
                zoom(range, 0, renderer.getZoomInLimitX());
            }
            if (renderer.isZoomYEnabled()) {
                zoom(range, 2, 0);
            }
        }
        repaint();
    }

    private static void zoom(double[] range, int i, double limit) {
        double span = range[i + 1] - range[i];
        if (Double.isNaN(span) || span <= limit) {
            return;
        }
        double middle = (range[i] + range[i + 1]) / 2;
        double newSpan = Math.max(span / ZOOM_RATE, limit);
        range[i] = middle - newSpan / 2;
        range[i + 1] = middle + newSpan / 2;
    }

    /** Back to the ranges the app set. */
    public void zoomReset() {
        renderer.resetRanges();
        repaint();
    }
}
