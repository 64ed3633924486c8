package ir.welveto.app.helpers

import android.media.MediaRecorder

/**
 * Collects the recorder's peak amplitude each time sample() is called (raw levels, see
 * rawDecibelToSoundWaveFloatPercent).
 */
class AudioLevelRecorder(private val recorder: MediaRecorder) {
    val levels = ArrayList<Float>()

    fun sample() {
        levels.add(recorder.maxAmplitude.toFloat())
    }
}
