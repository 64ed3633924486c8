// Stand-in for com.masoudss.lib.SeekBarOnProgressChanged (WaveformSeekBar by massoudss, not served by any registry here).
package com.masoudss.lib;

public interface SeekBarOnProgressChanged {
    void onProgressChanged(WaveformSeekBar waveformSeekBar, int progress, boolean fromUser);
}
