// Stand-in for com.github.mikephil.charting.charts.BarChart (MPAndroidChart 3.1.0, not served by any
// registry here). Draws the first data set as vertical bars from the axis minimum (or 0) up to the
// largest value: left-axis labels and grid lines, x labels under the bars through the x-axis formatter,
// values above the bars through the data set's formatter; animateY grows the bars. No zoom or touch.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

/**
 * Draws only the first data set, as single bars, and never draws the description, the legend or
 * the right axis, all of which the library chart renders. The x labels always go under the bars
 * whatever the axis position, though the library places them on top by default. There is no touch
 * handling, highlighting or zoom.
 */
public class BarChart extends View {
    private static final int LABEL_COUNT = 5;

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private boolean drawBarShadow = false;
    private boolean drawValueAboveBar = true;
    private boolean pinchZoom = false;
    private boolean scaleEnabled = true;
    private boolean doubleTapToZoomEnabled = true;
    private float phaseY = 1f;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
        invalidate();
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
        invalidate();
    }

    /**
     * The three gesture setters only store a flag that nothing reads, so they change nothing here;
     * in the library they turn pinch zoom, axis scaling and double-tap zoom on or off.
     */
    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoomEnabled = enabled;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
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

    public BarData getData() {
        return data;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseY = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private static String format(ValueFormatter formatter, float value) {
        return formatter != null ? formatter.getFormattedValue(value) : String.valueOf(value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSets().isEmpty()) {
            return;
        }
        BarDataSet set = data.getDataSets().get(0);
        List<BarEntry> entries = set.getValues();
        if (entries.isEmpty()) {
            return;
        }
        float max = Float.NEGATIVE_INFINITY;
        float min = axisLeft.isAxisMinCustom() ? axisLeft.mAxisMinimum : 0f;
        for (BarEntry entry : entries) {
            max = Math.max(max, entry.getY());
            if (!axisLeft.isAxisMinCustom()) min = Math.min(min, entry.getY());
        }
        if (max <= min) max = min + 1f;

        float textSize = dp(10);
        paint.setTextSize(textSize);
        paint.setTypeface(axisLeft.getTypeface());
        float left = getPaddingLeft() + (axisLeft.isEnabled() ? paint.measureText(format(axisLeft.getValueFormatter(), max)) + dp(6) : 0);
        float right = getWidth() - getPaddingRight() - dp(4);
        float top = getPaddingTop() + dp(4) + (drawValueAboveBar ? dp(data.getValueTextSize()) + dp(4) : 0);
        float bottom = getHeight() - getPaddingBottom() - (xAxis.isEnabled() ? textSize + dp(6) : 0);
        if (right <= left || bottom <= top) {
            return;
        }
        float range = max - min;

        if (axisLeft.isEnabled()) {
            paint.setColor(axisLeft.getTextColor());
            paint.setTextAlign(Paint.Align.RIGHT);
            // This always draws six evenly spaced labels from min to max, whereas the library's
            // axis picks rounded steps and takes its label count from setLabelCount.
            for (int i = 0; i <= LABEL_COUNT; i++) {
                float value = min + range * i / LABEL_COUNT;
                float y = bottom - (bottom - top) * i / LABEL_COUNT;
                if (axisLeft.isDrawGridLinesEnabled()) {
                    paint.setColor(Color.LTGRAY);
                    canvas.drawLine(left, y, right, y, paint);
                    paint.setColor(axisLeft.getTextColor());
                }
                canvas.drawText(format(axisLeft.getValueFormatter(), value), left - dp(4), y + textSize / 3, paint);
            }
        }

        float minX = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        for (BarEntry entry : entries) {
            minX = Math.min(minX, entry.getX());
            maxX = Math.max(maxX, entry.getX());
        }
        float slots = maxX - minX + 1f;
        float slotWidth = (right - left) / slots;
        float barWidth = slotWidth * 0.85f;
        Paint.FontMetrics metrics;
        for (BarEntry entry : entries) {
            float cx = left + (entry.getX() - minX + 0.5f) * slotWidth;
            float valueTop = bottom - (bottom - top) * (entry.getY() - min) / range * phaseY;
            if (drawBarShadow) {
                paint.setColor(Color.argb(40, 0, 0, 0));
                canvas.drawRect(cx - barWidth / 2, top, cx + barWidth / 2, bottom, paint);
            }
            paint.setColor(set.getColor());
            canvas.drawRect(cx - barWidth / 2, valueTop, cx + barWidth / 2, bottom, paint);

            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(data.getValueTextColor());
            paint.setTypeface(data.getValueTypeface());
            paint.setTextSize(dp(data.getValueTextSize()));
            metrics = paint.getFontMetrics();
            float valueY = drawValueAboveBar ? valueTop - dp(4) : valueTop - metrics.ascent + dp(2);
            canvas.drawText(format(set.getValueFormatter(), entry.getY()), cx, valueY, paint);

            if (xAxis.isEnabled()) {
                paint.setTextSize(textSize);
                paint.setTypeface(xAxis.getTypeface());
                paint.setColor(xAxis.getTextColor());
                canvas.drawText(format(xAxis.getValueFormatter(), entry.getX()), cx, bottom + textSize + dp(2), paint);
            }
        }
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(Color.GRAY);
            canvas.drawLine(left, bottom, right, bottom, paint);
        }
    }
}
