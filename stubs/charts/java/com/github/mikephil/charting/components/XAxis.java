// Stand-in for the charting library's x axis (not on the registries this build reaches).
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
