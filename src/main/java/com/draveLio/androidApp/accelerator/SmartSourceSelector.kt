/*
 * Chooses between a Cloudflare Worker proxy URL and the original video URL by timing a small
 * ranged GET against each. selectBestSource is the entry point. It builds the candidates, times
 * all of them at once, keeps the proxy only when it answered under the configured latency limit,
 * records both latencies in lastSpeedTestResult and returns the chosen URL. rankSourcesBySpeed
 * writes each latency into its VideoSource object and selectBest then reads it, so selection
 * depends on ranking having run first. A failed or non-2xx probe counts as Long.MAX_VALUE
 * milliseconds, which can never pass the proxy check.
 */
package com.draveLio.androidApp.accelerator

import android.os.Build
import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 智能源选择器
 * 
 * 功能：
 * 1. 并发 GET Range 测速（快速探测）
 * 2. 在 Cloudflare 源与原始源之间自动选择
 * 3. Cloudflare 源不可用或延迟超过阈值时降级到原始源
 */
class SmartSourceSelector(private val config: CloudflareConfig = CloudflareConfig()) {
    
    companion object {
        private const val TAG = "SmartSourceSelector"
    }
    
    /**
     * 使用 OkHttp 进行测速（可以处理重定向和各种状态码）
     */
    private suspend fun measureLatencyWithOkHttp(url: String, referer: String?): Long = withContext(Dispatchers.IO) {
        // Timing runs from before the request is built until execute returns, which happens once
        // response headers arrive. On success the body is never read, and use closes the response.
        val startTime = System.currentTimeMillis()
        return@withContext try {
            Log.d(TAG, "🔍 测速: $url")
            
            val requestBuilder = Request.Builder()
                .url(url)
                .get()  // 使用 GET 方法
                .addHeader("Range", "bytes=0-1023")  // 只请求前 1KB
            
            // 添加 User-Agent
            requestBuilder.addHeader("User-Agent", "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL}; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/116.0.0.0 Mobile Safari/537.36")
            requestBuilder.addHeader("Accept", "*/*")
            
            // 添加 Referer
            if (referer != null) {
                requestBuilder.addHeader("Referer", referer)
                Log.d(TAG, "  🔗 请求头包含 Referer: $referer")
            }
            
            val request = requestBuilder.build()
            
            // execute blocks this IO thread. The speedTestTimeout limits on the client bound the
            // wait, and a timeout comes back as an exception handled in the catch below.
            httpClient.newCall(request).execute().use { response ->
                val latency = System.currentTimeMillis() - startTime
                
                // 测速成功的定义: 状态码 2xx 或 206 (Partial Content)
                // 其他状态码（如 403）视为该源不可用
                
                if (response.isSuccessful || response.code == 206) {
                    Log.d(TAG, "  ✅ 响应成功 (${latency}ms) - Code: ${response.code}")
                    latency
                } else {
                    Log.w(TAG, "  ⚠️ 响应码异常: ${response.code} - ${response.message}")
                    // 读取部分错误信息帮助调试
                    val bodyStr = response.body?.string()?.take(200) 
                    if (bodyStr != null) Log.w(TAG, "  响应内容: $bodyStr")
                    
                    Long.MAX_VALUE
                }
            }
        } catch (e: Exception) {
            val latency = System.currentTimeMillis() - startTime
            Log.e(TAG, "  ❌ 测速失败 (${latency}ms): ${e.message}")
            Log.e(TAG, "  错误详情: ${e.javaClass.simpleName}")
            e.printStackTrace()
            // Every exception, whether a timeout, DNS or TLS error, ends in the same
            // Long.MAX_VALUE as a bad status code, so callers cannot tell these cases apart.
            Long.MAX_VALUE
        }
    }
    
