// Stand-in for com.github.mikephil.charting.formatter.ValueFormatter (MPAndroidChart 3.1.0, not served by any registry here).
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
