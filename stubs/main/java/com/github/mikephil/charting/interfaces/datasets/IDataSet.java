// Stand-in replacement of the MPAndroidChart library (com.github.mikephil.charting) for this project; the
// library is served by no registry here. Written from the callers in the app, members they use only.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.List;

/**
 * What the chart reads from any data set to draw it.
 */
public interface IDataSet<T extends Entry>
{
    String getLabel();

    List<T> getValues();

    int getColor();

    /** The formatter of the value texts, never null. */
    IValueFormatter getValueFormatter();

    /** Value text size in dp. */
    float getValueTextSize();

    boolean isDrawValuesEnabled();

    boolean isDrawIconsEnabled();

    /** Offset of entry icons from their point, in dp. */
    MPPointF getIconsOffset();
}