    /**
     * 用于测速请求的独立 OkHttp Client
     */
    private val httpClient by lazy {
        // The client is built on the first probe and reused by all later ones. The single
        // speedTestTimeout value, in milliseconds, applies separately to connect, read and write.
        OkHttpClient.Builder()
            .connectTimeout(config.speedTestTimeout.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(config.speedTestTimeout.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(config.speedTestTimeout.toLong(), TimeUnit.MILLISECONDS)
            // 明确允许重定向
            .followRedirects(true) 
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .build()
    }
    
    /**
     * 保存最近一次的测速结果（用于更新统计）
     */
    private var lastSpeedTestResult: SpeedTestResult? = null
    
    /**
     * 获取最近一次的测速结果
     */
    fun getLastSpeedTestResult(): SpeedTestResult? = lastSpeedTestResult
    
    /**
     * 选择最佳播放源
     * 
     * @param originalUrl 原始视频 URL
     * @param referer 测速请求和 Worker 使用的 Referer
     * @return 最佳源的 URL
     */
    suspend fun selectBestSource(
        originalUrl: String,
        referer: String? = null
    ): String = withContext(Dispatchers.IO) {
        Log.d(TAG, "========== 开始智能源选择 ==========")
        Log.d(TAG, "原始 URL: $originalUrl")
        Log.d(TAG, "Referer: ${referer ?: "未设置"}")
        
        // 如果 Worker 为空或禁用，直接返回原始源（不执行测速）
        if (!config.enabled || config.workerUrl.isBlank()) {
            // Nothing is measured on this path, so lastSpeedTestResult keeps whatever an earlier
            // call stored.
            Log.d(TAG, "配置为空，不进行比对，立即返回")
            return@withContext originalUrl
        }
        
        // 1. 构建候选源列表
        val sources = buildSources(originalUrl, referer)
        // Past the early return, both conditions checked in buildSources hold, so the list always
        // has two entries: the proxy first and the original second.
        Log.d(TAG, "候选源数量: ${sources.size}")
        
        // 2. 并发测速
        val rankedSources = rankSourcesBySpeed(sources, referer)
        
        // 3. 选择最佳源
        val bestSource = selectBest(rankedSources, originalUrl)
        
        // 保存测速结果
        val cloudflareResult = rankedSources.find { it.type == VideoSource.SourceType.CLOUDFLARE_PROXY }
        val originalResult = rankedSources.find { it.type == VideoSource.SourceType.ORIGINAL }
        // A candidate missing from the list is recorded as Long.MAX_VALUE. chosen holds the enum
        // name of the picked type.
        lastSpeedTestResult = SpeedTestResult(
            cfLatency = cloudflareResult?.latency ?: Long.MAX_VALUE,
            orLatency = originalResult?.latency ?: Long.MAX_VALUE,
            chosen = bestSource.type.name
        )
        
        Log.d(TAG, "最终选择: ${bestSource.type} (延迟: ${bestSource.latency}ms)")
        Log.d(TAG, "========== 源选择完成 ==========")
        
        // 返回给播放器的 Worker URL 去掉 referer 参数
        val finalUrl = if (bestSource.type == VideoSource.SourceType.CLOUDFLARE_PROXY) {
            // Strips the proxy URL's own referer query parameter; the original URL's parameters
            // are encoded inside url= and are left intact. If it was the first parameter after
            // "?", its "?" is removed too.
            val cleanedUrl = Regex("[&?]referer=[^&]*").replace(bestSource.url, "")
            // The referer value was URL-encoded and so holds no raw '&', which lets [^&]* remove
            // exactly that value and stop at the next proxy parameter.
            Log.d(TAG, "🧹 返回给播放器的 URL（去掉referer）: $cleanedUrl")
            cleanedUrl
        } else {
            bestSource.url
        }
        
        Log.d(TAG, "========== 源选择完成 ==========")
        return@withContext finalUrl
    }
    
    /**
     * 构建候选源列表
     */
    private fun buildSources(originalUrl: String, referer: String?): List<VideoSource> {
        val sources = mutableListOf<VideoSource>()
        
        // Cloudflare 加速源（放在首位）
        if (config.enabled && config.workerUrl.isNotBlank()) {
            val proxyUrl = buildCloudflareProxyUrl(originalUrl, referer)
            sources.add(
                VideoSource(
                    url = proxyUrl,
                    type = VideoSource.SourceType.CLOUDFLARE_PROXY,
                    priority = 1,
                )
            )
            Log.d(TAG, "✅ 添加 Cloudflare 源: $proxyUrl")
        }
        
        // 原始源（作为降级备选）
        sources.add(
            VideoSource(
                url = originalUrl,
                type = VideoSource.SourceType.ORIGINAL,
                priority = 2,
            )
        )
        Log.d(TAG, "✅ 添加原始源: $originalUrl")
        
        return sources
    }
    
    /**
     * 构建 Cloudflare 代理 URL
     */
    private fun buildCloudflareProxyUrl(originalUrl: String, referer: String?): String {
        // Both originalUrl and referer are URL-encoded, so their own query strings stay inside
        // the proxy URL's parameter values.
        var proxyUrl = "${config.workerUrl}/proxy?url=${URLEncoder.encode(originalUrl, "UTF-8")}"
        
        if (!referer.isNullOrBlank()) {
            proxyUrl += "&referer=${URLEncoder.encode(referer, "UTF-8")}"
            Log.d(TAG, "🔗 Worker URL 包含 Referer: $referer")
        } else {
            Log.d(TAG, "⚠️ Worker URL 未包含 Referer")
        }
        
        return proxyUrl
    }
    
    /**
     * 并发测速并按延迟排序
     */
    private suspend fun rankSourcesBySpeed(sources: List<VideoSource>, referer: String?): List<VideoSource> = coroutineScope {
        Log.d(TAG, "📊 开始并发测速...")
        
        // Probes run in parallel because each one switches to Dispatchers.IO. Every probe stores
        // its latency in the shared VideoSource instance and returns it. awaitAll keeps input
        // order and sortedBy is stable, so equal latencies, such as two failures at
        // Long.MAX_VALUE, keep the proxy ahead of the original.
        val results = sources.map { source ->
            async {
                // 使用 OkHttp 进行测速
                source.latency = measureLatencyWithOkHttp(source.url, referer)
                source
            }
        }.awaitAll().sortedBy { it.latency }
        
        Log.d(TAG, "📊 测速结果排序:")
        results.forEach { 
            // isAvailable only picks the log marker here; selectBest applies it again to the
            // proxy.
            Log.d(TAG, "  ${if (it.isAvailable()) "✅" else "❌"} ${it.type}: ${it.latency}ms")
        }
        
        return@coroutineScope results
    }
    
    /**
     * 选择最佳源
     * 
     * 优先级规则：
     * 1. Cloudflare 代理源可用且延迟低于阈值时优先选择
     * 2. 否则降级到原始源
     * 3. 保底：始终返回某个源
     */
    private fun selectBest(
        rankedSources: List<VideoSource>,
        originalUrl: String
    ): VideoSource {
        // 检查 Cloudflare 源
        val cfSource = rankedSources.find { it.type == VideoSource.SourceType.CLOUDFLARE_PROXY }
        
        // 如果 Cloudflare 源可用且延迟合理，优先选择
        if (cfSource != null && cfSource.isAvailable() && cfSource.latency < config.maxAcceptableLatency) {
            // Ranking order does not decide the winner. Take a proxy at 350 ms, an original at 120
            // ms and a maxAcceptableLatency of 500: the sorted list starts with the original, yet
            // the proxy is returned, because only the proxy is tested against the limit.
            Log.d(TAG, "🚀 选择 Cloudflare 加速源")
            return cfSource
        }
        
        // 降级到原始源
        val originalSource = rankedSources.find { it.type == VideoSource.SourceType.ORIGINAL }
        // The original is returned whatever its own latency, even Long.MAX_VALUE, so a rejected
        // proxy always falls back to it when it is in the list.
        if (originalSource != null) {
            Log.d(TAG, "🔄 降级到原始源")
            return originalSource
        }
        
        // 保底返回原始 URL
        Log.w(TAG, "⚠️ 所有源都不可用，返回原始 URL")
        // This line runs only when the list holds no ORIGINAL entry. The new object has priority
        // 99 and no latency measured in this run.
        return VideoSource(
            url = originalUrl,
            type = VideoSource.SourceType.ORIGINAL,
            priority = 99,
        )
    }
}
