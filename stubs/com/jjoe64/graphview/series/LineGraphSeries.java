// Stand-in for the GraphView charting library, which is not served here: a series of points,
// drawn by GraphView as a plain line in its colour.
package com.jjoe64.graphview.series;

import android.graphics.Color;

public class LineGraphSeries<E extends DataPoint> {
    private final E[] points;
    private String title;
    private int color = Color.BLUE;

    public LineGraphSeries(E[] points) {
        this.points = points;
    }

    public E[] getPoints() {
        return points;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public double getLowestValueX() {
        return bound(true, false);
    }

    public double getHighestValueX() {
        return bound(true, true);
    }

    public double getLowestValueY() {
        return bound(false, false);
    }

    public double getHighestValueY() {
        return bound(false, true);
    }

    /**
     * The lowest or highest X or Y of the points; 0 when there are none.
     */
    private double bound(boolean x, boolean highest) {
        double result = 0;
        for (int i = 0; i < points.length; i++) {
            double value = x ? points[i].getX() : points[i].getY();
            if (i == 0 || (highest ? value > result : value < result)) result = value;
        }
        return result;
    }
}
