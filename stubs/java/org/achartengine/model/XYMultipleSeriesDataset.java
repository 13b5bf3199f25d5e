// Stand-in for org.achartengine.model.XYMultipleSeriesDataset (AChartEngine, not served here): the
// series of a chart in the order added; series i is drawn with the renderer's series renderer i.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<XYSeries> series = new ArrayList<>();

    public void addSeries(XYSeries xySeries) {
        series.add(xySeries);
    }

    public int getSeriesCount() {
        return series.size();
    }

    public XYSeries getSeriesAt(int index) {
        return series.get(index);
    }
}
