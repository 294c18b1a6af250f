// Stand-in for the charting library's line chart (not on the registries this build reaches): a
// plain View that keeps the data and settings it is given and draws each data set as a polyline
// over the visible x window.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

public class LineChart extends View {
    private LineData data;
    private Description description;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private boolean drawGridBackground = true;
    private boolean pinchZoom;
    private boolean scaleEnabled = true;
    private boolean touchEnabled = true;
    private boolean doubleTapToZoomEnabled = true;
    private float visibleXRangeMaximum = Float.MAX_VALUE;
    private float visibleXRangeMinimum;
    private float viewX = Float.NaN;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineData getData() { return data; }

    public void setData(LineData data) { this.data = data; }

    public void setDescription(Description description) { this.description = description; }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    public Legend getLegend() { return legend; }

    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }

    public void setPinchZoom(boolean enabled) { pinchZoom = enabled; }

    public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }

    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }

    public void setDoubleTapToZoomEnabled(boolean enabled) { doubleTapToZoomEnabled = enabled; }

    public void setVisibleXRangeMaximum(float range) { visibleXRangeMaximum = range; }

    public void setVisibleXRangeMinimum(float range) { visibleXRangeMinimum = range; }

    /** The data is read at draw time, so a change only needs a redraw. */
    public void notifyDataSetChanged() { invalidate(); }

    /** The window ends at xValue; the y value and axis are not used by this stand-in. */
    public void moveViewTo(float xValue, float yValue, YAxis.AxisDependency axis) {
        viewX = xValue;
        invalidate();
    }

    private OnChartValueSelectedListener selectionListener;

    /** Kept only: this stand-in takes no touches, so nothing is ever selected. */
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { selectionListener = l; }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null || getWidth() == 0 || getHeight() == 0) return;
        float right = Float.isNaN(viewX) ? 0f : viewX;
        float left = right - Math.max(visibleXRangeMinimum, Math.min(visibleXRangeMaximum, right));
        float yMin = axisLeft.getAxisMinimum();
        float yMax = yMin;
        for (LineDataSet set : data.getDataSets())
            for (Entry e : set.getEntries())
                yMax = Math.max(yMax, e.getY());
        if (yMax <= yMin) yMax = yMin + 1f;
        float xSpan = right > left ? right - left : 1f;
        float density = getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        for (LineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * density);
            List<Entry> entries = set.getEntries();
            for (int i = 1; i < entries.size(); i++) {
                Entry a = entries.get(i - 1), b = entries.get(i);
                canvas.drawLine((a.getX() - left) / xSpan * getWidth(), (1f - (a.getY() - yMin) / (yMax - yMin)) * getHeight(),
                        (b.getX() - left) / xSpan * getWidth(), (1f - (b.getY() - yMin) / (yMax - yMin)) * getHeight(), paint);
            }
        }
    }
}
