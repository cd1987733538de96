// Stand-in replacement of the MPAndroidChart library (com.github.mikephil.charting) for this project; the
// library is served by no registry here. Written from the callers in the app, members they use only.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * The bar data sets of a chart.
 */
public class BarData
{
    private final List<IBarDataSet> dataSets;

    public BarData(List<IBarDataSet> dataSets)
    {
        this.dataSets = dataSets;
    }

    public List<IBarDataSet> getDataSets()
    {
        return dataSets;
    }
}
