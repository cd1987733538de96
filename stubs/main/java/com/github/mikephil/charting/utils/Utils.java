// Stand-in replacement of the MPAndroidChart library (com.github.mikephil.charting) for this project; the
// library is served by no registry here. Written from the callers in the app, members they use only.
package com.github.mikephil.charting.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Unit conversion helper: dp to pixels with the display density of the context given to {@link #init}.
 */
public abstract class Utils
{
    private static DisplayMetrics metrics;

    /**
     * Keeps the display metrics of the context for later conversions.
     */
    public static void init(Context context)
    {
        metrics = context.getResources().getDisplayMetrics();
    }

    /**
     * Converts dp to pixels; before {@link #init} the value is returned unchanged.
     */
    public static float convertDpToPixel(float dp)
    {
        return (metrics == null) ? dp : dp * metrics.density;
    }
}
