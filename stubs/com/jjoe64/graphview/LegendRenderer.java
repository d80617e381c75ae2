// Stand-in for the GraphView charting library, which is not served here: the legend is not
// drawn, so its settings are taken and left unused.
package com.jjoe64.graphview;

public class LegendRenderer {
    public void setVisible(boolean visible) {
    }

    public void setTextSize(float textSize) {
    }

    public void setBackgroundColor(int color) {
    }

    public void setTextColor(int color) {
    }

    public void setFixedPosition(int x, int y) {
    }
}
