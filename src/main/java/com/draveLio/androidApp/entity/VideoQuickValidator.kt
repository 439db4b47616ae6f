/*
 * Quickly checks whether candidate video URLs are likely playable without downloading them.
 * validatePlayableUrls runs one IO coroutine per URL behind a semaphore. Each coroutine calls
 * probe, which sends a ranged GET through the shared client and judges the status, the URL suffix,
 * and either Content-Type or the first bytes returned by readSmallText. Results are awaited in
 * input order until maxNeeded playable URLs are found, and then unfinished probes are cancelled.
 */
package com.draveLio.androidApp.entity

import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/**
 * 轻量级校验：
 * - m3u8：HTTP 200~206，读取头部包含 "#EXTM3U" 即可。
 * - mp4  ：HTTP 200~206，Content-Type 以 video/ 开头或含 octet-stream 均可。
 * 并发 + 3s 超时，使用 Range 只取少量字节，不读完整文件。
 */
object VideoQuickValidator {
    /**
     * The Range header asks for bytes 0-8191, which is exactly this many bytes.
     */
    private const val MAX_READ_BYTES = 8192

    // ua信息
    private const val DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 Mobile Safari/537.36"

    /**
     * reason is a short code such as OK, OKByCT, BadCode:404 or IO:SocketTimeoutException.
     */
    data class Result(val url: String, val playable: Boolean, val reason: String)

    /**
     * Built on first use and shared by every probe; connect, read and write are each limited to 3
     * seconds.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1)) // 优先 h2
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    /**
    * 检查当前播放链接是否符合特殊格式（同时包含 vod 与 video），符合则直接判定为可播放
    * <p>
    *     形如：https://video.example/upic/xxx.mp4/vod/video.m3u8
    * </p>
     *
     * @param text 用户想要判定是否属于特殊链接格式的url
    * */
    private fun isSpecialFormat(text: String): Boolean {
        // Both substrings match case-insensitively anywhere in the URL, host included; in the
        // example above, video comes from the host and vod from the path.
        return text.contains("vod", true) && text.contains("video", true)
    }

    /**
     * 并发验证多个 URL，最多 parallel 个并发。返回可播放列表（保持原顺序）。
     *
     * 核心技巧：
     * 1) 用 Deferred 来并发执行；
     * 2) 用一个储存结构标记每个可播放结果在 urls 中的 index；
     * 3) 当累计 OK 个数达到 maxNeeded 时，cancel 其余任务。
     */
    suspend fun validatePlayableUrls(
        urls: List<String>,
        referer: String? = null,
        parallel: Int = 4,
        maxNeeded: Int = Int.MAX_VALUE
    ): List<String> = coroutineScope {
        if (urls.isEmpty()) return@coroutineScope emptyList()
        // Caps in-flight probes at parallel; a coroutines Semaphore needs at least one permit.
        val sem = Semaphore(parallel)

        // 保存 <原索引, url> 的“可播放”收集结果
        val okIndexed = ArrayList<Pair<Int, String>>()

        // 启动所有任务；非阻塞
        val deferreds = urls.map { u ->
            async(Dispatchers.IO) {
                sem.withPermit {
                    // Sees only results the collecting loop has already added, so probes still
                    // queued behind the semaphore are skipped once enough were found.
                    if (okIndexed.size >= maxNeeded) {
                        return@withPermit Result(u, false, "SkippedEnough")
                    }
                    probe(u, referer)
                }
            }
        }

        // 逐个 await 并收集
        for (d in deferreds) {
            // Awaiting in list order lets a failed or cancelled task be skipped and favours
            // earlier URLs: with maxNeeded 2 and results fail, ok, ok, ok, the loop stops after
            // the third URL.
            val r = runCatching { d.await() }.getOrNull() ?: continue
            if (r.playable) {
                // indexOf returns the first match, so duplicate URLs share one index.
                val idx = urls.indexOf(r.url) // 找原索引
                okIndexed += idx to r.url
                if (okIndexed.size >= maxNeeded) {
                    break
                }
            }
        }

        // 若已收满 maxNeeded，取消剩余协程，避免继续占用
        if (okIndexed.size >= maxNeeded) {
            deferreds.filter { !it.isCompleted }.forEach { it.cancel() }
        }

        // 按原始顺序返回
        okIndexed.sortedBy { it.first }.map { it.second }
    }

