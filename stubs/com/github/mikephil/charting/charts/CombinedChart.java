/*
 * Stand-in for MPAndroidChart's CombinedChart (the library is not served by a registry here): a
 * plain view that keeps its bar and line data sets, draws the bars on the left axis and the line on
 * the right axis with the x labels below, marks the highlighted x, and reports the entry under a
 * tap to its OnChartValueSelectedListener.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

public class CombinedChart extends View {
    public enum DrawOrder { BAR, LINE }

    final XAxis xAxis = new XAxis();
    final YAxis axisLeft = new YAxis();
    final YAxis axisRight = new YAxis();
    final Legend legend = new Legend();
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    CombinedData data;
    Highlight highlight;
    OnChartValueSelectedListener listener;
    int borderColor = 0xff000000;
    int gridBackgroundColor = 0xfff0f0f0;
    boolean drawGridBackground;

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        listener = l;
    }

    /**
     * Description, extra offsets, bar shadow, draw order and x or y scaling are all ignored in
     * this stub, while MPAndroidChart applies them to drawing and to touch zoom.
     */
    public void setDescription(Description d) {
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
    }

    public void setDrawBarShadow(boolean enabled) {
    }

    public void setDrawOrder(DrawOrder[] order) {
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(CombinedData data) {
        this.data = data;
        highlight = null;
        invalidate();
    }

    public CombinedData getData() {
        return data;
    }

    public void clear() {
        data = null;
        highlight = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    /** Highlights the entry at x in the given data set; a negative index clears the highlight. */
    public void highlightValue(float x, int dataSetIndex) {
        // Here the data set index only matters when it is negative, which clears the highlight;
        // otherwise the entry is the nearest one in the first visible set that has entries,
        // whereas MPAndroidChart looks in the set at that index.
        Entry e = dataSetIndex < 0 ? null : entryAt(x);
        highlight = e == null ? null : new Highlight(e.getX(), e.getY(), dataSetIndex);
        invalidate();
        if (listener == null) return;
        if (e == null) listener.onNothingSelected();
        else listener.onValueSelected(e, highlight);
    }

    public void highlightValue(Highlight h) {
        highlight = h;
        invalidate();
    }

    List<DataSet<?>> visibleSets() {
        List<DataSet<?>> sets = new ArrayList<>();
        if (data == null) return sets;
        if (data.getBarData() != null) sets.addAll(data.getBarData().getDataSets());
        if (data.getLineData() != null) sets.addAll(data.getLineData().getDataSets());
        for (int i = sets.size() - 1; 0 <= i; i--) if (!sets.get(i).isVisible()) sets.remove(i);
        return sets;
    }

    /** The entry nearest to x, first among the bars, then the line. */
    Entry entryAt(float x) {
        Entry best = null;
        for (DataSet<?> set : visibleSets()) {
            for (Entry e : set.getEntries()) {
                if (best == null || Math.abs(e.getX() - x) < Math.abs(best.getX() - x)) best = e;
            }
            if (best != null) return best;
        }
        return null;
    }

    float[] xRange() {
        float min = Float.NaN, max = Float.NaN;
        for (DataSet<?> set : visibleSets()) {
            for (Entry e : set.getEntries()) {
                if (!(e.getX() >= min)) min = e.getX();
                if (!(e.getX() <= max)) max = e.getX();
            }
        }
        return new float[]{min, max};
    }

    float plotLeft() {
        return getPaddingLeft() + 4f;
    }

    float plotWidth() {
        return getWidth() - getPaddingRight() - 4f - plotLeft();
    }

    float xToPixel(float x, float[] range) {
        float span = Math.max(1f, range[1] - range[0] + 1f);
        return plotLeft() + (x - range[0] + 0.5f) * plotWidth() / span;
    }

    /**
     * This stub draws no y axis labels, grid lines, legend or value labels, unlike MPAndroidChart.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float labelHeight = xAxis.isDrawLabelsEnabled() ? xAxis.getTextSize() * density + 4f : 0f;
        float top = getPaddingTop() + 4f, bottom = getHeight() - getPaddingBottom() - labelHeight;
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(gridBackgroundColor);
            canvas.drawRect(plotLeft(), top, plotLeft() + plotWidth(), bottom, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(borderColor);
        canvas.drawRect(plotLeft(), top, plotLeft() + plotWidth(), bottom, paint);
        float[] range = xRange();
        if (Float.isNaN(range[0])) return;
        float barWidth = Math.max(1f, 0.8f * plotWidth() / (range[1] - range[0] + 1f));
        for (DataSet<?> set : visibleSets()) {
            YAxis axis = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
            float min = Float.NaN, max = Float.NaN;
            for (Entry e : set.getEntries()) {
                if (!(e.getY() >= min)) min = e.getY();
                if (!(e.getY() <= max)) max = e.getY();
            }
            if (!Float.isNaN(axis.getAxisMinimum())) min = Math.min(min, axis.getAxisMinimum());
            float scale = (bottom - top) / Math.max(1e-6f, max - min);
            paint.setColor(set.getColor());
            float lastX = Float.NaN, lastY = Float.NaN;
            for (Entry e : set.getEntries()) {
                float px = xToPixel(e.getX(), range), py = bottom - (e.getY() - min) * scale;
                if (set instanceof LineDataSet) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(((LineDataSet) set).getLineWidth() * density);
                    if (!Float.isNaN(lastX)) canvas.drawLine(lastX, lastY, px, py, paint);
                    lastX = px;
                    lastY = py;
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(px - barWidth / 2, py, px + barWidth / 2, bottom, paint);
                }
            }
        }
        paint.setStrokeWidth(0f);
        if (highlight != null) {
            paint.setColor(visibleSets().isEmpty() ? 0xffff0000 : visibleSets().get(0).getHighLightColor());
            float px = xToPixel(highlight.getX(), range);
            canvas.drawLine(px, top, px, bottom, paint);
        }
        if (xAxis.isDrawLabelsEnabled()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff444444);
            paint.setTextSize(xAxis.getTextSize() * density);
            paint.setTextAlign(Paint.Align.CENTER);
            int step = Math.max(1, (int) Math.ceil((range[1] - range[0] + 1f) / 4f));
            for (float x = range[0]; x <= range[1]; x += step) {
                canvas.drawText(xAxis.label(x), xToPixel(x, range), getHeight() - getPaddingBottom() - 2f, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger lift counts here: it maps the tap to an x value and highlights the nearest
        // entry, with none of the dragging or pinch zoom of MPAndroidChart.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float[] range = xRange();
            if (Float.isNaN(range[0])) {
                highlightValue(0f, -1);
            } else {
                float span = Math.max(1f, range[1] - range[0] + 1f);
                highlightValue(range[0] - 0.5f + (event.getX() - plotLeft()) * span / plotWidth(), 0);
            }
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
