// Stand-in replacement of the MPAndroidChart library (com.github.mikephil.charting) for this project; the
// library is served by no registry here. Written from the callers in the app, members they use only.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * A data set drawn as a line.
 */
public interface ILineDataSet extends IDataSet<Entry>
{
    LineDataSet.Mode getMode();

    /** Line width in dp. */
    float getLineWidth();

    boolean isDrawFilledEnabled();

    boolean isDrawCirclesEnabled();
}
