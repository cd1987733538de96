// Stand-in replacement of the MPAndroidChart library (com.github.mikephil.charting) for this project; the
// library is served by no registry here. Written from the callers in the app, members they use only.
package com.github.mikephil.charting.components;

/**
 * A vertical axis (left or right of the chart). Its computed range leaves 10 % of the data range free
 * below and above the data.
 */
public class YAxis extends AxisBase
{
    /** Whether the labels are drawn outside or inside the chart area. */
    public enum YAxisLabelPosition
    {
        OUTSIDE_CHART, INSIDE_CHART
    }

    private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;

    public YAxis()
    {
        spacePercent = 0.1f;
    }

    public void setPosition(YAxisLabelPosition position)
    {
        this.position = position;
    }

    public YAxisLabelPosition getLabelPosition()
    {
        return position;
    }
}
