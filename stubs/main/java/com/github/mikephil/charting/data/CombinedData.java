// Stand-in replacement of the MPAndroidChart library (com.github.mikephil.charting) for this project; the
// library is served by no registry here. Written from the callers in the app, members they use only.
package com.github.mikephil.charting.data;

/**
 * Bar data and line data shown together by one chart; either may be absent.
 */
public class CombinedData
{
    private BarData  barData;
    private LineData lineData;

    public void setData(BarData data)
    {
        this.barData = data;
    }

    public void setData(LineData data)
    {
        this.lineData = data;
    }

    public BarData getBarData()
    {
        return barData;
    }

    public LineData getLineData()
    {
        return lineData;
    }
}
