/*
 * Keeps a URL whitelist, a quickShowContent list, a doNotPlayContent list and a search-keyword map
 * in memory and in SharedPreferences, sourced from a JSON file on GitHub Gist, and pushes locally
 * added quickShowContent URLs back to that file. Readers check the 24-hour cache first, then fetch
 * over the network, where updateCache refreshes memory and preferences together, and fall back to
 * stored or built-in lists when offline or on failure. Writers queue URLs in pendingUrls, which is
 * persisted on every change. A batch is uploaded at ten URLs, by a five-minute timer, or on
 * demand, each upload being a mutex-guarded read, merge and PATCH of the whole file. The GitHub
 * token is stored only after AES-GCM encryption with an Android Keystore key. Instances come only
 * from getInstance, which restores the queue and starts the timer once.
 */
package com.draveLio.androidApp.util

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.util.concurrent.ConcurrentLinkedQueue
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 白名单管理器 - 使用双向同步方案
 * 支持从GitHub Gist读取白名单，并自动合并用户访问过的URL
 */
class WhitelistManager private constructor(context: Context) {

    /**
     * The application context is kept so the long-lived singleton holds no Activity reference.
     */
    private val appContext: Context = context.applicationContext
    /**
     * This one preferences file holds the three lists, the keyword map, the version, the
     * last-update time, the pending queue and the encrypted token.
     */
    private val sharedPreferences: SharedPreferences = 
        appContext.getSharedPreferences("whitelist_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    // 内存缓存
    private var whitelistCache: List<String> = emptyList()
    /**
     * Besides cloud data, this list also receives locally added URLs before upload, and the add
     * methods use it for their duplicate check.
     */
    private var quickShowContentCache: List<String> = emptyList()
    /**
     * Filled only by updateCache and emptied by clearCache; offline reads bypass it and read
     * preferences directly.
     */
    private var doNotPlayContentCache: List<String> = emptyList()
    /**
     * Unlike the other caches, clearCache leaves this map in memory.
     */
    private var searchKeywordsCache: Map<String, String> = emptyMap()
    /**
     * Equals 86,400,000 ms; isCacheValid compares it with the time since PREF_LAST_UPDATE.
     */
    private val cacheValidityDuration = 24 * 60 * 60 * 1000 // 24小时缓存

    // 监听器列表
    private val whitelistListeners = mutableListOf<(List<String>) -> Unit>()
    
    // 待上传URL队列
    private val pendingUrls = ConcurrentLinkedQueue<String>()

    // 串行化Gist的读取-合并-更新
    private val uploadMutex = Mutex()
    
    // 协程作用域
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    // 批量上传配置
    private val batchUploadDelay = 5 * 60 * 1000 // 5分钟
    /**
     * Serves both as the queue length that triggers an upload in addToQuickShowContent and as the
     * cap on URLs taken per batch.
     */
    private val maxBatchSize = 10 // 最大批量大小
    
    // Token管理器
    private val tokenManager = TokenManager()
    
    // 上次批量上传时间
    private var lastBatchUpload = 0L

    /**
     * Mirrors whitelist.json field by field; Gson matches JSON keys to these names, so
     * last_updated must keep its underscore to map. searchKeywords may be absent from the file, in
     * which case updateCache substitutes DEFAULT_SEARCH_KEYWORDS. version is raised by one on
     * every upload.
     */
    data class WhitelistData(
        val version: Int,
        val last_updated: String,
        val whitelist: List<String>,
        val quickShowContent: List<String>,
        val doNotPlayContent: List<String>,
        val searchKeywords: Map<String, String>? = null
    )

    /**
     * 设置GitHub Token（加密存储）
     */
    fun setGitHubToken(token: String) {
        /**
         * Only the Base64 IV-plus-ciphertext string reaches preferences; the plain token is never
         * stored.
         */
        val encryptedToken = tokenManager.encryptToken(token)
        sharedPreferences.edit()
            .putString(GITHUB_TOKEN_KEY, encryptedToken)
            .apply()
        Log.d("WhitelistManager", "GitHub Token已加密保存")
    }
    
    /**
     * 获取GitHub Token（解密）
     */
    private fun getGitHubToken(): String? {
        // Returns null both when nothing is stored and when decryptToken fails, and updateGist
        // treats the two cases alike.
        val encryptedToken = sharedPreferences.getString(GITHUB_TOKEN_KEY, null)
        return if (encryptedToken != null) {
            tokenManager.decryptToken(encryptedToken)
        } else {
            Log.w("WhitelistManager", "GitHub Token未设置")
            null
        }
    }
    
    /**
     * 添加URL到quickShowContent（批量上传）
     */
    fun addToQuickShowContent(url: String) {
        // Blank input is ignored without logging or queuing.
        if (url.isBlank()) return
        
        // 检查是否已存在
        if (quickShowContentCache.contains(url)) {
            // The check only sees what is in memory: if the cache has not been loaded yet, a
            // duplicate is queued anyway and is removed later by distinct() during upload.
            Log.d("WhitelistManager", "URL已存在于quickShowContent中: $url")
            return
        }
        
        // 添加到缓存和队列
        quickShowContentCache = quickShowContentCache + url
        // The cache is updated before queuing so a repeat call made before upload is rejected as a
        // duplicate.
        pendingUrls.offer(url)
        // Persisting on every add lets queued URLs survive a process restart, because getInstance
        // reloads them.
        savePendingUrls()
        
        Log.d("WhitelistManager", "URL已添加到待上传队列: $url")
        
        // 如果达到批量大小，触发上传
        if (pendingUrls.size >= maxBatchSize) {
            // For example, the tenth queued URL starts an asynchronous upload; the caller returns
            // at once and does not learn whether the upload succeeded.
            triggerBatchUpload()
        }
    }
    
    /**
     * 立即添加URL到quickShowContent（立即上传）
     */
    suspend fun addToQuickShowContentImmediately(url: String): Boolean {
        // Returns false for blank input, true when already present or uploaded, and false when the
        // upload fails.
        if (url.isBlank()) return false
        
        // 检查是否已存在
        if (quickShowContentCache.contains(url)) {
            Log.d("WhitelistManager", "URL已存在于quickShowContent中: $url")
            // An existing entry counts as success without any network request.
            return true
        }
        
        // On failure the URL stays in the memory cache and is queued and persisted, so the timer
        // or uploadAllPendingUrls retries it later.
        return try {
            // 添加到缓存
            quickShowContentCache = quickShowContentCache + url
            
            // 立即上传到云端
            uploadSingleUrl(url)
            Log.d("WhitelistManager", "URL已立即上传到云端: $url")
            true
        } catch (e: Exception) {
            Log.e("WhitelistManager", "立即上传URL失败: $url", e)
            // 如果失败，添加到待上传队列
            pendingUrls.offer(url)
            savePendingUrls()
            false
        }
    }
    
    /**
     * 触发批量上传
     */
    private fun triggerBatchUpload() {
        // Runs on the IO scope; because of the SupervisorJob, a failure here does not cancel the
        // timer loop or other launches.
        coroutineScope.launch {
            val urlsToUpload = mutableListOf<String>()
            try {
                // With no network the queue is left untouched for a later trigger.
                if (pendingUrls.isEmpty() || !isNetworkAvailable()) {
                    return@launch
                }

                // 取出最多 maxBatchSize 个待上传的URL
                val count = minOf(maxBatchSize, pendingUrls.size)
                repeat(count) {
                    val url = pendingUrls.poll()
                    if (url != null) {
                        urlsToUpload.add(url)
                    }
                }
                
                if (urlsToUpload.isNotEmpty()) {
                    uploadUrlsBatch(urlsToUpload)
                    // 已上传的URL已通过 poll() 移出队列，保存剩余队列
                    savePendingUrls()
                    // Only a successful upload stamps this time, which the timer uses to skip a
                    // round.
                    lastBatchUpload = System.currentTimeMillis()
                }
            } catch (e: Exception) {
                // Failed URLs are offered again at the tail of the queue, so their order relative
                // to newer URLs changes.
                Log.e("WhitelistManager", "批量上传失败", e)
                // 将失败的URL重新加入队列
                urlsToUpload.forEach { pendingUrls.offer(it) }
            }
        }
    }
    
    /**
     * 上传单个URL
     */
    private suspend fun uploadSingleUrl(url: String) {
        // A single URL goes through the same read-merge-PATCH path as a batch, including the
        // mutex.
        uploadUrlsBatch(listOf(url))
    }
    
    /**
     * 批量上传URL列表
     */
    private suspend fun uploadUrlsBatch(urls: List<String>) {
        // The mutex serializes the whole read-merge-write within this process, so two uploads
        // cannot both read version N and overwrite each other's additions. Example: cloud [a, b]
        // at version 7 plus urls [b, c] writes [a, b, c] at version 8. updateCache then replaces
        // every memory list with the merged data and resets the 24-hour validity. Errors are
        // logged and rethrown so callers can re-queue the batch.
        return uploadMutex.withLock { withContext(Dispatchers.IO) {
            try {
                // 1. 读取当前Gist内容
                val currentData = fetchCurrentGistData()
                
                // 2. 合并和去重
                val mergedQuickShow = (currentData.quickShowContent + urls).distinct()
                
                // 3. 更新数据
                val updatedData = currentData.copy(
                    quickShowContent = mergedQuickShow,
                    version = currentData.version + 1
                )
                
                // 4. 更新Gist
                updateGist(updatedData)
                
                // 5. 更新本地缓存
                updateCache(updatedData, updatedData.version)
                
                Log.d("WhitelistManager", "成功上传 ${urls.size} 个URL到云端")
            } catch (e: Exception) {
                Log.e("WhitelistManager", "上传URL到云端失败", e)
                throw e
            }
        } }
    }
    
    /**
     * 获取当前Gist数据
     */
    private suspend fun fetchCurrentGistData(): WhitelistData {
        // Reads the raw file directly, without the redirect and retry handling of
        // fetchWhitelistFromNetwork; for HTTP error responses HttpURLConnection's inputStream
        // throws, and that exception reaches uploadUrlsBatch.
        return withContext(Dispatchers.IO) {
            val url = URL(GIST_URL)
            val connection = url.openConnection() as HttpURLConnection

            connection.connectTimeout = NETWORK_TIMEOUT
            connection.readTimeout = NETWORK_TIMEOUT
            connection.requestMethod = "GET"

            val inputStream = connection.inputStream
            val responseText = inputStream.bufferedReader().use { it.readText() }

            gson.fromJson(responseText, WhitelistData::class.java)
        }
    }
    
    /**
     * 更新GitHub Gist
     */
    private suspend fun updateGist(data: WhitelistData) {
        // The token is checked before any connection opens, so a missing or undecryptable token
        // fails the upload and the URLs stay queued.
        val token = getGitHubToken()
            ?: throw Exception("GitHub Token未设置，请先调用setGitHubToken()方法")
        
        withContext(Dispatchers.IO) {
            val url = URL(GIST_API_URL)
            val connection = url.openConnection() as HttpURLConnection
            
            connection.connectTimeout = NETWORK_TIMEOUT
            connection.readTimeout = NETWORK_TIMEOUT
            connection.requestMethod = "PATCH"
            connection.setRequestProperty("Authorization", "token $token")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doOutput = true
            
            // The Gist API PATCH body maps a file name to its new content. Here the content is the
            // whole serialized WhitelistData as a JSON string, so the file is replaced as a unit
            // rather than edited.
            val json = mapOf(
                "files" to mapOf(
                    "whitelist.json" to mapOf(
                        "content" to gson.toJson(data)
                    )
                )
            )
            
            OutputStreamWriter(connection.outputStream).use { writer ->
                writer.write(gson.toJson(json))
                writer.flush()
            }
            
            // Reading responseCode completes the request, and any non-2xx status becomes an
            // exception.
            val responseCode = connection.responseCode
            if (responseCode !in 200..299) {
                throw Exception("更新Gist失败，响应码: $responseCode")
            }
        }
    }
    
    /**
     * 定时触发批量上传
     */
    private fun startBatchUploadTimer() {
        // Loops for the singleton's lifetime. Every five minutes it uploads only if URLs are
        // pending and no upload finished within the last five minutes; lastBatchUpload starts at
        // 0, so the first wake qualifies. Example: an upload two minutes before a wake skips that
        // round, and the next check is five minutes later.
        coroutineScope.launch {
            while (true) {
                delay(batchUploadDelay.toLong())
                
                // 如果队列中有待上传的URL，且距离上次上传已经超过延迟时间，触发上传
                if (pendingUrls.isNotEmpty() && 
                    System.currentTimeMillis() - lastBatchUpload >= batchUploadDelay) {
                    triggerBatchUpload()
                }
            }
        }
    }
    
    /**
     * 保存待上传URL列表
     */
    private fun savePendingUrls() {
        // Writes a snapshot of the whole queue as a JSON array, replacing the previous one;
        // apply() writes asynchronously.
        val urls = pendingUrls.toList()
        sharedPreferences.edit()
            .putString(PREF_PENDING_URLS, gson.toJson(urls))
            .apply()
    }
    
    /**
     * 加载待上传URL列表
     */
    private fun loadPendingUrls() {
        // Called once from getInstance; stored URLs are appended to the in-memory queue.
        val json = sharedPreferences.getString(PREF_PENDING_URLS, null)
        if (json != null) {
            try {
                val urls = gson.fromJson<List<String>>(json, object : TypeToken<List<String>>() {}.type)
                urls.forEach { pendingUrls.offer(it) }
            } catch (e: Exception) {
                // Unparseable stored JSON is only logged, and the queue starts empty.
                Log.e("WhitelistManager", "加载待上传URL失败", e)
            }
        }
    }
    
    /**
     * 获取待上传URL数量
     */
    fun getPendingUrlCount(): Int {
        // Counts only in-memory entries, which after startup include the restored ones.
        return pendingUrls.size
    }
    
    /**
     * 手动触发所有待上传URL的上传
     */
    suspend fun uploadAllPendingUrls(): Boolean {
        return try {
            // Drains the queue in batches of up to ten with a one-second pause after each batch.
            // For example, 25 pending URLs go as 10, 10 and 5 with three pauses. It returns false
            // as soon as the network is gone or a batch fails; a failed batch is re-queued before
            // the exception ends the loop.
            while (pendingUrls.isNotEmpty()) {
                if (!isNetworkAvailable()) return false
                val batch = mutableListOf<String>()
                repeat(minOf(maxBatchSize, pendingUrls.size)) { pendingUrls.poll()?.let { batch.add(it) } }
                try {
                    uploadUrlsBatch(batch)
                } catch (e: Exception) {
                    batch.forEach { pendingUrls.offer(it) }
                    throw e
                }
                savePendingUrls()
                lastBatchUpload = System.currentTimeMillis()
                
                // 小延迟避免频繁请求
                delay(1000)
            }
            true
        } catch (e: Exception) {
            Log.e("WhitelistManager", "上传所有待处理URL失败", e)
            false
        }
    }
    
    /**
     * Token管理器（加密存储GitHub Token）
     */
    private inner class TokenManager {
        /**
         * The key lives in the Android Keystore under this alias, and only a handle to it is
         * returned to the app.
         */
        private val keyAlias = "github_token_key"
        private val transformation = "AES/GCM/NoPadding"
        
        /**
         * 获取或创建密钥
         */
        private fun getOrCreateKey(): SecretKey {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            // The AndroidKeyStore provider must be loaded, with a null parameter, before aliases
            // can be queried.
            keyStore.load(null)
            
            // The key is generated only once, so later calls reuse it and tokens encrypted earlier
            // can still be decrypted.
            if (!keyStore.containsAlias(keyAlias)) {
                val keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore"
                )
                
                // The key is restricted to GCM without padding, matching the transformation used
                // by encryptToken and decryptToken.
                val specBuilder = KeyGenParameterSpec.Builder(
                    keyAlias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                
                keyGenerator.init(specBuilder.build())
                return keyGenerator.generateKey()
            }
            
            return keyStore.getKey(keyAlias, null) as SecretKey
        }
        
        /**
         * 加密Token
         */
        fun encryptToken(token: String): String {
            val secretKey = getOrCreateKey()
            val cipher = Cipher.getInstance(transformation)
            // No IV is passed, so the cipher chooses one and cipher.iv reads it back for storage.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            
            // Kotlin's toByteArray() defaults to UTF-8, matching the String(decrypted) used during
            // decryption.
            val encrypted = cipher.doFinal(token.toByteArray())
            val iv = cipher.iv
            // IV在前，密文在后
            val combined = iv + encrypted
            
            // Layout: the 12-byte IV, then the ciphertext with GCM's 16-byte tag appended.
            // Example: a 40-byte token gives 12 + 40 + 16 = 68 bytes, which is 92 Base64
            // characters.
            return Base64.encodeToString(combined, Base64.NO_WRAP)
        }
        
        /**
         * 解密Token
         */
        fun decryptToken(encryptedToken: String): String? {
            return try {
                val secretKey = getOrCreateKey()
                val combined = Base64.decode(encryptedToken, Base64.NO_WRAP)
                
                // IV长度为12
                val iv = combined.sliceArray(0 until 12)
                // Everything after the IV is ciphertext plus tag, and doFinal needs both.
                val encrypted = combined.sliceArray(12 until combined.size)
                
                val cipher = Cipher.getInstance(transformation)
                // 128 is the tag length in bits, matching the 16-byte tag produced during
                // encryption.
                val spec = GCMParameterSpec(128, iv)
                cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
                
                // doFinal checks the tag, so altered data or a different key throws; the catch
                // turns that into null.
                val decrypted = cipher.doFinal(encrypted)
                String(decrypted)
            } catch (e: Exception) {
                Log.e("WhitelistManager", "解密Token失败", e)
                null
            }
        }
    }

    companion object {
        @Volatile
        private var instance: WhitelistManager? = null

        // GitHub Gist配置
        private const val GIST_URL = "https://gist.example/example-user/example-gist-id/raw/whitelist.json"
        /**
         * The raw-file URL is used for reads, and this API URL only for the authenticated PATCH.
         */
        private const val GIST_API_URL = "https://api.gist.example/gists/example-gist-id"
        
        // SharedPreferences键名
        private const val PREF_WHITELIST = "whitelist"
        /**
         * Written by updateCache and read by isCacheValid; it stores local wall-clock time, not
         * the file's last_updated field.
         */
        private const val PREF_LAST_UPDATE = "last_update"
        private const val PREF_VERSION = "version"
        private const val PREF_PENDING_URLS = "pending_urls"
        private const val GITHUB_TOKEN_KEY = "github_token_encrypted"

        // 网络配置
        private const val NETWORK_TIMEOUT = 10000
        
        // 默认搜索关键词
        private val DEFAULT_SEARCH_KEYWORDS = mapOf(
            "短剧" to "短剧 在线",
            "影视" to "在线观看 1080p"
        )

        /**
         * Restoring the queue and starting the timer run only on the call that creates the
         * instance, so there is one timer per process.
         */
        fun getInstance(context: Context): WhitelistManager {
            return instance ?: synchronized(this) {
                instance ?: WhitelistManager(context.applicationContext).also {
                    instance = it
                    it.loadPendingUrls()
                    it.startBatchUploadTimer()
                }
            }
        }
    }

    // 获取本地版本号
    private fun getLocalVersion(): Int {
        // Returns 0 when nothing is stored, so any cloud version of 1 or more counts as new on the
        // first fetch.
        return sharedPreferences.getInt(PREF_VERSION, 0)
    }

    // 添加白名单变化监听器
    fun addWhitelistListener(listener: (List<String>) -> Unit) {
        // Listeners run on the IO dispatcher thread inside fetchWhitelistFromNetwork, and only
        // when the cloud version exceeds the stored one.
        whitelistListeners.add(listener)
    }

    // 移除白名单变化监听器
    fun removeWhitelistListener(listener: (List<String>) -> Unit) {
        // Removal uses equality, so the same lambda instance that was added must be passed.
        whitelistListeners.remove(listener)
    }

    // 强制刷新白名单（忽略缓存）
    suspend fun forceRefresh() {
        // Clearing first resets the stored version to 0, so a successful fetch notifies listeners.
        // If the fetch throws, the exception propagates and the lists stay cleared, so
        // local-storage reads return their fallbacks until the next successful fetch.
        clearCache()
        fetchWhitelistFromNetwork()
    }

    /**
     * 检查 url是否在快速匹配名单中
     * @param url 要检查的URL
     * @return 如果URL包含快速匹配名单中任一条目（不区分大小写）则返回true，否则返回false
     */

    suspend fun isUrlInQuickShowContent(url: String?): Boolean {
        if (url == null) return false

        val content = getQuickShowContent()

        // 检查URL是否包含快速匹配名单中的任意关键词（不区分大小写）
        return content.any { keyword ->
            url.contains(keyword, ignoreCase = true)
        }
    }
    
    /**
     * 获取搜索关键词
     * @param type 搜索类型，如 '短剧' 或 '影视'
     * @return 对应类型的搜索关键词
     */
    suspend fun getSearchKeyword(type: String): String {
        // Answers from memory whenever any keyword map is loaded, even one older than 24 hours.
        // Lookup order is the cached map, then the default map, then "". For example, a type
        // missing from the cloud map but present in the defaults gets the default value, and an
        // unknown type gets "".
        if (isCacheValid() || searchKeywordsCache.isNotEmpty()) {
            return searchKeywordsCache[type] ?: DEFAULT_SEARCH_KEYWORDS[type] ?: ""
        }

        if (isNetworkAvailable()) {
            try {
                fetchWhitelistFromNetwork()
            } catch (e: Exception) {
                Log.e("WhitelistManager", "获取搜索关键词失败，使用本地存储", e)
                // A failed fetch or no network reads the stored map, and a missing or unparseable
                // map becomes DEFAULT_SEARCH_KEYWORDS.
                loadSearchKeywordsFromLocal()
            }
        } else {
            loadSearchKeywordsFromLocal()
        }

        return searchKeywordsCache[type] ?: DEFAULT_SEARCH_KEYWORDS[type] ?: ""
    }
    
    /**
     * 从本地存储加载搜索关键词
     */
    private fun loadSearchKeywordsFromLocal() {
        val json = sharedPreferences.getString("searchKeywords", null)
        searchKeywordsCache = if (json != null) {
            try {
                gson.fromJson<Map<String, String>>(json, object : TypeToken<Map<String, String>>() {}.type)
            } catch (e: Exception) {
                Log.e("WhitelistManager", "解析searchKeywords失败，使用默认值", e)
                DEFAULT_SEARCH_KEYWORDS
            }
        } else {
            DEFAULT_SEARCH_KEYWORDS
        }
    }

    /**
     * 获取包含自然搜索关键词的网址名单
     * @return quickShowContent 列表（包含"自然搜索关键词"的网址列表）
     */
    suspend fun getQuickShowContent(): List<String> {
        // 如果缓存有效，直接返回
        if (isCacheValid()) {
            // Validity depends only on whitelistCache and the stored timestamp, not on this list.
            return quickShowContentCache
        }

        // 如果无网络，使用本地存储
        if (!isNetworkAvailable()) {
            // The offline path does not fill the memory cache, so each call reads preferences
            // again.
            return loadQuickShowContentFromLocalStorage()
        }

        // 有网络，尝试从网络获取
        return try {
            // The fetch returns the whitelist; this list is taken from the cache that updateCache
            // just set.
            fetchWhitelistFromNetwork()
            quickShowContentCache
        } catch (e: Exception) {
            // 网络获取失败，使用本地存储
            loadQuickShowContentFromLocalStorage()
        }
    }

    // 从本地存储加载quickShowContent
    private fun loadQuickShowContentFromLocalStorage(): List<String> {
        val json = sharedPreferences.getString("quickShowContent", null)
        return if (json != null) {
            try {
                gson.fromJson<List<String>>(
                    json,
                    object : TypeToken<List<String>>() {}.type
                )
            } catch (e: Exception) {
                Log.e("WhitelistManager", "解析quickShowContent本地存储失败", e)
                emptyList()
            }
        } else {
            // With nothing stored this list falls back to empty, while the other two lists fall
            // back to built-in defaults.
            emptyList()
        }
    }

    /**
     * Same order as getQuickShowContent: valid cache, then stored list when offline, then network,
     * then stored list on failure.
     */
    suspend fun getDonotplayContent(): List<String> {
        // 如果缓存有效，直接返回
        if (isCacheValid()) {
            return doNotPlayContentCache
        }

        // 如果无网络，使用本地存储
        if (!isNetworkAvailable()) {
            return loadDonotplayContentFromLocalStorage()
        }

        // 有网络，尝试从网络获取
        return try {
            fetchWhitelistFromNetwork()
            doNotPlayContentCache
        } catch (e: Exception) {
            // 网络获取失败，使用本地存储
            loadDonotplayContentFromLocalStorage()
        }
    }

    private fun loadDonotplayContentFromLocalStorage(): List<String> {
        val json = sharedPreferences.getString("doNotPlayContent", null)
        return if (json != null) {
            try {
                gson.fromJson<List<String>>(
                    json,
                    object : TypeToken<List<String>>() {}.type
                )
            } catch (e: Exception) {
                Log.e("WhitelistManager", "解析donotplaycontent本地存储失败", e)
                // The built-in fallback is used both for unparseable JSON and when nothing is
                // stored.
                getDefaultDoNotPlayContent()
            }
        } else {
            getDefaultDoNotPlayContent()
        }
    }

    suspend fun isInDonotplayContent(content: String?): Boolean {
        // Null or empty content never matches.
        if (content.isNullOrEmpty()) return false

        val result = getDonotplayContent()

        // Empty entries are skipped because every string contains "", so one empty entry would
        // otherwise match all content; the null check covers lists deserialized by Gson.
        return result.any { element ->
            if (!element.isNullOrEmpty() && content.contains(element, ignoreCase = true)) {
                true
            } else {
                false
            }
        }
    }

    // 判断URL是否在白名单中
    suspend fun isUrlInWhitelist(url: String?): Boolean {
        if (url == null) return false

        val content = getWhitelist()

        // 检查URL是否包含白名单中的任意关键词（不区分大小写）
        return content.any { keyword ->
            url.contains(keyword, ignoreCase = true)
        }
    }


    /**
     * 获取完整白名单（网络请求）
     */
    suspend fun getWhitelist(): List<String> {
        // Same cache, offline, network and failure order as the other getters, but the fetched
        // whitelist is returned directly.
        if (isCacheValid()) {
            Log.e("WhitelistManager", "使用缓存的白名单")
            return whitelistCache
        }

        if (!isNetworkAvailable()) {
            Log.e("WhitelistManager", "无网络连接，使用本地存储")
            return loadFromLocalStorage()
        }

        return try {
            Log.e("WhitelistManager", "网络正常，准备读取")
            return fetchWhitelistFromNetwork()
        } catch (e: Exception) {
            Log.e("WhitelistManager", "获取白名单失败，使用本地存储", e)
            return loadFromLocalStorage()
        }
    }

    // 从网络获取白名单
    private suspend fun fetchWhitelistFromNetwork(): List<String> {
        // At most three attempts in total, with redirects and failures drawing on the same
        // counter. A 3xx response follows Location after 300 ms. A failure, including a blank
        // Location or a non-200 status, is retried after one second unless the counter has reached
        // 2. Example: failures at counts 0 and 1 are retried, and a failure at count 2 is
        // rethrown.
        return withContext(Dispatchers.IO) {
            val maxRedirects = 3
            var redirectCount = 0
            var currentUrl = GIST_URL

            while (redirectCount < maxRedirects) {
                try {
                    Log.e("WhitelistManager", "请求URL: $currentUrl (重定向次数: $redirectCount)")

                    val url = URL(currentUrl)
                    val connection = url.openConnection() as HttpURLConnection

                    connection.connectTimeout = 15000
                    connection.readTimeout = 15000
                    connection.requestMethod = "GET"
                    // HttpURLConnection does not follow redirects that switch between http and
                    // https on its own; handling them here follows any Location and bounds the
                    // hops.
                    connection.instanceFollowRedirects = false // 手动处理重定向
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)")
                    connection.setRequestProperty("Accept", "application/json")
                    // Disabling caches makes each attempt fetch a fresh copy.
                    connection.useCaches = false

                    val responseCode = connection.responseCode
                    Log.e("WhitelistManager", "响应码: $responseCode")

                    when (responseCode) {
                        HttpURLConnection.HTTP_OK -> {
                            // 成功，读取响应
                            val inputStream = connection.inputStream
                            val responseText = inputStream.bufferedReader().use { it.readText() }

                            Log.e("WhitelistManager", "成功获取数据，长度: ${responseText.length}")

                            val whitelistData = gson.fromJson(responseText, WhitelistData::class.java)
                            val version = whitelistData.version

                            // 在写入新版本号之前读取本地版本号
                            val localVersion = getLocalVersion()

                            // 更新缓存和存储
                            updateCache(whitelistData, version)

                            // 通知监听器
                            if (version > localVersion) {
                                Log.e("WhitelistManager", "发现新版本，本地: $localVersion，云端: $version")
                                whitelistListeners.forEach { listener ->
                                    listener(whitelistData.whitelist)
                                }
                            }

                            // Leaves the loop and withContext with the fetched whitelist.
                            return@withContext whitelistData.whitelist
                        }

                        HttpURLConnection.HTTP_MOVED_PERM,      // 301
                        HttpURLConnection.HTTP_MOVED_TEMP,      // 302
                        HttpURLConnection.HTTP_SEE_OTHER,       // 303
                        307,                                    // Temporary Redirect
                        308 -> {                                // Permanent Redirect
                            val location = connection.getHeaderField("Location")
                            if (location.isNullOrBlank()) {
                                throw Exception("重定向URL为空")
                            }

                            Log.e("WhitelistManager", "重定向到: $location")
                            // The next attempt requests the Location value as given, which must be
                            // an absolute URL for URL() to parse it.
                            currentUrl = location
                            redirectCount++

                            // 清理连接
                            connection.disconnect()

                            // 稍微延迟
                            if (redirectCount < maxRedirects) {
                                delay(300)
                            }
                        }

                        else -> {
                            throw Exception("HTTP错误: $responseCode")
                        }
                    }
                } catch (e: Exception) {
                    // With maxRedirects 3, an error is rethrown once the counter has reached 2.
                    if (redirectCount >= maxRedirects - 1) {
                        Log.e("WhitelistManager", "请求失败", e)
                        throw e
                    }
                    Log.w("WhitelistManager", "请求失败，准备重试", e)
                    redirectCount++
                    delay(1000) // 错误后延迟
                }
            }

            // Reached only when redirects use up all three attempts without a 200 response.
            throw Exception("超过最大重定向次数")
        }
    }

