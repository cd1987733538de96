// Stand-in replacement of the MPAndroidChart library (com.github.mikephil.charting) for this project; the
// library is served by no registry here. Written from the callers in the app, members they use only.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.MPPointF;

import java.util.List;

/**
 * The entries of one data set with its label and drawing settings.
 */
public abstract class DataSet<T extends Entry> implements IDataSet<T>
{
    private final List<T>   values;
    private final String    label;
    private int             color         = Color.rgb(140, 234, 255);
    private IValueFormatter valueFormatter;
    private float           valueTextSize = 9f;
    private boolean         drawValues    = true;
    private boolean         drawIcons     = true;
    private MPPointF        iconsOffset   = new MPPointF(0f, 0f);

    protected DataSet(List<T> values, String label)
    {
        this.values = values;
        this.label = label;
    }

    @Override
    public String getLabel()
    {
        return label;
    }

    @Override
    public List<T> getValues()
    {
        return values;
    }

    public void setColor(int color)
    {
        this.color = color;
    }

    @Override
    public int getColor()
    {
        return color;
    }

    public void setValueFormatter(IValueFormatter formatter)
    {
        this.valueFormatter = formatter;
    }

    @Override
    public IValueFormatter getValueFormatter()
    {
        if (valueFormatter == null)
        {
            return (value, entry, dataSetIndex, viewPortHandler) -> String.format("%.1f", value);
        }
        return valueFormatter;
    }

    /** Value text size in dp. */
    public void setValueTextSize(float size)
    {
        this.valueTextSize = size;
    }

    @Override
    public float getValueTextSize()
    {
        return valueTextSize;
    }

    public void setDrawValues(boolean enabled)
    {
        this.drawValues = enabled;
    }

    @Override
    public boolean isDrawValuesEnabled()
    {
        return drawValues;
    }

    public void setDrawIcons(boolean enabled)
    {
        this.drawIcons = enabled;
    }

    @Override
    public boolean isDrawIconsEnabled()
    {
        return drawIcons;
    }

    /** Offset of entry icons from their point, in dp. */
    public void setIconsOffset(MPPointF offset)
    {
        this.iconsOffset = offset;
    }

    @Override
    public MPPointF getIconsOffset()
    {
        return iconsOffset;
    }
}
