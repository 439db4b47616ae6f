/*
 * Converts bitmaps to and from Base64 text, returning null instead of throwing on null input or on
 * failure.
 */
package com.draveLio.androidApp.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream

object BitmapUtil {
    // Bitmap 转换成 Base64 字符串（PNG 格式）
    fun bitmapToString(bitmap: Bitmap?): String? = try {
        bitmap?.let {
            val byteStream = ByteArrayOutputStream()
            // PNG is lossless, so the encoder ignores the quality value 100.
            it.compress(Bitmap.CompressFormat.PNG, 100, byteStream)
            Base64.encodeToString(byteStream.toByteArray(), Base64.DEFAULT)
        }
    } catch (e: Exception) {
        null
    }

    // Base64 字符串转换回 Bitmap
    fun stringToBitmap(encodedString: String?): Bitmap? = try {
        encodedString?.let {
            val decodedBytes = Base64.decode(it, Base64.DEFAULT)
            // Bytes that are valid Base64 but not an image make decodeByteArray return null rather
            // than throw.
            BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        }
    } catch (e: Exception) {
        null
    }
}
