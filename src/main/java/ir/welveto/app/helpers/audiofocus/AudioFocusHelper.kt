/*
 * Requests audio focus from the system AudioManager, choosing the request API by the running SDK
 * level and handing that same AudioManager to the given AudioFocusListener so it can later abandon
 * focus itself. On API 26 and up it asks for transient focus that may duck, with media usage,
 * music content type and delayed gain accepted. Below API 26 it asks for permanent focus on the
 * music stream.
 */
package ir.welveto.app.helpers.audiofocus

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import androidx.annotation.RequiresApi

object AudioFocusHelper {

    @RequiresApi(Build.VERSION_CODES.O)
    private fun requestFocusApi26(
        focusChangeListener: AudioFocusListener?,
        context: Context
    ) = context.getSystemService(Context.AUDIO_SERVICE).let { mgr ->
        val audioManager = mgr as AudioManager
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        // Stays null when no listener is passed, so on API 26 and up no request is made and the
        // call returns null.
        var request: AudioFocusRequest? = null
        focusChangeListener?.also {
            it.setAudioManager(audioManager)
            request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(audioAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(it)
                .build()
        }

        request?.let {
            audioManager.requestAudioFocus(it)
        }
    }

    @Suppress("DEPRECATION")
    private fun requestFocusLegacy(
        focusChangeListener: AudioFocusListener?,
        context: Context
    ) = context.getSystemService(Context.AUDIO_SERVICE).let { mgr ->
        val audioManager = (mgr as AudioManager)
        focusChangeListener?.setAudioManager(audioManager)
        audioManager.requestAudioFocus(
            focusChangeListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )
    }

    /**
     * Returns the AudioManager's request result, or null only on the API 26+ path when no listener
     * is given.
     */
    fun requestAudioFocus(
        focusChangeListener: AudioFocusListener?,
        context: Context
    ): Int? =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            requestFocusLegacy(focusChangeListener, context)
        } else {
            requestFocusApi26(focusChangeListener, context)
        }
}
