/*
 * Supplies the home screen's hot-search list, drama list and suggestion keywords from one config
 * object, chosen from a SharedPreferences cache, a network fetch or built-in defaults. Each public
 * getter calls getConfig, which uses the stored copy while it is under 24 hours old or when no
 * network is available. Otherwise it fetches JSON from a fixed URL and falls back to storage on
 * any exception. A fetched config is stored, with a fresh timestamp, only when its version beats
 * the stored one. Parsed configs pass through withDefaults so missing list fields get default
 * values.
 */
package com.draveLio.androidApp.util

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.google.gson.Gson
import com.draveLio.androidApp.model.HotSearchItem
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Instances are created only through getInstance, so the whole process shares one cache and one
 * Gson.
 */
class ConfigManager private constructor(context: Context) {
    companion object {
        private const val PREF_VERSION = "version"
        private const val PREF_LAST_UPDATE = "last_update"
        private const val PREF_CONFIG = "home_config"
        /**
         * Milliseconds; it is both the coroutine timeout and the socket connect and read timeout.
         */
        private const val NETWORK_TIMEOUT = 10000 // 10秒超时
        private const val GIST_URL = "https://gist.example/home-config/raw/HomeConfig.json"
        
        @Volatile
        private var instance: ConfigManager? = null
        
        fun getInstance(context: Context): ConfigManager {
            // Double-checked locking: the volatile read avoids locking once an instance exists,
            // and the second check inside synchronized stops two threads from both constructing
            // one.
            return instance ?: synchronized(this) {
                instance ?: ConfigManager(context.applicationContext).also { 
                    instance = it 
                }
            }
        }
    }

