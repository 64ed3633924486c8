// Stand-in for com.masoudss.lib.WaveformSeekBar (WaveformSeekBar by massoudss, 2.x API with an Int
// progress of 0..100; not served by any registry here). Draws the sample as rounded bars, those left of
// the progress in the progress colour, and lets the user drag the progress (reported with fromUser=true).
// Reads app:wave_background_color, wave_progress_color, wave_width, wave_gap, wave_corner_radius.
package com.masoudss.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

public class WaveformSeekBar extends View {
    private int progress = 0;
    private int[] sample;
    private SeekBarOnProgressChanged onProgressChanged;
    private int waveBackgroundColor = Color.LTGRAY;
    private int waveProgressColor = Color.WHITE;
    private float waveWidth;
    private float waveGap;
    private float waveCornerRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public WaveformSeekBar(Context context) {
        this(context, null);
    }

    public WaveformSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveformSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        waveWidth = dp(5);
        waveGap = dp(2);
        waveCornerRadius = dp(2);
        // Attributes are matched by bare name on the tag itself, so wave_ values set through a
        // style or theme are ignored here; the library reads them as styled attributes.
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("wave_background_color".equals(name)) {
                    waveBackgroundColor = readColor(attrs, i, waveBackgroundColor);
                } else if ("wave_progress_color".equals(name)) {
                    waveProgressColor = readColor(attrs, i, waveProgressColor);
                } else if ("wave_width".equals(name)) {
                    waveWidth = readDimension(attrs, i, waveWidth);
                } else if ("wave_gap".equals(name)) {
                    waveGap = readDimension(attrs, i, waveGap);
                } else if ("wave_corner_radius".equals(name)) {
                    waveCornerRadius = readDimension(attrs, i, waveCornerRadius);
                }
            }
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private int readColor(AttributeSet attrs, int index, int fallback) {
        int res = attrs.getAttributeResourceValue(index, 0);
        if (res != 0) {
            return ContextCompat.getColor(getContext(), res);
        }
        try {
            return Color.parseColor(attrs.getAttributeValue(index));
        } catch (RuntimeException e) {
            return attrs.getAttributeIntValue(index, fallback);
        }
    }

    private float readDimension(AttributeSet attrs, int index, float fallback) {
        int res = attrs.getAttributeResourceValue(index, 0);
        if (res != 0) {
            return getResources().getDimension(res);
        }
        String value = attrs.getAttributeValue(index);
        if (value == null) {
            return fallback;
        }
        try {
            if (value.endsWith("dip")) return dp(Float.parseFloat(value.substring(0, value.length() - 3)));
            if (value.endsWith("dp")) return dp(Float.parseFloat(value.substring(0, value.length() - 2)));
            if (value.endsWith("px")) return Float.parseFloat(value.substring(0, value.length() - 2));
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        setProgressInternal(progress, false);
    }

    private void setProgressInternal(int value, boolean fromUser) {
        progress = Math.max(0, Math.min(100, value));
        invalidate();
        if (onProgressChanged != null) {
            onProgressChanged.onProgressChanged(this, progress, fromUser);
        }
    }

    public int[] getSample() {
        return sample;
    }

    public void setSample(int[] sample) {
        this.sample = sample;
        invalidate();
    }

    public SeekBarOnProgressChanged getOnProgressChanged() {
        return onProgressChanged;
    }

    public void setOnProgressChanged(SeekBarOnProgressChanged onProgressChanged) {
        this.onProgressChanged = onProgressChanged;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sample == null || sample.length == 0) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float available = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        int bars = (int) ((available + waveGap) / (waveWidth + waveGap));
        if (bars <= 0 || height <= 0) {
            return;
        }
        int max = 1;
        for (int value : sample) {
            max = Math.max(max, value);
        }
        float progressX = left + available * progress / 100f;
        for (int i = 0; i < bars; i++) {
            int value = sample[(int) ((long) i * sample.length / bars)];
            float barHeight = Math.max(waveWidth, height * value / max);
            float x = left + i * (waveWidth + waveGap);
            rect.set(x, top + (height - barHeight) / 2, x + waveWidth, top + (height + barHeight) / 2);
            paint.setColor(x < progressX ? waveProgressColor : waveBackgroundColor);
            canvas.drawRoundRect(rect, waveCornerRadius, waveCornerRadius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float available = getWidth() - getPaddingLeft() - getPaddingRight();
        if (available <= 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(event.getActionMasked() != MotionEvent.ACTION_UP);
                setProgressInternal((int) ((event.getX() - getPaddingLeft()) / available * 100), true);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
