/*
 * Bridges a WebView page's P2P-enabled Hls.js player to Kotlin: it injects scripts, receives their
 * callbacks through a JavaScript interface named CDNByeBridge, and exposes playback statistics as
 * a StateFlow. Construction registers the bridge and starts a main-looper poll that, once the page
 * reports readiness, asks the page for engine stats every second. The readiness flag set by
 * onP2PReady is shared with processM3U8Url, which waits up to five seconds for it before rewriting
 * an .m3u8 URL in the page. Callers should call injectP2PScript after loading a page and onDestroy
 * when done.
 */
package com.draveLio.androidApp.util

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.log10
import kotlin.math.pow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

class CDNByeManager private constructor(private val webView: WebView) {
    companion object {
        private const val TAG = "CDNByeManager"
        /**
         * Delay in milliseconds between self-reposted polls of the monitor runnable.
         */
        private const val DEFAULT_MONITOR_INTERVAL = 1000L // 每秒更新一次

        @Volatile
        private var instance: CDNByeManager? = null

        /**
         * Later calls return the first instance and ignore their webView argument until onDestroy
         * clears it.
         */
        fun getInstance(webView: WebView): CDNByeManager {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second check inside the lock stops two racing threads from each building
            // one.
            return instance ?: synchronized(this) {
                instance ?: CDNByeManager(webView).also { instance = it }
            }
        }
    }

    // P2P统计信息数据类
    data class P2PStats(
        val peers: Int = 0,
        val httpDownloaded: Long = 0,
        val p2pDownloaded: Long = 0,
        val p2pUploaded: Long = 0,
        val downloadSpeed: Long = 0,
        val uploadSpeed: Long = 0,
        val timestamp: Long = System.currentTimeMillis()
    ) {
        /**
         * Share of downloaded bytes that came over P2P, for example 100 P2P and 300 HTTP gives
         * 0.25, shown as 25.0%; with nothing downloaded it is 0 rather than a division by zero.
         */
        private val p2pRatio: Float
            get() {
                val total = httpDownloaded + p2pDownloaded
                return if (total > 0) p2pDownloaded.toFloat() / total else 0f
            }

        companion object {
            /**
             * Missing keys fall back to 0 via optInt/optLong, so partial JSON still yields stats;
             * timestamp is always the parse time, not a value from the JSON.
             */
            fun fromJson(jsonStr: String): P2PStats {
                return try {
                    val json = JSONObject(jsonStr)
                    P2PStats(
                        peers = json.optInt("peers", 0),
                        httpDownloaded = json.optLong("httpDownloaded", 0),
                        p2pDownloaded = json.optLong("p2pDownloaded", 0),
                        p2pUploaded = json.optLong("p2pUploaded", 0),
                        downloadSpeed = json.optLong("downloadSpeed", 0),
                        uploadSpeed = json.optLong("uploadSpeed", 0)
                    )
                } catch (e: Exception) {
                    // Malformed JSON is logged and replaced by an all-zero record, so callers
                    // never see an exception from parsing.
                    Log.e(TAG, "解析P2P统计信息失败", e)
                    P2PStats()
                }
            }
        }

        override fun toString(): String {
            return """
                P2P统计:
                - 连接节点: $peers
                - HTTP下载: ${formatBytes(httpDownloaded)}
                - P2P下载: ${formatBytes(p2pDownloaded)}
                - P2P上传: ${formatBytes(p2pUploaded)}
                - 下载速度: ${formatBytes(downloadSpeed)}/s
                - 上传速度: ${formatBytes(uploadSpeed)}/s
                - P2P比率: ${String.format("%.1f", p2pRatio * 100)}%
            """.trimIndent()
        }

        /**
         * Picks the unit by the base-1024 logarithm, for example 1536 bytes gives log 1.058, so
         * group 1 and "1.5 KB".
         */
        private fun formatBytes(bytes: Long): String {
            // Zero and negative values return early because log10 is undefined for them.
            if (bytes <= 0) return "0 B"
            val units = arrayOf("B", "KB", "MB", "GB", "TB")
            val digitGroups = (log10(bytes.toDouble()) / log10(1024.0)).toInt()
            return String.format("%.1f %s", bytes / 1024.0.pow(digitGroups.toDouble()), units[digitGroups])
        }
    }

