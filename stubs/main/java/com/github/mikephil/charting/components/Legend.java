// Stand-in replacement of the MPAndroidChart library (com.github.mikephil.charting) for this project; the
// library is served by no registry here. Written from the callers in the app, members they use only.
package com.github.mikephil.charting.components;

/**
 * The legend below the chart: one colour mark and label per data set.
 */
public class Legend extends ComponentBase
{
    /** Shape of the colour mark. */
    public enum LegendForm
    {
        SQUARE, LINE
    }

    private LegendForm form = LegendForm.SQUARE;

    public void setForm(LegendForm form)
    {
        this.form = form;
    }

    public LegendForm getForm()
    {
        return form;
    }
}
