// Stand-in replacement of the MPAndroidChart library (com.github.mikephil.charting) for this project; the
// library is served by no registry here. Written from the callers in the app, members they use only.
package com.github.mikephil.charting.data;

/**
 * One bar: its x position and height y.
 */
public class BarEntry extends Entry
{
    public BarEntry(float x, float y)
    {
        super(x, y);
    }
}