    // ==================== 缓存和存储管理 ====================
    // 判断缓存是否有效（24小时内）
    private fun isCacheValid(): Boolean {
        // An empty whitelist always counts as stale. Because memory starts empty after process
        // start, the first read always goes to the network or preferences even if the stored
        // timestamp is recent, and an empty cloud whitelist causes a refetch on every call.
        if (whitelistCache.isEmpty()) {
            return false
        }

        val lastUpdate = sharedPreferences.getLong(PREF_LAST_UPDATE, 0)
        val currentTime = System.currentTimeMillis()

        // Example: stored at T, a read at T+23h uses the cache and a read at T+25h refetches.
        return currentTime - lastUpdate < cacheValidityDuration
    }

    // 从本地存储加载白名单
    private fun loadFromLocalStorage(): List<String> {
        // Serves the offline and failure paths and does not populate whitelistCache.
        val json = sharedPreferences.getString(PREF_WHITELIST, null)
        return if (json != null) {
            try {
                gson.fromJson<List<String>>(
                    json,
                    object : TypeToken<List<String>>() {}.type
                )
            } catch (e: Exception) {
                Log.e("WhitelistManager", "解析本地存储失败", e)
                getDefaultWhitelist()
            }
        } else {
            getDefaultWhitelist()
        }
    }

