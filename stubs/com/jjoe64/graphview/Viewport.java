// Stand-in for the GraphView charting library, which is not served here: the bounds of the
// graph's main scale.
package com.jjoe64.graphview;

public class Viewport {
    private double minX, maxX, minY, maxY;

    /**
     * The stand-in always draws within the bounds that are set, so there is nothing to switch.
     */
    public void setXAxisBoundsManual(boolean xAxisBoundsManual) {
    }

    public double getMinX() {
        return minX;
    }

    public void setMinX(double minX) {
        this.minX = minX;
    }

    public double getMaxX() {
        return maxX;
    }

    public void setMaxX(double maxX) {
        this.maxX = maxX;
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
