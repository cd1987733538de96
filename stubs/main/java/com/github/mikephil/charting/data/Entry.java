// Stand-in replacement of the MPAndroidChart library (com.github.mikephil.charting) for this project; the
// library is served by no registry here. Written from the callers in the app, members they use only.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

/**
 * One point of a data set: x, y and an optional icon drawn at the point.
 */
public class Entry
{
    private final float x;
    private final float y;
    private Drawable    icon;

    public Entry(float x, float y)
    {
        this.x = x;
        this.y = y;
    }

    public float getX()
    {
        return x;
    }

    public float getY()
    {
        return y;
    }

    public void setIcon(Drawable icon)
    {
        this.icon = icon;
    }

    public Drawable getIcon()
    {
        return icon;
    }
}
