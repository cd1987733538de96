// Stand-in replacement of the MPAndroidChart library (com.github.mikephil.charting) for this project; the
// library is served by no registry here. Written from the callers in the app, members they use only.
package com.github.mikephil.charting.components;

/**
 * The horizontal axis; its labels are drawn above or below the chart.
 */
public class XAxis extends AxisBase
{
    /** Side on which the labels are drawn. */
    public enum XAxisPosition
    {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position)
    {
        this.position = position;
    }

    public XAxisPosition getPosition()
    {
        return position;
    }
}
