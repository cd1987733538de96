// Stand-in replacement of the MPAndroidChart library (com.github.mikephil.charting) for this project; the
// library is served by no registry here. Written from the callers in the app, members they use only.
package com.github.mikephil.charting.utils;

/**
 * A point (x, y), used as an offset in dp.
 */
public class MPPointF
{
    public float x;
    public float y;

    public MPPointF(float x, float y)
    {
        this.x = x;
        this.y = y;
    }
}
