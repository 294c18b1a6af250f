// Stand-in for the charting library's data set interface (not on the registries this build
// reaches).
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface IDataSet {
    List<Entry> getEntriesForXValue(float xValue);
}
