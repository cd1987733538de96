// Stand-in replacement of the MPAndroidChart library (com.github.mikephil.charting) for this project; the
// library is served by no registry here. Written from the callers in the app, members they use only.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * What the X and Y axes share: label formatter, label step, grid lines, limit lines and the value range.
 * <p>
 * The range is computed from the chart data by {@link #calculate} (when the chart's data change), unless a
 * bound was fixed with {@link #setAxisMinimum} / {@link #setAxisMaximum}; the reset methods drop that bound
 * again.
 */
public abstract class AxisBase extends ComponentBase
{
    private IAxisValueFormatter   valueFormatter;
    private float                 granularity;
    private boolean               drawGridLines = true;
    private boolean               drawLabels    = true;
    private final List<LimitLine> limitLines    = new ArrayList<>();

    private boolean               customMinimum;
    private boolean               customMaximum;
    private float                 axisMinimum;
    private float                 axisMaximum;

    /** Part of the data range added below and above it when the range is computed. */
    protected float               spacePercent;

    public void setValueFormatter(IAxisValueFormatter formatter)
    {
        this.valueFormatter = formatter;
    }

    /** The formatter set, or one printing the value without a trailing ".0". */
    public IAxisValueFormatter getValueFormatter()
    {
        if (valueFormatter == null)
        {
            return (value, axis) -> (value == (long) value) ? Long.toString((long) value) : Float.toString(value);
        }
        return valueFormatter;
    }

    /** Smallest step between two labels; 0 means none. */
    public void setGranularity(float granularity)
    {
        this.granularity = granularity;
    }

    public float getGranularity()
    {
        return granularity;
    }

    public void setDrawGridLines(boolean enabled)
    {
        this.drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled()
    {
        return drawGridLines;
    }

    public void setDrawLabels(boolean enabled)
    {
        this.drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled()
    {
        return drawLabels;
    }

    public void addLimitLine(LimitLine limitLine)
    {
        limitLines.add(limitLine);
    }

    public void removeAllLimitLines()
    {
        limitLines.clear();
    }

    public List<LimitLine> getLimitLines()
    {
        return limitLines;
    }

    public void setAxisMinimum(float min)
    {
        customMinimum = true;
        axisMinimum = min;
    }

    public void setAxisMaximum(float max)
    {
        customMaximum = true;
        axisMaximum = max;
    }

    public void resetAxisMinimum()
    {
        customMinimum = false;
    }

    public void resetAxisMaximum()
    {
        customMaximum = false;
    }

    public float getAxisMinimum()
    {
        return axisMinimum;
    }

    public float getAxisMaximum()
    {
        return axisMaximum;
    }

    /**
     * Sets the bounds that were not fixed from the data's lowest and highest values, widened by
     * {@link #spacePercent} of the range on each side (an empty range is first widened by 1).
     */
    public void calculate(float dataMin, float dataMax)
    {
        if (dataMin == dataMax)
        {
            dataMin -= 1f;
            dataMax += 1f;
        }
        float space = (dataMax - dataMin) * spacePercent;
        if (!customMinimum)
        {
            axisMinimum = dataMin - space;
        }
        if (!customMaximum)
        {
            axisMaximum = dataMax + space;
        }
    }
}
