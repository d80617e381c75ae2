// Stand-in for the GraphView charting library, which is not served here: labels are not drawn,
// so their settings are taken and left unused.
package com.jjoe64.graphview;

public class GridLabelRenderer {
    public void setVerticalLabelsSecondScaleColor(int color) {
    }

    public void setHorizontalAxisTitle(String title) {
    }
}
