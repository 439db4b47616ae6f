/*
 * Collects media stream URLs from strings passed to processUrl into an insertion-ordered set that
 * lasts until clearMediaUrls. A string is considered if it contains .m3u8 or .mp4, or both "vod"
 * and "video", ignoring case. Such a string is URL-decoded, and extractMediaUrls then finds each
 * extension occurrence and walks backward to the nearest http(s):// prefix through
 * extractUrlBackward. Candidates are kept only if they pass isValidMediaUrl. processUrl returns
 * true only when at least one URL not already in the set is added.
 */
package com.draveLio.androidApp.util

import android.util.Log
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.regex.Pattern

/**
 * 通用媒体URL检测器
 * 从文本中检测以 .m3u8 或 .mp4 结尾的 URL
 */
class MediaUrlDetector {
    companion object {
        private const val TAG = "MediaUrlDetector"

        // 正则表达式：匹配包含 .m3u8 或 .mp4 的 http/https URL
        private val HTTP_MEDIA_URL_PATTERN: Pattern = Pattern.compile(
            "(https?://[^\\s\"'<>()]+\\.(m3u8|mp4)[^\\s\"'<>()]*)",
            Pattern.CASE_INSENSITIVE
        )
    }

    // 去重集合，避免重复添加相同的 URL
    private val mediaUrls = LinkedHashSet<String>()

    /**
     * 处理输入的文本，检测并提取媒体URL
     * @return 是否找到了新的媒体URL
     */
    fun processUrl(url: String?): Boolean {
        if (url == null) {
            return false
        }

        if (!url.contains(".m3u8", ignoreCase = true)
            && !url.contains(".mp4", ignoreCase = true)
            && !spicialFormat(url)
        ) {
            return false
        }

        Log.d(TAG, "Url with video format detected: $url")
        var foundNew = false

        try {
            // Decoding exposes URLs embedded as escaped query parameters. A malformed % escape
            // throws, and the catch below turns that into false.
            val decodedUrl = URLDecoder.decode(url, StandardCharsets.UTF_8.name())
            val urls = extractMediaUrls(decodedUrl)

            for (mediaUrl in urls) {
                // add returns false for a URL already in the set, so repeats never set foundNew.
                if (mediaUrls.add(mediaUrl)) {
                    foundNew = true
                    Log.d(TAG, "New media URL detected: $mediaUrl")
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Error processing URL: $url", e)
            return false
        }

        return foundNew
    }

    private fun cleanupMediaUrl(url: String): String {
        val mp4Index = url.indexOf(".mp4", ignoreCase = true)
        val m3u8Index = url.indexOf(".m3u8", ignoreCase = true)

        return when {
            mp4Index > 0 -> url.substring(0, mp4Index + 4) // 保留 .mp4
            m3u8Index > 0 -> url.substring(0, m3u8Index + 5) // 保留 .m3u8
            else -> url
        }
    }

    /**
     * 从文本中提取所有可能的媒体URL
     */
    private fun extractMediaUrls(text: String): List<String> {
        val foundUrls = mutableListOf<String>()

        //Handle some special scenario where .m3u8 or .mp4 not appears in url
        if (spicialFormat(text)) {
            // Only the first http(s) URL in the text is taken, running up to the next whitespace,
            // quote, angle bracket or parenthesis.
            val matcher = Pattern.compile("https?://[^\\s\"'<>()]+", Pattern.CASE_INSENSITIVE)
                .matcher(text)
            if (matcher.find()) {
                val specialUrl = matcher.group()
                Log.d(TAG, "Add special format video: $specialUrl")
                foundUrls.add(specialUrl)
            }
        }

        // 查找所有 .m3u8 和 .mp4 的位置
        val m3u8Positions = findAllPositions(text, ".m3u8")
        val mp4Positions = findAllPositions(text, ".mp4")

        // 对每个位置，向前查找完整的 URL
        m3u8Positions.forEach { pos ->
            val url = extractUrlBackward(text, pos + 5) // .m3u8 长度为 5
            url?.let { foundUrls.add(it) }
        }

        mp4Positions.forEach { pos ->
            val url = extractUrlBackward(text, pos + 4) // .mp4 长度为 4
            url?.let { foundUrls.add(it) }
        }

        // distinct keeps first occurrences, in this order: the special URL, then m3u8 matches,
        // then mp4 matches.
        return foundUrls.distinct()
    }

    private fun spicialFormat(text: String) : Boolean
    {
        return text.contains("vod", ignoreCase = true)
                && text.contains("video", ignoreCase = true)
    }
    /**
     * 查找字符串中所有出现某个子串的位置
     */
    private fun findAllPositions(text: String, target: String): List<Int> {
        val positions = mutableListOf<Int>()
        var index = text.indexOf(target, ignoreCase = true)
        while (index != -1) {
            positions.add(index)
            // Resuming at index + 1 rather than after the whole match also finds overlapping
            // occurrences.
            index = text.indexOf(target, index + 1, ignoreCase = true)
        }
        return positions
    }

    /**
     * 从指定位置向前查找完整的 URL
     */
    private fun extractUrlBackward(text: String, endPos: Int): String? {
        var startPos = -1

        // 向前查找 "http://" 或 "https://"
        for (i in endPos - 1 downTo 0) {
            // 检查向前的 7 位 (http://)
            if (i + 7 < text.length && text.substring(i, i + 7).equals("http://", ignoreCase = true)) {
                startPos = i
                break
            }
            // 检查向前的 8 位 (https://)
            if (i + 8 < text.length && text.substring(i, i + 8).equals("https://", ignoreCase = true)) {
                startPos = i
                break
            }
        }

        // A null result means no scheme precedes the extension, or the slice contains whitespace
        // and so fails isValidMediaUrl.
        if (startPos == -1) {
            return null
        }

        // 提取从 startPos 到 endPos 的子串
        val url = text.substring(startPos, endPos)

        // 验证 URL 是否有效
        return if (isValidMediaUrl(url)) url else null
    }

    /**
     * 验证是否是有效的媒体URL
     */
    private fun isValidMediaUrl(url: String): Boolean {
        // 简单验证：确保包含协议且以 .m3u8 或 .mp4 结尾
        return url.matches(Regex("https?://[^\\s]+\\.(m3u8|mp4)", RegexOption.IGNORE_CASE))
    }

    /**
     * 获取所有检测到的媒体URL
     */
    fun getMediaUrls(): List<String> = mediaUrls.toList()

    /**
     * 获取检测到的媒体URL数量
     */
    fun getMediaUrlCount(): Int = mediaUrls.size

    /**
     * 清空检测到的媒体URL
     */
    fun clearMediaUrls() = mediaUrls.clear()
}