    // P2P统计信息流
    private val _p2pStats = MutableStateFlow<P2PStats?>(null)
    /**
     * Holds null until the first stats arrive and again after onDestroy; collectors get only the
     * latest value.
     */
    val p2pStats: StateFlow<P2PStats?> = _p2pStats

    // 主线程Handler
    private val mainHandler = Handler(Looper.getMainLooper())

    // P2P统计信息监控Handler
    private var monitorHandler: Handler? = null
    /**
     * Kept so stopMonitoring can remove exactly this self-reposting runnable from the handler.
     */
    private var monitorRunnable: Runnable? = null

    // P2P引擎是否已初始化
    private val p2pInitialized = AtomicBoolean(false)
    
    // 同步锁对象
    private val initializationLock = Object()
    
    // URL处理回调
    private val urlCallbacks = mutableMapOf<String, (String) -> Unit>()
    
    // 监控状态
    private var isMonitoring = AtomicBoolean(false)

    // 初始化
    init {
        Log.d(TAG, "CDNByeManager 初始化")
        // The bridge must be registered before any injected script calls CDNByeBridge; Android
        // exposes an added interface only after the page next loads.
        setupJavascriptInterface()
        startMonitoring()
    }

    // 定期更新P2P统计信息
    private fun startMonitoring() {
        // Guards against starting a second polling chain, which would double the query rate.
        if (isMonitoring.get()) return

        monitorHandler = Handler(Looper.getMainLooper())
        monitorRunnable = object : Runnable {
            override fun run() {
                // Until the page calls onP2PReady, each tick does nothing but reschedule itself.
                if (p2pInitialized.get()) {
                    updateP2PStats()
                }
                // Reposting from inside run keeps the loop alive until stopMonitoring removes the
                // pending callback.
                monitorHandler?.postDelayed(this, DEFAULT_MONITOR_INTERVAL)
            }
        }

        // The first tick runs as soon as the main looper gets to it, then every
        // DEFAULT_MONITOR_INTERVAL.
        monitorHandler?.post(monitorRunnable!!)
        isMonitoring.set(true)
    }

    // 更新P2P统计信息
    private fun updateP2PStats() {
        // Posted to the WebView so evaluateJavascript runs on the UI thread.
        webView.post {
            // Reads counters from window.hlsInstance.p2pEngine and reports them through
            // onP2PStats, which updates the flow; returns null when no engine exists yet.
            val script = """
                (function() {
                    try {
                        if (!window.hlsInstance || !window.hlsInstance.p2pEngine) {
                            return null;
                        }
                        
                        const engine = window.hlsInstance.p2pEngine;
                        const stats = {
                            peers: engine.peers ? engine.peers.length : 0,
                            httpDownloaded: engine.totalHTTPDownloaded || 0,
                            p2pDownloaded: engine.totalP2PDownloaded || 0,
                            p2pUploaded: engine.totalP2PUploaded || 0,
                            downloadSpeed: engine.downloadSpeed || 0,
                            uploadSpeed: engine.uploadSpeed || 0
                        };
                        
                        CDNByeBridge.onP2PStats(JSON.stringify(stats));
                        return stats;
                    } catch(e) {
                        CDNByeBridge.onP2PError('获取P2P统计信息失败: ' + e.toString());
                        return null;
                    }
                })();
            """.trimIndent()

            // The callback gets the script's return value as JSON text, so an absent engine shows
            // up as the string "null" and is not logged.
            webView.evaluateJavascript(script) { result ->
                if (result != "null") {
                    Log.d(TAG, "P2P实时统计: $result")
                }
            }
        }
    }

