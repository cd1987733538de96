// Stand-in replacement of the MPAndroidChart library (com.github.mikephil.charting) for this project; the
// library is served by no registry here. Written from the callers in the app, members they use only.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * Bars with a label and colour.
 */
public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet
{
    public BarDataSet(List<BarEntry> values, String label)
    {
        super(values, label);
    }
}
