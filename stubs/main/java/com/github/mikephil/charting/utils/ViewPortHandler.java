// Stand-in replacement of the MPAndroidChart library (com.github.mikephil.charting) for this project; the
// library is served by no registry here. Written from the callers in the app, members they use only.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * The chart's drawing area (the rectangle inside the axis labels), handed to value formatters.
 */
public class ViewPortHandler
{
    private final RectF contentRect = new RectF();

    public RectF getContentRect()
    {
        return contentRect;
    }
}
