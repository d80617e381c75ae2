// Stand-in for the GraphView charting library, which is not served here: a view that keeps the
// series added to it and to its second scale, and draws each as a plain line in its colour
// within its scale's bounds. No labels, grid or legend are drawn.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.ArrayList;
import java.util.List;

public class GraphView extends View {
    private final Viewport viewport = new Viewport();
    private final SecondScale secondScale = new SecondScale();
    private final GridLabelRenderer gridLabelRenderer = new GridLabelRenderer();
    private final LegendRenderer legendRenderer = new LegendRenderer();
    private final List<LineGraphSeries<?>> series = new ArrayList<>();
    private final Paint paint = new Paint();

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(3);
    }

    public Viewport getViewport() {
        return viewport;
    }

    public SecondScale getSecondScale() {
        return secondScale;
    }

    public GridLabelRenderer getGridLabelRenderer() {
        return gridLabelRenderer;
    }

    public LegendRenderer getLegendRenderer() {
        return legendRenderer;
    }

    public void addSeries(LineGraphSeries<?> s) {
        series.add(s);
        invalidate();
    }

    public void removeAllSeries() {
        series.clear();
        invalidate();
    }

    public List<LineGraphSeries<?>> getSeries() {
        return series;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (LineGraphSeries<?> s : series) {
            drawSeries(canvas, s, viewport.getMinY(), viewport.getMaxY());
        }
        for (LineGraphSeries<?> s : secondScale.getSeries()) {
            drawSeries(canvas, s, secondScale.getMinY(), secondScale.getMaxY());
        }
    }

    private void drawSeries(Canvas canvas, LineGraphSeries<?> s, double minY, double maxY) {
        double width = viewport.getMaxX() - viewport.getMinX();
        double height = maxY - minY;
        if (width <= 0 || height <= 0) return;
        paint.setColor(s.getColor());
        float lastX = 0, lastY = 0;
        DataPoint[] points = s.getPoints();
        for (int i = 0; i < points.length; i++) {
            float x = (float) ((points[i].getX() - viewport.getMinX()) / width * getWidth());
            float y = (float) (getHeight() - (points[i].getY() - minY) / height * getHeight());
            if (i > 0) canvas.drawLine(lastX, lastY, x, y, paint);
            lastX = x;
            lastY = y;
        }
    }
}
