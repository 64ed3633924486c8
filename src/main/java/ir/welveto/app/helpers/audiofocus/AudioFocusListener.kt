/*
 * Reacts to audio focus changes by pausing, stopping or resuming the wrapped MediaPlayer, and
 * releases focus when focus is lost for good or when it gets a completion callback.
 * AudioFocusHelper sets the AudioManager before making a request, and until then abandonFocus does
 * nothing.
 */
package ir.welveto.app.helpers.audiofocus

import android.media.AudioManager
import android.media.MediaPlayer

class AudioFocusListener(
    private var audioManager: AudioManager? = null,
    private val player: MediaPlayer? = null,
    private var onCompleted: (() -> Unit)? = null
) :
    AudioManager.OnAudioFocusChangeListener,
    MediaPlayer.OnCompletionListener {
    /**
     * Set only when a transient loss paused a playing player. A duck pause leaves it false, so the
     * next gain does not restart playback.
     */
    private var resumeOnFocus = false

    fun abandonFocus() {
        audioManager?.abandonAudioFocus(this)
    }

    fun setAudioManager(audioManager: AudioManager?) {
        this.audioManager = audioManager
    }

    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (resumeOnFocus) player?.apply {
                    if (isPlaying.not()) start()
                }
                resumeOnFocus = false
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                abandonFocus()
                resumeOnFocus = false
                player?.stop()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> player?.apply {
                if (isPlaying) {
                    resumeOnFocus = true
                    pause()
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> player?.pause()
        }
    }


    override fun onCompletion(mp: MediaPlayer?) {
        abandonFocus()
        onCompleted?.invoke()
    }

}
