// Stand-in for the GraphView charting library, which is not served here: the series drawn
// against the graph's second Y scale, and that scale's bounds.
package com.jjoe64.graphview;

import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.ArrayList;
import java.util.List;

public class SecondScale {
    private final List<LineGraphSeries<?>> series = new ArrayList<>();
    private double minY, maxY;

    public void addSeries(LineGraphSeries<?> s) {
        series.add(s);
    }

    public void removeAllSeries() {
        series.clear();
    }

    public List<LineGraphSeries<?>> getSeries() {
        return series;
    }

    public double getMinY() {
        return minY;
    }

    public void setMinY(double minY) {
        this.minY = minY;
    }

    public double getMaxY() {
        return maxY;
    }

    public void setMaxY(double maxY) {
        this.maxY = maxY;
    }
}
