// Stand-in replacement of the MPAndroidChart library (com.github.mikephil.charting) for this project; the
// library is served by no registry here. Written from the callers in the app, members they use only.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain chart view showing bar and line data sets together, with an X axis, a left and a right Y axis,
 * limit lines and a legend.
 * <p>
 * It keeps what the app hands it and draws it simply in {@link #onDraw}: bars as rectangles, lines as
 * polylines (optionally filled below), limit lines as horizontal lines, axis labels through the axes'
 * formatters, value texts through the data sets' formatters. Every data set is drawn against the left
 * axis. There is no touch handling (drag, zoom, highlight flags are only kept), no zoom for
 * {@link #fitScreen} to reset, and {@link #animateY} draws at once.
 */
public class CombinedChart extends View
{
    /**
     * Bars are always this fixed 0.8 x units wide; in MPAndroidChart the width comes from the bar
     * data, 0.85 by default, and can be changed there.
     */
    private static final float BAR_WIDTH   = 0.8f; // in x units
    private static final int   LABEL_COUNT = 6;

    private final XAxis           xAxis           = new XAxis();
    private final YAxis           axisLeft        = new YAxis();
    private final YAxis           axisRight       = new YAxis();
    private final Legend          legend          = new Legend();
    /**
     * The description is kept but never drawn here, whereas MPAndroidChart draws an enabled
     * description's text in a corner of the chart.
     */
    private final Description     description     = new Description();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint           paint           = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint           textPaint       = new Paint(Paint.ANTI_ALIAS_FLAG);

    private CombinedData data;
    private String       noDataText           = "No chart data available.";
    /**
     * MPAndroidChart's no-data text defaults to an orange tone, not dark grey.
     */
    private int          noDataTextColor      = Color.DKGRAY;
    private Typeface     noDataTextTypeface;
    /**
     * The grey grid background is on by default in this stub, while MPAndroidChart leaves it off
     * until enabled.
     */
    private boolean      drawGridBackground   = true;
    private int          maxVisibleValueCount = 100;
    private float        extraBottomOffset;
    private boolean      dragEnabled          = true;
    private boolean      scaleEnabled         = true;
    private boolean      highlightPerTap      = true;
    private boolean      highlightPerDrag     = true;

    public CombinedChart(Context context)
    {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CombinedChart(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public XAxis getXAxis()
    {
        return xAxis;
    }

    public YAxis getAxisLeft()
    {
        return axisLeft;
    }

    public YAxis getAxisRight()
    {
        return axisRight;
    }

    public Legend getLegend()
    {
        return legend;
    }

    public Description getDescription()
    {
        return description;
    }

    public void setDragEnabled(boolean enabled)
    {
        this.dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled)
    {
        this.scaleEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled)
    {
        this.highlightPerTap = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled)
    {
        this.highlightPerDrag = enabled;
    }

    /** Text shown instead of the chart while there are no data. */
    public void setNoDataText(String text)
    {
        this.noDataText = text;
    }

    public void setNoDataTextColor(int color)
    {
        this.noDataTextColor = color;
    }

    public void setNoDataTextTypeface(Typeface typeface)
    {
        this.noDataTextTypeface = typeface;
    }

    /** Whether the area behind the data is filled with light grey. */
    public void setDrawGridBackground(boolean enabled)
    {
        this.drawGridBackground = enabled;
    }

    /** Value texts are drawn only while the chart holds fewer entries than this. */
    public void setMaxVisibleValueCount(int count)
    {
        this.maxVisibleValueCount = count;
    }

    /** Extra free space below the chart, in dp. */
    public void setExtraBottomOffset(float offset)
    {
        this.extraBottomOffset = offset;
    }

    /**
     * Shows these data (null shows the no-data text) and recomputes the axis ranges.
     */
    public void setData(CombinedData data)
    {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Recomputes the axes' ranges from the data (bounds fixed on an axis are kept) and redraws.
     */
    public void notifyDataSetChanged()
    {
        if (hasEntries())
        {
            float xMin = Float.MAX_VALUE;
            float xMax = -Float.MAX_VALUE;
            float yMin = Float.MAX_VALUE;
            float yMax = -Float.MAX_VALUE;
            for (IDataSet<? extends Entry> set : dataSets())
            {
                for (Entry entry : set.getValues())
                {
                    xMin = Math.min(xMin, entry.getX());
                    xMax = Math.max(xMax, entry.getX());
                    yMin = Math.min(yMin, entry.getY());
                    yMax = Math.max(yMax, entry.getY());
                }
            }
            if ((data.getBarData() != null) && !data.getBarData().getDataSets().isEmpty())
            {
                // room for the half bars at both ends
                xMin -= 0.5f;
                xMax += 0.5f;
            }
            xAxis.calculate(xMin, xMax);
            axisLeft.calculate(yMin, yMax);
            axisRight.calculate(yMin, yMax);
        }
        invalidate();
    }

    /** The stand-in has no zoom or drag to reset: redraws. */
    public void fitScreen()
    {
        invalidate();
    }

    /** The stand-in does not animate: redraws at once. */
    public void animateY(int durationMillis)
    {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (!hasEntries())
        {
            textPaint.setTypeface(noDataTextTypeface);
            textPaint.setColor(noDataTextColor);
            textPaint.setTextSize(dp(12));
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }

        textPaint.setTypeface(null);
        RectF content = layoutContent();

        if (drawGridBackground)
        {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }

        drawXAxis(canvas, content);
        drawYAxis(canvas, content, axisLeft, true);
        drawYAxis(canvas, content, axisRight, false);
        drawBars(canvas, content);
        drawLines(canvas, content);
        drawLimitLines(canvas, content, axisLeft);
        drawLimitLines(canvas, content, axisRight);
        drawValuesAndIcons(canvas, content);
        drawLegend(canvas);
    }

    /**
     * Places the data area inside the room left for the axis labels and the legend.
     */
    private RectF layoutContent()
    {
        textPaint.setTextSize(dp(10));
        float lineHeight = textPaint.getFontSpacing();

        float left = dp(4);
        float top = dp(4);
        float right = getWidth() - dp(4);
        float bottom = getHeight() - dp(4) - dp(extraBottomOffset);

        if (legend.isEnabled())
        {
            bottom -= lineHeight + dp(4);
        }
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled())
        {
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM)
            {
                bottom -= lineHeight;
            }
            else
            {
                top += lineHeight;
            }
        }
        if (labelsOutside(axisLeft))
        {
            left += widestLabel(axisLeft) + dp(4);
        }
        if (labelsOutside(axisRight))
        {
            right -= widestLabel(axisRight) + dp(4);
        }

        RectF content = viewPortHandler.getContentRect();
        content.set(left, top, Math.max(left + 1, right), Math.max(top + 1, bottom));
        return content;
    }

    private void drawXAxis(Canvas canvas, RectF content)
    {
        if (!xAxis.isEnabled())
        {
            return;
        }
        // Only BOTTOM puts the axis at the bottom; every other position, including
        // MPAndroidChart's BOTH_SIDED and inside variants, is drawn like TOP here.
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float axisY = bottom ? content.bottom : content.top;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setPathEffect(null);
        paint.setColor(Color.GRAY);
        canvas.drawLine(content.left, axisY, content.right, axisY, paint);

        textPaint.setTextSize(dp(10));
        // Axis labels are always dark grey here; MPAndroidChart uses each axis's own text colour,
        // black by default.
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        float baseline = bottom ? (content.bottom - textPaint.ascent()) : (content.top - textPaint.descent());

        for (float value : labelValues(xAxis))
        {
            float x = px(value, content);
            if (xAxis.isDrawGridLinesEnabled())
            {
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
            if (xAxis.isDrawLabelsEnabled())
            {
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(value, xAxis), x, baseline, textPaint);
            }
        }
    }

    private void drawYAxis(Canvas canvas, RectF content, YAxis axis, boolean leftSide)
    {
        if (!axis.isEnabled())
        {
            return;
        }
        float axisX = leftSide ? content.left : content.right;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setPathEffect(null);
        paint.setColor(Color.GRAY);
        canvas.drawLine(axisX, content.top, axisX, content.bottom, paint);

        // Labels go right of the axis line for the left axis inside the chart or the right axis outside it.
        boolean inside = axis.getLabelPosition() == YAxis.YAxisLabelPosition.INSIDE_CHART;
        boolean labelsRightOfAxis = leftSide == inside;
        textPaint.setTextSize(dp(10));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(labelsRightOfAxis ? Paint.Align.LEFT : Paint.Align.RIGHT);
        float labelX = labelsRightOfAxis ? (axisX + dp(4)) : (axisX - dp(4));
        float centerShift = -(textPaint.ascent() + textPaint.descent()) / 2f + dp(axis.getYOffset());

        for (float value : labelValues(axis))
        {
            float y = py(value, axis, content);
            if (axis.isDrawGridLinesEnabled())
            {
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            if (axis.isDrawLabelsEnabled())
            {
                canvas.drawText(axis.getValueFormatter().getFormattedValue(value, axis), labelX, y + centerShift, textPaint);
            }
        }
    }

    private void drawBars(Canvas canvas, RectF content)
    {
        if (data.getBarData() == null)
        {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        float baseY = py(zeroInRange(axisLeft), axisLeft, content);

        for (IBarDataSet set : data.getBarData().getDataSets())
        {
            paint.setColor(set.getColor());
            for (Entry entry : set.getValues())
            {
                float y = py(entry.getY(), axisLeft, content);
                canvas.drawRect(px(entry.getX() - BAR_WIDTH / 2f, content), Math.min(y, baseY),
                        px(entry.getX() + BAR_WIDTH / 2f, content), Math.max(y, baseY), paint);
            }
        }
    }

    private void drawLines(Canvas canvas, RectF content)
    {
        if (data.getLineData() == null)
        {
            return;
        }
        for (ILineDataSet set : data.getLineData().getDataSets())
        {
            List<Entry> entries = set.getValues();
            if (entries.isEmpty())
            {
                continue;
            }

            Path line = new Path();
            float previousY = 0f;
            for (int i = 0; i < entries.size(); i++)
            {
                float x = px(entries.get(i).getX(), content);
                float y = py(entries.get(i).getY(), axisLeft, content);
                if (i == 0)
                {
                    line.moveTo(x, y);
                }
                else
                {
                    // Only STEPPED differs from straight segments here; MPAndroidChart also draws
                    // the cubic and horizontal Bézier modes as curves, which this stub turns into
                    // straight lines.
                    if (set.getMode() == LineDataSet.Mode.STEPPED)
                    {
                        line.lineTo(x, previousY);
                    }
                    line.lineTo(x, y);
                }
                previousY = y;
            }

            paint.setPathEffect(null);
            if (set.isDrawFilledEnabled())
            {
                Path fill = new Path(line);
                float baseY = py(zeroInRange(axisLeft), axisLeft, content);
                fill.lineTo(px(entries.get(entries.size() - 1).getX(), content), baseY);
                fill.lineTo(px(entries.get(0).getX(), content), baseY);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                // The fill takes the line colour at alpha 85; MPAndroidChart uses the data set's
                // own fill colour, a light blue by default, with a fill alpha that also defaults
                // to 85.
                paint.setColor(set.getColor());
                paint.setAlpha(85);
                canvas.drawPath(fill, paint);
            }

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(set.getLineWidth()));
            paint.setColor(set.getColor());
            canvas.drawPath(line, paint);

            if (set.isDrawCirclesEnabled())
            {
                paint.setStyle(Paint.Style.FILL);
                for (Entry entry : entries)
                {
                    // Circles take the line colour at a fixed 4 dp radius; in MPAndroidChart they
                    // use the data set's circle colours and radius, 8 dp by default.
                    canvas.drawCircle(px(entry.getX(), content), py(entry.getY(), axisLeft, content), dp(4), paint);
                }
            }
        }
    }

    private void drawLimitLines(Canvas canvas, RectF content, YAxis axis)
    {
        for (LimitLine limitLine : axis.getLimitLines())
        {
            float y = py(limitLine.getLimit(), axis, content);
            if ((y < content.top) || (y > content.bottom))
            {
                continue;
            }

            Path path = new Path();
            path.moveTo(content.left, y);
            path.lineTo(content.right, y);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(limitLine.getLineWidth()));
            // The line colour is fixed to this red, which is MPAndroidChart's default limit-line
            // colour; there a colour set on the limit line would be used instead.
            paint.setColor(Color.rgb(237, 91, 91));
            paint.setPathEffect(limitLine.getDashPathEffect());
            canvas.drawPath(path, paint);
            paint.setPathEffect(null);

            if (limitLine.getLabel() != null)
            {
                textPaint.setTextSize(dp(limitLine.getTextSize()));
                textPaint.setColor(Color.DKGRAY);
                textPaint.setTextAlign(Paint.Align.RIGHT);
                float baseline = (limitLine.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP)
                        ? (y - dp(2) - textPaint.descent()) : (y + dp(2) - textPaint.ascent());
                canvas.drawText(limitLine.getLabel(), content.right - dp(4), baseline, textPaint);
            }
        }
    }

    private void drawValuesAndIcons(Canvas canvas, RectF content)
    {
        int entryCount = 0;
        for (IDataSet<? extends Entry> set : dataSets())
        {
            entryCount += set.getValues().size();
        }
        boolean drawValues = entryCount < maxVisibleValueCount;

        List<IDataSet<? extends Entry>> sets = dataSets();
        for (int index = 0; index < sets.size(); index++)
        {
            IDataSet<? extends Entry> set = sets.get(index);
            textPaint.setTextSize(dp(set.getValueTextSize()));
            // Value texts are always dark grey here, ignoring the data set's value text colour,
            // which MPAndroidChart applies (black by default).
            textPaint.setColor(Color.DKGRAY);
            textPaint.setTextAlign(Paint.Align.CENTER);

            for (Entry entry : set.getValues())
            {
                float x = px(entry.getX(), content);
                float y = py(entry.getY(), axisLeft, content);

                if (drawValues && set.isDrawValuesEnabled())
                {
                    String text = set.getValueFormatter().getFormattedValue(entry.getY(), entry, index, viewPortHandler);
                    canvas.drawText(text, x, y - dp(4), textPaint);
                }

                Drawable icon = entry.getIcon();
                if (set.isDrawIconsEnabled() && (icon != null))
                {
                    int cx = (int) (x + dp(set.getIconsOffset().x));
                    int cy = (int) (y + dp(set.getIconsOffset().y));
                    int halfWidth = Math.max(icon.getIntrinsicWidth(), 0) / 2;
                    int halfHeight = Math.max(icon.getIntrinsicHeight(), 0) / 2;
                    icon.setBounds(cx - halfWidth, cy - halfHeight, cx + halfWidth, cy + halfHeight);
                    icon.draw(canvas);
                }
            }
        }
    }

    private void drawLegend(Canvas canvas)
    {
        if (!legend.isEnabled())
        {
            return;
        }
        textPaint.setTextSize(dp(10));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.LEFT);
        float baseline = getHeight() - dp(4) - dp(extraBottomOffset) - textPaint.descent();
        float middle = baseline + (textPaint.ascent() + textPaint.descent()) / 2f;
        float x = dp(4);

        for (IDataSet<? extends Entry> set : dataSets())
        {
            paint.setColor(set.getColor());
            paint.setPathEffect(null);
            // Only LINE gets a line; every other form, including MPAndroidChart's CIRCLE, NONE and
            // EMPTY, is drawn here as an 8 dp square.
            if (legend.getForm() == Legend.LegendForm.LINE)
            {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                canvas.drawLine(x, middle, x + dp(12), middle, paint);
                x += dp(12);
            }
            else
            {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(x, middle - dp(4), x + dp(8), middle + dp(4), paint);
                x += dp(8);
            }
            x += dp(4);
            String label = (set.getLabel() != null) ? set.getLabel() : "";
            canvas.drawText(label, x, baseline, textPaint);
            x += textPaint.measureText(label) + dp(12);
        }
    }

    private boolean labelsOutside(YAxis axis)
    {
        return axis.isEnabled() && axis.isDrawLabelsEnabled()
                && (axis.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART);
    }

    private float widestLabel(YAxis axis)
    {
        float widest = 0f;
        for (float value : labelValues(axis))
        {
            widest = Math.max(widest, textPaint.measureText(axis.getValueFormatter().getFormattedValue(value, axis)));
        }
        return widest;
    }

    /**
     * About {@link #LABEL_COUNT} evenly spaced values of the axis range, on multiples of the step. The step
     * is rounded to 1, 2 or 5 times a power of ten, then up to a multiple of the axis granularity.
     */
    private static List<Float> labelValues(AxisBase axis)
    {
        List<Float> values = new ArrayList<>();
        float min = axis.getAxisMinimum();
        float max = axis.getAxisMaximum();
        double step = (max - min) / (double) (LABEL_COUNT - 1);
        if (!(step > 0) || Double.isInfinite(step))
        {
            values.add(min);
            return values;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(step)));
        double normalized = step / magnitude;
        step = ((normalized < 1.5) ? 1 : (normalized < 3) ? 2 : (normalized < 7) ? 5 : 10) * magnitude;
        if (axis.getGranularity() > 0)
        {
            step = Math.max(1, Math.ceil(step / axis.getGranularity())) * axis.getGranularity();
        }
        for (double value = Math.ceil(min / step) * step; value <= max + step * 1e-3; value += step)
        {
            values.add((float) value);
        }
        return values;
    }

    private float px(float x, RectF content)
    {
        return content.left + (x - xAxis.getAxisMinimum()) / span(xAxis) * content.width();
    }

    private static float py(float y, YAxis axis, RectF content)
    {
        return content.bottom - (y - axis.getAxisMinimum()) / span(axis) * content.height();
    }

    /** 0, or the nearest bound of the axis range when 0 is outside it: where bars and fills start. */
    private static float zeroInRange(AxisBase axis)
    {
        return Math.max(axis.getAxisMinimum(), Math.min(0f, axis.getAxisMaximum()));
    }

    private static float span(AxisBase axis)
    {
        float span = axis.getAxisMaximum() - axis.getAxisMinimum();
        return (span > 0) ? span : 1f;
    }

    private float dp(float value)
    {
        return value * getResources().getDisplayMetrics().density;
    }

    /** Bar data sets first, then line data sets. */
    private List<IDataSet<? extends Entry>> dataSets()
    {
        List<IDataSet<? extends Entry>> sets = new ArrayList<>();
        if (data != null)
        {
            if (data.getBarData() != null)
            {
                sets.addAll(data.getBarData().getDataSets());
            }
            if (data.getLineData() != null)
            {
                sets.addAll(data.getLineData().getDataSets());
            }
        }
        return sets;
    }

    private boolean hasEntries()
    {
        for (IDataSet<? extends Entry> set : dataSets())
        {
            if (!set.getValues().isEmpty())
            {
                return true;
            }
        }
        return false;
    }
}
