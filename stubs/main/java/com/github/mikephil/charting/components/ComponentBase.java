// Stand-in replacement of the MPAndroidChart library (com.github.mikephil.charting) for this project; the
// library is served by no registry here. Written from the callers in the app, members they use only.
package com.github.mikephil.charting.components;

/**
 * What every chart component has: whether it is drawn, and a vertical offset in dp for its text.
 */
public abstract class ComponentBase
{
    private boolean enabled = true;
    private float   yOffset;

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /** Moves the component's text by this many dp (negative is up). */
    public void setYOffset(float yOffset)
    {
        this.yOffset = yOffset;
    }

    public float getYOffset()
    {
        return yOffset;
    }
}
