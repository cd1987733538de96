// Stand-in replacement of the MPAndroidChart library (com.github.mikephil.charting) for this project; the
// library is served by no registry here. Written from the callers in the app, members they use only.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * The line data sets of a chart.
 */
public class LineData
{
    private final List<ILineDataSet> dataSets;

    public LineData(List<ILineDataSet> dataSets)
    {
        this.dataSets = dataSets;
    }

    public List<ILineDataSet> getDataSets()
    {
        return dataSets;
    }
}
