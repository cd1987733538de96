// Stand-in replacement of the MPAndroidChart library (com.github.mikephil.charting) for this project; the
// library is served by no registry here. Written from the callers in the app, members they use only.
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;

/**
 * A horizontal line at a fixed value of a Y axis, with a label at its right end.
 */
public class LimitLine
{
    /** Where the label sits: above or below the line, at its right end. */
    public enum LimitLabelPosition
    {
        RIGHT_TOP, RIGHT_BOTTOM
    }

    private final float        limit;
    private final String       label;
    private float              lineWidth     = 1f;
    private float              textSize      = 10f;
    private DashPathEffect     dashPathEffect;
    private LimitLabelPosition labelPosition = LimitLabelPosition.RIGHT_TOP;

    public LimitLine(float limit, String label)
    {
        this.limit = limit;
        this.label = label;
    }

    public float getLimit()
    {
        return limit;
    }

    public String getLabel()
    {
        return label;
    }

    /** Line width in dp. */
    public void setLineWidth(float width)
    {
        this.lineWidth = width;
    }

    public float getLineWidth()
    {
        return lineWidth;
    }

    /** Draws the line dashed: dash and gap lengths in pixels, phase in pixels. */
    public void enableDashedLine(float lineLength, float spaceLength, float phase)
    {
        this.dashPathEffect = new DashPathEffect(new float[] {lineLength, spaceLength}, phase);
    }

    /** The dash effect, or null for a solid line. */
    public DashPathEffect getDashPathEffect()
    {
        return dashPathEffect;
    }

    public void setLabelPosition(LimitLabelPosition position)
    {
        this.labelPosition = position;
    }

    public LimitLabelPosition getLabelPosition()
    {
        return labelPosition;
    }

    /** Label text size in dp. */
    public void setTextSize(float size)
    {
        this.textSize = size;
    }

    public float getTextSize()
    {
        return textSize;
    }
}
