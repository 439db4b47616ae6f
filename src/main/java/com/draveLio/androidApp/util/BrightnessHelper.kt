/*
 * Reads and sets the brightness of one activity's window on a 0 to 1 scale, falling back to the
 * system setting when the window has no override.
 */
package com.draveLio.androidApp.util

import android.app.Activity
import android.provider.Settings

class BrightnessHelper(private val activity: Activity) {
    fun getCurrentBrightness(): Float {
        val current = activity.window.attributes.screenBrightness
        // A negative value means the window follows the system, so the 0–255 system setting is
        // scaled instead; for example, 128 gives about 0.50.
        return if (current < 0) getSystemBrightness() else current
    }

    fun setBrightness(brightness: Float) {
        activity.window.attributes = activity.window.attributes.apply {
            // The value is clamped, so 1.5 becomes 1.0, and reassigning attributes makes the
            // window apply the change.
            screenBrightness = brightness.coerceIn(0f, 1f)
        }
    }

    private fun getSystemBrightness(): Float {
        return try {
            Settings.System.getInt(
                activity.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS
            ) / 255f
        } catch (e: Exception) {
            0.5f  // 默认亮度值
        }
    }
}
