// Stand-in replacement of the MPAndroidChart library (com.github.mikephil.charting) for this project; the
// library is served by no registry here. Written from the callers in the app, members they use only.
package com.github.mikephil.charting.components;

/**
 * The chart description. The app only disables it, so the stand-in chart draws no description.
 */
public class Description extends ComponentBase
{
}
