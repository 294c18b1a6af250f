// Stand-in for the charting library's y axis (not on the registries this build reaches).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    private float spaceTop = 10f;

    public void setSpaceTop(float percent) { spaceTop = percent; }
}
