/*
 * Lazily builds one LRU-evicting SimpleCache in a media_cache folder under the app cache
 * directory, and returns the same instance to every caller until release clears it.
 */
package com.draveLio.androidApp.cache

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import com.draveLio.androidApp.config.PlayerConfig
import java.io.File

/**
 * 视频缓存管理
 */
@UnstableApi
object VideoCache {
    private var cache: SimpleCache? = null

    fun getInstance(context: Context, config: PlayerConfig): SimpleCache {
        // Only the first call's config sets the cache size; later calls ignore the config they
        // pass.
        if (cache == null) {
            val cacheDir = File(context.cacheDir, "media_cache")
            val evictor = LeastRecentlyUsedCacheEvictor(config.cacheSize)
            val databaseProvider = StandaloneDatabaseProvider(context)
            cache = SimpleCache(cacheDir, evictor, databaseProvider)
        }
        return cache!!
    }

    fun release() {
        cache?.release()
        // Clearing the field lets the next getInstance build a fresh cache.
        cache = null
    }
}
