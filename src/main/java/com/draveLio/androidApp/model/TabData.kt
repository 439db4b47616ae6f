/*
 * Holds a tab's id, title, URL, incognito flag and screenshot, kept as a transient Bitmap plus a
 * string that Gson serializes as "screenshot". The getter decodes the string when the Bitmap is
 * null; the setter and toJson re-encode it, so toJson should run before serializing.
 */
package com.draveLio.androidApp.model

import android.graphics.Bitmap

import com.google.gson.annotations.SerializedName
import com.draveLio.androidApp.util.BitmapUtil

data class TabData(
    val id: Long,
    val title: String,
    val url: String,
    @Transient private var _screenshot: Bitmap?,
    val isIncognito: Boolean, // 标记是否为无痕标签页
    @SerializedName("screenshot") private var _screenshotString: String? = null
) {

    var screenshot: Bitmap?
        get() {
            return try {
                // A recycled bitmap yields null here without falling back to the string.
                if (_screenshot != null && _screenshot?.isRecycled == true) {
                   _screenshot = null
                    return _screenshot
                }

                if (_screenshot == null) {
                    _screenshot = BitmapUtil.stringToBitmap(_screenshotString)
                }
                _screenshot
            } catch (_: Exception) {
                null
            }
        }
        set(value) {
            _screenshot = value
            _screenshotString = BitmapUtil.bitmapToString(value)
        }

    fun toJson(): TabData {
        _screenshotString = BitmapUtil.bitmapToString(_screenshot)
        return this
    }

    companion object {
        fun create(id: Long, title: String, url: String, screenshot: Bitmap?, isIncognito: Boolean): TabData {
            return TabData(id, title, url, screenshot, isIncognito).apply {
                // Going through the setter also fills the serialized string.
                this.screenshot = screenshot
            }
        }
    }
}
