// Stand-in for the charting library's axis base (not on the registries this build reaches): keeps
// the axis settings the chart is given.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {
    protected boolean drawLabels = true;
    protected int labelCount = 6;
    protected boolean forceLabels;
    protected float axisMinimum;
    protected float granularity = 1f;
    protected IAxisValueFormatter valueFormatter;

    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }

    public void setLabelCount(int count, boolean force) { labelCount = count; forceLabels = force; }

    public void setAxisMinimum(float min) { axisMinimum = min; }

    public float getAxisMinimum() { return axisMinimum; }

    public void setGranularity(float granularity) { this.granularity = granularity; }

    public void setValueFormatter(IAxisValueFormatter formatter) { valueFormatter = formatter; }

    protected float axisMaximum;
    protected boolean drawGridLines = true;
    protected boolean drawAxisLine = true;
    protected final List<LimitLine> limitLines = new ArrayList<>();

    public void setAxisMaximum(float max) { axisMaximum = max; }

    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }

    public void setDrawAxisLine(boolean enabled) { drawAxisLine = enabled; }

    public void addLimitLine(LimitLine l) { limitLines.add(l); }
}
