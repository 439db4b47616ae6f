/*
 * Builds a fresh media3 DataSource.Factory chain per call. All chains share one OkHttp client and
 * the cache from VideoCache.getInstance. Only the Referer header differs per call.
 */
package com.draveLio.androidApp.factory

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import com.draveLio.androidApp.cache.VideoCache
import com.draveLio.androidApp.config.PlayerConfig
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * 播放器的数据源：网络请求走 OkHttpDataSource（带 User-Agent 与 Referer），经 VideoCache 缓存；
 * file:// 等本地地址由 DefaultDataSource 直接读取
 */
@UnstableApi
class DataSourceFactory(
    private val context: Context,
    private val config: PlayerConfig
) {
    /**
     * Built lazily on first use and shared by every factory this instance returns, so all players
     * reuse one connection pool and one set of timeouts.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(config.connectTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(config.readTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    fun createDataSourceFactory(referer: String? = null): DataSource.Factory {
        // A null or empty referer sends no Referer header at all, rather than an empty one.
        val headers = if (referer.isNullOrEmpty()) emptyMap() else mapOf("Referer" to referer)
        val httpFactory = DataSource.Factory { OkHttpDataSource(okHttpClient, config.userAgent, headers) }
        val cachedHttpFactory = CacheDataSource.Factory()
            .setCache(VideoCache.getInstance(context, config))
            .setUpstreamDataSourceFactory(httpFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        return DefaultDataSource.Factory(context, cachedHttpFactory)
    }
}
