// Stand-in for com.github.mikephil.charting.data.BarData (MPAndroidChart 3.1.0, not served by any registry here).
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Typeface;

import java.util.Arrays;
import java.util.List;

public class BarData {
    private final List<BarDataSet> dataSets;
    /**
     * Unlike MPAndroidChart, which hands these value settings to every data set, the stub keeps
     * them only here.
     */
    private Typeface valueTypeface;
    private float valueTextSize = 9f;
    private int valueTextColor = Color.BLACK;

    public BarData(BarDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    public List<BarDataSet> getDataSets() {
        return dataSets;
    }

    public void setValueTypeface(Typeface tf) {
        valueTypeface = tf;
    }

    public Typeface getValueTypeface() {
        return valueTypeface;
    }

    /** In dp, as in MPAndroidChart. */
    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }
}