    private val appContext = context.applicationContext
    private val sharedPreferences = appContext.getSharedPreferences("config_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * 86,400,000 ms is 24 hours, compared against the time elapsed since PREF_LAST_UPDATE.
     */
    private val cacheValidityDuration = 86400000 // 24小时
    
    // 首页配置数据
    data class HomeConfig(
        val version: Int,
        val last_updated: String,
        val hotSearches: List<HotSearchItem>,
        val dramaData: List<HotSearchItem>,
        val suggestionHotSearch: List<String> = listOf(
            "韩剧,短剧在线",
            "周处除三害",
            "4K电影,在线观看",
            "庆余年",
            "繁花",
            "国色芳华"
        )
    )

    // 获取热搜数据
    suspend fun getHotSearchData(): List<HotSearchItem> {
        /**
         * Each getter runs getConfig on its own, so with a stale cache, calling all three getters
         * can make three network requests.
         */
        return getConfig().hotSearches
    }

    // 获取短剧数据
    suspend fun getDramaData(): List<HotSearchItem> {
        return getConfig().dramaData
    }

    // 获取热搜关键词
    suspend fun getSuggestionHotSearch(): List<String> {
        return getConfig().suggestionHotSearch
    }

    // 默认配置
    private fun getDefaultConfig(): HomeConfig {
        return HomeConfig(
            version = 1,
            last_updated = "",
            hotSearches = listOf(
                HotSearchItem(1, "周处除三害", "李一桐/张智霖/李现", "521,077", 1),
                HotSearchItem(2, "九龙城寨之国域", "张智霖/郑恺", "521,077", 2),
                HotSearchItem(3, "末路狂花", "张雪迎/王安宇", "521,077"),
                HotSearchItem(4, "祈祷人", "张新成/周雨彤", "521,077"),
                HotSearchItem(5, "前进海堂", "包贝尔/张雨绮", "521,077")
            ),
            dramaData = listOf(
                HotSearchItem(1, "九龙城寨之国域", "张智霖/郑恺", "521,077", 1),
                HotSearchItem(2, "周处除三害", "李一桐/张智霖/李现", "521,077", 2),
                HotSearchItem(3, "祈祷人", "张新成/周雨彤", "521,077"),
                HotSearchItem(4, "末路狂花", "张雪迎/王安宇", "521,077"),
                HotSearchItem(5, "前进海堂", "包贝尔/张雨绮", "521,077")
            ),
            suggestionHotSearch = listOf(
                "韩国,短剧在线",
                "周处除三害",
                "庆余年",
                "繁花",
                "哪吒之魔童",
                "国色芳华"
            )
        )
    }

    // 获取配置
    private suspend fun getConfig(): HomeConfig {
        // Branch order matters: a valid cache skips the connectivity check and the request
        // entirely.
        return when {
            // 检查缓存是否有效，有效直接使用缓存
            isCacheValid() -> loadFromLocalStorage()
            
            // 检查网络是否可用
            !isNetworkAvailable() -> loadFromLocalStorage()
            
            // 尝试从网络获取
            else -> {
                try {
                    // Throws on HTTP or parse failure and on timeout; the catch turns every such
                    // case into the stored or default config.
                    fetchConfigFromNetwork()
                } catch (e: Exception) {
                    Log.e("ConfigManager", "获取配置失败，使用本地存储", e)
                    loadFromLocalStorage()
                }
            }
        }
    }

    // 从网络获取配置
    private suspend fun fetchConfigFromNetwork(): HomeConfig = withContext(Dispatchers.IO) {
        // Null on timeout, which the elvis below turns into an exception for getConfig to catch.
        withTimeoutOrNull(NETWORK_TIMEOUT.toLong()) {
            try {
                val url = URL(GIST_URL)
                (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = NETWORK_TIMEOUT
                    readTimeout = NETWORK_TIMEOUT
                    requestMethod = "GET"
                }.inputStream.bufferedReader().use { reader ->
                    val jsonContent = reader.readText()
                    // Gson does not apply Kotlin default parameter values, so any field missing
                    // from the JSON can come back as null despite the non-null types. Missing
                    // list fields are filled from the default config here.
                    val config = withDefaults(gson.fromJson(jsonContent, HomeConfig::class.java))
                    
                    // 解析成功后输出配置日志
                    Log.e("ConfigManager", """
                        解析后的配置: 
                        版本: ${config.version}
                        更新时间: ${config.last_updated}
                        热搜数量: ${config.hotSearches.size}
                        热搜数据: ${config.hotSearches}
                        剧集数量: ${config.dramaData.size}
                        剧集数据: ${config.dramaData}
                    """.trimIndent())
                    
                    // Both branches return the fetched config, but only a newer version is
                    // persisted. For example, with stored version 3, fetched version 3 is shown
                    // but not stored. The timestamp then stays old, so the next call fetches
                    // again.
                    if (config.version > getLocalVersion()) {
                        updateCache(config)
                        config
                    } else {
                        config
                    }
                }
            } catch (e: Exception) {
                Log.e("ConfigManager", "网络请求失败", e)
                throw e
            }
        } ?: throw Exception("网络请求超时")
    }

    /**
     * 0 when nothing is stored, so any fetched version of 1 or more is cached the first time.
     */
    private fun getLocalVersion() = sharedPreferences.getInt(PREF_VERSION, 0)

    /**
     * Casting to nullable types keeps the elvis checks from being treated as dead code, since Gson
     * can leave these fields null.
     */
    private fun withDefaults(config: HomeConfig): HomeConfig {
        val defaults = getDefaultConfig()
        return config.copy(
            hotSearches = (config.hotSearches as List<HotSearchItem>?) ?: defaults.hotSearches,
            dramaData = (config.dramaData as List<HotSearchItem>?) ?: defaults.dramaData,
            suggestionHotSearch = (config.suggestionHotSearch as List<String>?) ?: defaults.suggestionHotSearch
        )
    }
    
    /**
     * All three keys go in one editor, so version, timestamp and JSON are committed together;
     * apply() writes to disk asynchronously.
     */
    private fun updateCache(config: HomeConfig) {
        sharedPreferences.edit().apply {
            putString(PREF_CONFIG, gson.toJson(config))
            putLong(PREF_LAST_UPDATE, System.currentTimeMillis())
            putInt(PREF_VERSION, config.version)
            apply()
        }
    }
    
    private fun loadFromLocalStorage(): HomeConfig {
        // No stored JSON, or JSON that fails to parse, yields the built-in default config.
        return sharedPreferences.getString(PREF_CONFIG, null)?.let {
            try {
                withDefaults(gson.fromJson(it, HomeConfig::class.java))
            } catch (e: Exception) {
                Log.e("ConfigManager", "解析本地存储失败", e)
                getDefaultConfig()
            }
        } ?: getDefaultConfig()
    }
    
    private fun isCacheValid(): Boolean {
        // A missing timestamp reads as 0, so the elapsed time is the full epoch time and the cache
        // counts as invalid.
        val lastUpdate = sharedPreferences.getLong("last_update", 0)
        return System.currentTimeMillis() - lastUpdate < cacheValidityDuration
    }
    
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // Only checks that the active network advertises internet capability, not that the config
        // host is reachable.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
    
    fun clearCache() {
        // Clears version and timestamp too, so the next getConfig fetches from the network and
        // caches any version above 0.
        sharedPreferences.edit().clear().apply()
    }
}
