package com.draveLio.androidApp

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.draveLio.androidApp.config.PlayerConfig
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * M3U8 广告检测器
 *
 * 读取 m3u8 播放列表（主列表取第一条码流），按 #EXT-X-DISCONTINUITY 把分片分成若干段。
 * 时长最长的一段的分片命名规则（目录 + 去掉数字及含数字的十六进制串的文件名）视为正片，
 * 命名规则不同且不超过 MAX_AD_DURATION_MS 的段判为插播广告，
 * 在主线程回调 onAdDetected(开始毫秒, 结束毫秒, 广告秒数)。
 */
class M3U8AdDetector(
    context: Context,
    private val onAdDetected: (Long, Long, Int) -> Unit
) {
    companion object {
        private const val TAG = "M3U8AdDetector"
        private const val MAX_AD_DURATION_MS = 120_000L
        private const val MAX_PLAYLIST_DEPTH = 3
    }

    /**
     * block is the discontinuity index. Segments before the first DISCONTINUITY tag are block 0,
     * and each tag starts the next block.
     */
    private data class Segment(val uri: String, val startMs: Long, val durationMs: Long, val block: Int)

    private val userAgent = PlayerConfig().userAgent
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Checked on the main thread inside each posted callback, so results already queued before
     * release are dropped.
     */
    @Volatile private var released = false

    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }

    fun detectAds(url: String, referer: String?) {
        scope.launch {
            try {
                val segments = loadSegments(url, referer, 0)
                val ads = findAdBlocks(segments)
                Log.d(TAG, "分片 ${segments.size} 个，检测到广告 ${ads.size} 处: $url")
                ads.forEach { (startMs, endMs) ->
                    val durationSec = ((endMs - startMs + 500) / 1000).toInt()
                    mainHandler.post {
                        if (!released) onAdDetected(startMs, endMs, durationSec)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "广告检测失败: $url", e)
            }
        }
    }

    fun release() {
        released = true
        scope.cancel()
        mainHandler.removeCallbacksAndMessages(null)
    }

    private fun fetch(url: String, referer: String?): String {
        val builder = Request.Builder().url(url).header("User-Agent", userAgent)
        if (!referer.isNullOrEmpty()) builder.header("Referer", referer)
        client.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
            // A null body is treated as an empty playlist, yielding no segments rather than an
            // error.
            return response.body?.string() ?: ""
        }
    }

    private fun loadSegments(url: String, referer: String?, depth: Int): List<Segment> {
        val lines = fetch(url, referer).lines().map { it.trim() }.filter { it.isNotEmpty() }
        // 主播放列表：取第一条码流继续读取
        val variantIndex = lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") }
        if (variantIndex >= 0) {
            val variant = lines.drop(variantIndex + 1).firstOrNull { !it.startsWith("#") } ?: return emptyList()
            // Stops master lists that point to further master lists. After 3 nested hops it
            // returns no segments.
            if (depth >= MAX_PLAYLIST_DEPTH) return emptyList()
            return loadSegments(resolve(url, variant), referer, depth + 1)
        }

        val segments = mutableListOf<Segment>()
        var block = 0
        var positionMs = 0L
        var pendingDurationMs = 0L
        for (line in lines) {
            when {
                line.startsWith("#EXTINF:") -> {
                    val seconds = line.removePrefix("#EXTINF:").substringBefore(",").toDoubleOrNull() ?: 0.0
                    // The duration is held until the next URI line. A URI without a preceding
                    // EXTINF gets 0 ms and does not advance the position.
                    pendingDurationMs = (seconds * 1000).toLong()
                }
                // DISCONTINUITY-SEQUENCE shares the prefix but is a header, not a break, so it
                // must not bump the block.
                line.startsWith("#EXT-X-DISCONTINUITY") && !line.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE") -> block++
                line.startsWith("#") -> {}
                else -> {
                    segments.add(Segment(resolve(url, line), positionMs, pendingDurationMs, block))
                    positionMs += pendingDurationMs
                    pendingDurationMs = 0L
                }
            }
        }
        return segments
    }

    private fun findAdBlocks(segments: List<Segment>): List<Pair<Long, Long>> {
        val blocks = segments.groupBy { it.block }.values.filter { it.isNotEmpty() }
        // With fewer than two blocks there is no interruption to classify.
        if (blocks.size < 2) return emptyList()

        // 正片：累计时长最长的命名规则
        val mainPattern = segments.groupBy { pattern(it.uri) }
            .maxByOrNull { (_, list) -> list.sumOf { it.durationMs } }?.key ?: return emptyList()

        return blocks.mapNotNull { block ->
            val startMs = block.first().startMs
            val endMs = block.last().startMs + block.last().durationMs
            // A block is an ad only if none of its segments follow the main pattern and its span
            // is 1 ms to 120 s. Zero-length blocks are never reported.
            val isAd = block.none { pattern(it.uri) == mainPattern } &&
                    endMs - startMs in 1..MAX_AD_DURATION_MS
            if (isAd) startMs to endMs else null
        }
    }

    // 目录 + 去掉数字（及含数字的十六进制串，如哈希名）的文件名，例如 .../hls/seg12.ts -> .../hls/seg#.ts，.../3f9ae01c.ts -> .../#.ts
    private fun pattern(uri: String): String {
        val path = uri.substringBefore("?")
        val dir = path.substringBeforeLast("/")
        val name = path.substringAfterLast("/").replace(Regex("[0-9a-fA-F]*\\d[0-9a-fA-F]*"), "#")
        return "$dir/$name"
    }

    private fun resolve(base: String, ref: String): String {
        return try {
            URI(base).resolve(ref).toString()
        } catch (e: Exception) {
            // An unparseable base or reference falls back to the raw line.
            ref
        }
    }
}
