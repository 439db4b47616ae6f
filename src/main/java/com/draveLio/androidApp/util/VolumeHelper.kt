/*
 * Reads and sets the STREAM_MUSIC volume in the device's own steps, which range from 0 to
 * getMaxVolume().
 */
package com.draveLio.androidApp.util

import android.content.Context
import android.media.AudioManager

/**
 * 媒体音量控制（播放器手势调节音量）
 */
class VolumeHelper(context: Context) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun getCurrentVolume(): Int = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

    fun getMaxVolume(): Int = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

    fun setVolume(volume: Int) {
        // Out-of-range values are clamped: for example, 20 with a maximum of 15 sets 15. Flags 0
        // means no system volume UI is shown.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume.coerceIn(0, getMaxVolume()), 0)
    }
}