    // 获取默认白名单（作为备用）
    private fun getDefaultWhitelist(): List<String> {
        // Returned when nothing is stored or the stored JSON cannot be parsed; entries are matched
        // as substrings by isUrlInWhitelist.
        return listOf(
            "about:blank",
            "file:///android_asset",
            "http://localhost",
            "m.baidu.com",
            "quark.sm",
            "bing.com",
            "iqiyi.com",
            "sogou.com",
            "so.m.sm.cn",
            "youku.com"
        )
    }

    // 获取默认的quickShowContent
    private fun getDefaultQuickShowContent(): List<String> {
        return listOf(
            "play"
        )
    }

    // 获取默认的doNotPlayContent
    private fun getDefaultDoNotPlayContent(): List<String> {
        // Fallback when doNotPlayContent is missing from preferences or cannot be parsed.
        return listOf(
            "donotplaycontent"
        )
    }

    // 更新缓存和持久化存储
    private fun updateCache(whitelistData: WhitelistData, version: Int) {
        // 更新内存缓存
        whitelistCache = whitelistData.whitelist
        // The list is replaced wholesale, so URLs still waiting in pendingUrls drop out of this
        // cache until they are uploaded.
        quickShowContentCache = whitelistData.quickShowContent
        doNotPlayContentCache = whitelistData.doNotPlayContent
        
        // 更新searchKeywordsCache，如果云端没有则使用默认值
        searchKeywordsCache = whitelistData.searchKeywords ?: DEFAULT_SEARCH_KEYWORDS

        // 持久化存储
        sharedPreferences.edit().apply {
            putString(PREF_WHITELIST, gson.toJson(whitelistData.whitelist))
            putString("quickShowContent", gson.toJson(whitelistData.quickShowContent))
            putString("doNotPlayContent", gson.toJson(whitelistData.doNotPlayContent))
            // Stores the resolved map, so defaults are persisted when the cloud file has no
            // searchKeywords.
            putString("searchKeywords", gson.toJson(searchKeywordsCache))
            // The timestamp restarts the 24-hour window on both fetches and uploads.
            putLong(PREF_LAST_UPDATE, System.currentTimeMillis())
            putInt(PREF_VERSION, version)
            // Memory is already updated; apply() persists the changes asynchronously.
            apply()
        }

        Log.e("WhitelistManager", "白名单已更新: $whitelistCache, 快捷匹配网址名单已更新：$quickShowContentCache, 版本: $version")
    }

    // 网络检查
    private fun isNetworkAvailable(): Boolean {
        // Querying the active network needs the ACCESS_NETWORK_STATE permission, and only the
        // internet capability is checked, not whether the connection works.
        val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // 清除缓存
    fun clearCache() {
        // The pending queue, the stored token and the in-memory keyword map are left as they are.
        whitelistCache = emptyList()
        quickShowContentCache = emptyList()
        doNotPlayContentCache = emptyList()
        sharedPreferences.edit()
            .remove(PREF_WHITELIST)
            .remove("quickShowContent")
            .remove("doNotPlayContent")
            .remove("searchKeywords")
            .remove(PREF_LAST_UPDATE)
            .remove(PREF_VERSION)
            .apply()
    }
}
