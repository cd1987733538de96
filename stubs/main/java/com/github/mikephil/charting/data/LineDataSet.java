// Stand-in replacement of the MPAndroidChart library (com.github.mikephil.charting) for this project; the
// library is served by no registry here. Written from the callers in the app, members they use only.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * A line through entries, with a label, colour, width, optional filling below it and optional point circles.
 */
public class LineDataSet extends DataSet<Entry> implements ILineDataSet
{
    /**
     * How points are joined. The stand-in draws HORIZONTAL_BEZIER as straight segments, like LINEAR;
     * STEPPED goes horizontally then vertically.
     */
    public enum Mode
    {
        LINEAR, STEPPED, HORIZONTAL_BEZIER
    }

    private Mode    mode        = Mode.LINEAR;
    private float   lineWidth   = 1f;
    private boolean drawFilled;
    private boolean drawCircles = true;

    public LineDataSet(List<Entry> values, String label)
    {
        super(values, label);
    }

    public void setMode(Mode mode)
    {
        this.mode = mode;
    }

    @Override
    public Mode getMode()
    {
        return mode;
    }

    /** Line width in dp. */
    public void setLineWidth(float width)
    {
        this.lineWidth = width;
    }

    @Override
    public float getLineWidth()
    {
        return lineWidth;
    }

    public void setDrawFilled(boolean filled)
    {
        this.drawFilled = filled;
    }

    @Override
    public boolean isDrawFilledEnabled()
    {
        return drawFilled;
    }

    public void setDrawCircles(boolean enabled)
    {
        this.drawCircles = enabled;
    }

    @Override
    public boolean isDrawCirclesEnabled()
    {
        return drawCircles;
    }
}