    /** 单个 URL 轻量探测 */
private fun probe(url: String, referer: String?): Result {
    if (isSpecialFormat(url)) {
        Log.d("videocheck", "检测到特殊格式视频: $url")
        return Result(url, true, "OK:SpecialFormat")
    }
    Log.d("videocheck", "进入probe检查的url为 $url")
    return try {
        val reqBuilder = Request.Builder()
            .url(url)
            .header("User-Agent", DEFAULT_USER_AGENT)
            .header("Accept", "*/*")
            .header("Accept-Language", "zh-CN,zh;q=0.9")
            .header("Range", "bytes=0-${MAX_READ_BYTES - 1}") // 仅取前 8KB，避免下载整文件
        if (referer != null) reqBuilder.header("Referer", referer)
        Log.d("videocheck", "准备发起请求")
        val req = reqBuilder.build()


        client.newCall(req).execute().use { resp ->
            Log.d("videocheck", "获得响应，状态码：${resp.code}")
            // 206 answers the Range request; 200 covers servers that ignore Range.
            if (resp.code !in 200..206) return Result(url, false, "BadCode:${resp.code}")

            val ct = (resp.header("Content-Type") ?: "").lowercase()
            Log.d("videocheck", "当前url $url ; 当前获取的ctype $ct")
            // Drops the fragment and then the query, so a.m3u8?t=1#x is tested as a.m3u8.
            val path = url.substringBefore('#').substringBefore('?')
            when {
                path.endsWith(".m3u8", true) -> {
                    val head = readSmallText(resp)
                    if (head.isEmpty()) return Result(url, false, "EmptyBody")
                    // A body without the #EXTM3U tag is still accepted when Content-Type contains
                    // mpegurl.
                    if (!head.contains("#extm3u", true)) {
                        if (!(ct.contains("mpegurl") || ct.contains("application/vnd.apple.mpegurl"))) {
                            return Result(url, false, "NoEXTM3U")
                        }
                        return Result(url, true, "OKByCT")
                    }
                    Result(url, true, "OK")
                }
                // MP4 is judged by Content-Type alone, and its body is not read.
                path.endsWith(".mp4", true) -> {
                    // 某些源会返回 video/mp4、video/mp4; codecs=..., 也可能 application/octet-stream
                    if (ct.startsWith("video/") || ct.contains("octet-stream")) {
                        Result(url, true, "OK")
                    } else {
                        Result(url, false, "BadCT:$ct")
                    }
                }
                else -> Result(url, false, "SuffixNotMatch")
            }
        }
    } catch (e: IOException) {
        Result(url, false, "IO:${e.javaClass.simpleName}")
    } catch (e: Exception) {
        // Covers non-IO failures such as the IllegalArgumentException that Request.Builder.url
        // throws for a malformed URL.
        Result(url, false, "Err:${e.javaClass.simpleName}")
    }
}

    /** 读取少量文本（用于 m3u8 头部探测） */
private fun readSmallText(resp: Response): String {
    return try {
        val src = resp.body?.source() ?: return ""
        // 读取最多 MAX_READ_BYTES
        src.request(MAX_READ_BYTES.toLong())
        // Reads from a copy, so the response's own buffer is left intact.
        val buf = src.buffer.clone()
        val data = buf.readByteArray(minOf(buf.size, MAX_READ_BYTES.toLong()))
            .toString(Charsets.UTF_8)
        data
    } catch (_: Exception) {
        ""
    }
}

}
