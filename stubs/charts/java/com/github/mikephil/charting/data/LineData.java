// Stand-in for the charting library's line chart data (not on the registries this build reaches):
// the chart's data sets, in the order they were added.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    private final List<LineDataSet> dataSets = new ArrayList<>();

    public List<LineDataSet> getDataSets() { return dataSets; }

    public void addDataSet(LineDataSet set) { dataSets.add(set); }

    public int getDataSetCount() { return dataSets.size(); }

    public int getIndexOfDataSet(LineDataSet set) { return dataSets.indexOf(set); }

    public LineDataSet getDataSetByIndex(int index) { return dataSets.get(index); }

    public int getEntryCount() {
        int count = 0;
        for (LineDataSet set : dataSets) count += set.getEntries().size();
        return count;
    }

    /** An index outside the data sets adds nothing. */
    public void addEntry(Entry e, int dataSetIndex) {
        if (dataSetIndex >= 0 && dataSetIndex < dataSets.size())
            dataSets.get(dataSetIndex).getEntries().add(e);
    }
}