    // 停止监控
    fun stopMonitoring() {
        // Removing the pending post ends the loop; clearing isMonitoring afterwards lets a later
        // start build a fresh chain.
        monitorRunnable?.let { runnable ->
            monitorHandler?.removeCallbacks(runnable)
        }
        monitorHandler = null
        monitorRunnable = null
        isMonitoring.set(false)
    }

    // 设置JavaScript接口
    @Synchronized
    private fun setupJavascriptInterface() {
        Log.d(TAG, "开始设置JavaScript接口")
        // Methods of this object are called from the page under the name CDNByeBridge and run on a
        // WebView background thread, not the main thread.
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun onP2PReady() {
                // Setting the flag under initializationLock and calling notifyAll wakes any thread
                // waiting in processM3U8Url right away instead of at its timeout.
                synchronized(initializationLock) {
                    p2pInitialized.set(true)
                    initializationLock.notifyAll()
                    Log.d(TAG, "CDNBye P2P引擎初始化完成 [JavaScript回调]")
                }
            }

            @JavascriptInterface
            fun onP2PStats(stats: String) {
                Log.d(TAG, "P2P统计信息: $stats")
                try {
                    // fromJson already absorbs parse errors, so stats from both the polling script
                    // and the STATS_UPDATE listener land in the flow.
                    val p2pStats = P2PStats.fromJson(stats)
                    _p2pStats.value = p2pStats
                } catch (e: Exception) {
                    Log.e(TAG, "处理P2P统计信息失败", e)
                }
            }

            @JavascriptInterface
            fun onP2PError(error: String) {
                Log.e(TAG, "P2P错误 [JavaScript回调]: $error")
            }
            
            @JavascriptInterface
            fun onDebug(message: String) {
                Log.d(TAG, "P2P调试信息 [JavaScript回调]: $message")
            }
        }, "CDNByeBridge")
        Log.d(TAG, "JavaScript接口设置完成")
    }

    // 注入CDNBye P2P脚本
    fun injectP2PScript() {
        // First logs the page's environment, then runs the loader; both evaluations are
        // asynchronous and are not awaited.
        Log.d(TAG, "准备注入CDNBye P2P脚本")
        
        // 检查WebView环境
        webView.evaluateJavascript("""
            (function() {
                return {
                    hasHls: typeof Hls !== 'undefined',
                    hasCDNBye: typeof CDNBye !== 'undefined',
                    hasDocument: typeof document !== 'undefined',
                    readyState: document.readyState
                };
            })();
        """.trimIndent()) { result ->
            Log.d(TAG, "WebView环境检查结果: $result")
        }

        Log.d(TAG, "开始执行注入脚本")
        // If the global already exists it reports ready at once; otherwise it appends a script tag
        // whose onload builds window.hlsInstance, hooks ERROR and STATS_UPDATE, and then calls
        // onP2PReady.
        val script = """
            (function() {
                try {
                    CDNByeBridge.onDebug('开始初始化CDNBye...');
                    
                    // 检查是否已经加载
                    if (window.CDNBye) {
                        CDNByeBridge.onDebug('CDNBye已存在，跳过加载');
                        CDNByeBridge.onP2PReady();
                        return 'CDNBye已存在';
                    }
                    
                    // 检查Hls.js是否存在
                    if (typeof Hls !== 'undefined') {
                        CDNByeBridge.onDebug('Hls.js已存在');
                    } else {
                        CDNByeBridge.onDebug('正在加载Hls.js...');
                    }
                    
                    // 创建script元素
                    var script = document.createElement('script');
                    script.type = 'text/javascript';
                    script.src = 'https://cdn.jsdelivr.net/npm/cdnbye@latest';
                    
                    script.onload = function() {
                        CDNByeBridge.onDebug('CDNBye脚本加载完成');
                        try {
                            // 初始化Hls实例
                            if (typeof Hls === 'undefined') {
                                throw new Error('Hls未定义');
                            }
                            
                            window.hlsInstance = new Hls({
                                debug: true,
                                p2pConfig: {
                                    live: false,
                                    announce: "https://tracker.cdn-bay.wiki/v1",
                                    wsSignalerAddr: "wss://signal.cdn-bay.wiki/v1",
                                    maxBufSize: {
                                        pc: 1024 * 1024 * 1024,  // 1GB
                                        mobile: 512 * 1024 * 1024  // 512MB
                                    },
                                    logLevel: 'debug',
                                    webRTCConfig: {
                                        iceServers: [
                                            { urls: 'stun:stun.l.google.com:19302' },
                                            { urls: 'stun:global.stun.twilio.com:3478' }
                                        ],
                                        sdpSemantics: 'unified-plan'
                                    }
                                }
                            });
                            
                            CDNByeBridge.onDebug('Hls实例创建成功');
                            
                            // 添加事件监听
                            window.hlsInstance.on(Hls.Events.ERROR, function(event, data) {
                                CDNByeBridge.onP2PError('Hls错误: ' + JSON.stringify(data));
                            });
                            
                            window.hlsInstance.on(Hls.Events.STATS_UPDATE, function(event, data) {
                                CDNByeBridge.onP2PStats(JSON.stringify(data));
                            });
                            
                            CDNByeBridge.onP2PReady();
                            return 'CDNBye初始化成功';
                        } catch(e) {
                            CDNByeBridge.onP2PError('初始化失败: ' + e.toString());
                            return '初始化失败: ' + e.toString();
                        }
                    };
                    
                    script.onerror = function(e) {
                        CDNByeBridge.onP2PError('脚本加载失败: ' + e.toString());
                        return '脚本加载失败';
                    };
                    
                    CDNByeBridge.onDebug('正在添加CDNBye脚本到页面...');
                    document.head.appendChild(script);
                    return '开始加载CDNBye脚本';
                } catch(e) {
                    CDNByeBridge.onP2PError('注入过程出错: ' + e.toString());
                    return '注入失败: ' + e.toString();
                }
            })();
        """.trimIndent()

        // The logged result is only the outer function's return; success or failure of the later
        // script load arrives through onP2PReady or onP2PError.
        webView.evaluateJavascript(script) { result ->
            Log.d(TAG, "CDNBye脚本注入结果: $result")
        }
    }

    // 处理M3U8 URL
    @Synchronized
    fun processM3U8Url(url: String, callback: (String) -> Unit) {
        Log.d(TAG, "开始处理M3U8 URL: $url")
        
        // Fast path: once the engine is ready the URL is handled on the calling thread without
        // spawning a waiter.
        if (!p2pInitialized.get()) {
            Log.w(TAG, "P2P引擎未初始化，等待初始化...")
            // A separate thread blocks so the caller, often the main thread, is not held while
            // waiting.
            Thread {
                synchronized(initializationLock) {
                    // Remaining wait budget in milliseconds out of five seconds in total.
                    var retryCount = 5000L
                    val startTime = System.currentTimeMillis()
                    
                    // The loop also absorbs spurious wakeups; because it exits when the budget
                    // reaches zero or below, wait is never called with 0, which would mean waiting
                    // forever.
                    while (!p2pInitialized.get() && retryCount > 0) {
                        try {
                            initializationLock.wait(retryCount)
                            // Recomputed from the start time, for example a wakeup at 1200 ms
                            // leaves 3800 ms for the next wait.
                            retryCount = 5000L - (System.currentTimeMillis() - startTime)
                        } catch (e: InterruptedException) {
                            // An interrupt ends the wait early, and the URL is then handled by the
                            // flag's current value.
                            break
                        }
                    }
                    
                    // Posting to the main thread makes the callback run there whether or not
                    // initialization succeeded.
                    mainHandler.post {
                        if (p2pInitialized.get()) {
                            Log.d(TAG, "P2P引擎初始化成功，处理URL")
                            processUrlInternal(url, callback)
                        } else {
                            Log.w(TAG, "P2P引擎初始化超时，使用原始URL")
                            // On timeout the caller still gets a usable URL, the unchanged
                            // original.
                            callback(url)
                        }
                    }
                }
            }.start()
            return
        }
        
        processUrlInternal(url, callback)
    }
    
    /**
     * Non-.m3u8 URLs call back synchronously on the calling thread; .m3u8 URLs call back later on
     * the main thread.
     */
    private fun processUrlInternal(url: String, callback: (String) -> Unit) {
        // The check is on the whole string, so a URL with a query such as "a.m3u8?x=1" is passed
        // through unchanged.
        if (!url.endsWith(".m3u8", ignoreCase = true)) {
            Log.d(TAG, "非M3U8链接，跳过P2P处理: $url")
            callback(url)
            return
        }
        
        // URL作为转义后的JS字符串字面量嵌入脚本
        val quotedUrl = JSONObject.quote(url)
        // Replaces window.hlsInstance with a new instance that has no listeners attached here, so
        // later stats come only from polling; the URL gains p2p=1, a random peer_id and a ts
        // timestamp, and any error returns the original URL.
        val script = """
            (function() {
                try {
                    CDNByeBridge.onDebug('开始处理URL: ' + $quotedUrl);
                    
                    // 检查HLS实例
                    if (typeof Hls === 'undefined') {
                        throw new Error('Hls未定义');
                    }
                    
                    // 创建新的HLS实例
                    if (window.hlsInstance) {
                        window.hlsInstance.destroy();
                        CDNByeBridge.onDebug('已销毁旧的HLS实例');
                    }
                    
                    window.hlsInstance = new Hls({
                        debug: true,
                        p2pConfig: {
                            live: false,
                            announce: "https://tracker.cdn-bay.wiki/v1",
                            wsSignalerAddr: "wss://signal.cdn-bay.wiki/v1",
                            maxBufSize: {
                                pc: 1024 * 1024 * 1024,
                                mobile: 512 * 1024 * 1024
                            },
                            logLevel: 'debug',
                            webRTCConfig: {
                                iceServers: [
                                    { urls: 'stun:stun.l.google.com:19302' },
                                    { urls: 'stun:global.stun.twilio.com:3478' }
                                ]
                            }
                        }
                    });
                    
                    // 构建P2P URL
                    const urlObj = new URL($quotedUrl);
                    urlObj.searchParams.set('p2p', '1');
                    urlObj.searchParams.set('peer_id', 'peer_' + Math.random().toString(36).substr(2));
                    urlObj.searchParams.set('ts', Date.now());
                    
                    const p2pUrl = urlObj.toString();
                    CDNByeBridge.onDebug('转换后的URL: ' + p2pUrl);
                    
                    // 加载源
                    window.hlsInstance.loadSource(p2pUrl);
                    CDNByeBridge.onDebug('已加载新的源');
                    
                    return p2pUrl;
                } catch(e) {
                    CDNByeBridge.onP2PError('处理URL失败: ' + e.toString());
                    return $quotedUrl;
                }
            })();
        """.trimIndent()
        
        webView.post {
            // The result is the JSON form of the returned string, so a plain URL comes back
            // wrapped in double quotes.
            webView.evaluateJavascript(script) { result ->
                val finalUrl = result.trim('"')
                Log.d(TAG, "P2P URL处理结果: $url -> $finalUrl")
                callback(finalUrl)
            }
        }
    }

    // 资源清理
    fun onDestroy() {
        // Stops polling first so no tick can repopulate the stats after they are cleared.
        stopMonitoring()
        _p2pStats.value = null
        // Dropping the singleton makes the next getInstance build a new manager, which registers
        // the bridge and starts polling again.
        instance = null
    }
}
