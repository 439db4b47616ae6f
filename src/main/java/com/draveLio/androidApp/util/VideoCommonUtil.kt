/*
 * Stateless video helpers: a dashless random ID, H:M:S text, total duration of an M3U8 playlist,
 * readable byte sizes and file extensions. Only figureM3U8Duration does network work. It fetches
 * the playlist through HttpRequestUtil and may recurse into a variant playlist.
 */
package com.draveLio.androidApp.util

import android.util.Log
import java.io.IOException
import java.net.URL
import java.text.DecimalFormat
import java.util.UUID

object VideoCommonUtil {

    fun genUUID(): String {
        val uuid = UUID.randomUUID().toString()
        // Removing the four hyphens from the 36-character UUID string leaves 32 hex characters.
        return uuid.replace("-", "")
    }

    /**
     * 3725 gives min=62 and sec=5, then hour=1 and min=2, so the result is "01:02:05". Each part
     * is zero-padded to at least two digits, and hours are not capped.
     */
    fun formatTime(second: Int): String {
        var sec = second
        var min = 0
        var hour = 0
        if (sec >= 60) {
            min = sec / 60
            sec %= 60
            if (min >= 60) {
                hour = min / 60
                min %= 60
            }
        }
        val secondText = if (sec < 10) "0$sec" else "$sec"
        val minuteText = (if (min < 10) "0$min" else "$min") + ":" + secondText
        return (if (hour < 10) "0$hour" else "$hour") + ":" + minuteText
    }

    @Throws(IOException::class)
    fun figureM3U8Duration(url: String): Double {
        val responseString = HttpRequestUtil.getResponseString(HttpRequestUtil.sendGetRequest(url))
        val lines = responseString.split("\n")
        // Trailing empty lines are dropped, so a final newline adds no blank entries. An all-empty
        // response gives -1, and take(0) yields no lines.
        val indexOfLastString = lines.indexOfLast { it.isNotEmpty() }
        val linesWithoutTail = lines.take(indexOfLastString + 1)
        var isVariantStream = false
        var sum = 0.0
        for (l in linesWithoutTail) {
            // The trim removes spaces and all control characters, including the '\r' of CRLF
            // playlists.
            val line = l.trim { it <= ' ' }
            if (isVariantStream) {
                if (line.startsWith("#")) {
                    Log.d("M3U8Util", "\u683c\u5f0f\u9519\u8bef1")
                    return 0.0
                }
                // The line after #EXT-X-STREAM-INF is taken as a URI, resolved against the
                // playlist URL, and its duration is returned. Only the first variant listed is
                // followed.
                val m3u8URL = URL(URL(url), line)
                val m3u8URLString = m3u8URL.toString()
                return figureM3U8Duration(m3u8URLString)
            } else if (line.startsWith("#")) {
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    isVariantStream = true
                } else if (line.startsWith("#EXTINF:")) {
                    var commaIndex = line.indexOf(",")
                    // Index 8 is just past "#EXTINF:". With no comma (-1) or none after that
                    // prefix, the whole rest of the line is parsed. "#EXTINF:10.0,title" gives
                    // 10.0.
                    if (commaIndex <= 8) {
                        commaIndex = line.length
                    }
                    try {
                        val duration = line.substring(8, commaIndex).trim { it <= ' ' }
                        sum += duration.toDouble()
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                        Log.d("M3U8Util", "\u683c\u5f0f\u9519\u8bef3")
                        // Any unparseable segment duration makes the whole result 0.0 rather than
                        // a partial sum.
                        return 0.0
                    }

                }
            }
        }
        return sum
    }

    fun getFormatFileSize(size: Long): String {
        if (size == 0L) {
            return "0B"
        }

        // "#.00" always prints two decimals. 1536 gives "1.50KB" and 500 gives "500.00B".
        val decimalFormat = DecimalFormat("#.00") //保留两位小数点

        if (size < 1024) {
            return decimalFormat.format(size.toDouble()) + "B"
        } else if (size < 1048576) {   //1024*1024
            return decimalFormat.format(size / 1024.0) + "KB"
        } else if (size < 1073741824) {  //1024*1024*1024
            return decimalFormat.format(size / 1048576.0) + "MB"
        } else {
            return decimalFormat.format(size / 1073741824.0) + "GB"
        }
    }

    fun getExtension(fileName: String): String {
        // lastIndexOf below 1 covers both no dot (-1) and a leading-dot name like ".nomedia" (0),
        // and both return "". "a.tar.gz" gives "gz", and "file." gives "".
        return if (fileName.lastIndexOf(".") < 1) {
            ""
        } else
            fileName.substring(fileName.lastIndexOf(".") + 1)
    }
}
