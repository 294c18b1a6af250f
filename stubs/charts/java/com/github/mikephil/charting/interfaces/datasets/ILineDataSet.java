// Stand-in for the charting library's line data set interface (not on the registries this build
// reaches).
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet extends IDataSet {
}
