/*
 * Loads one page in a hidden AgentWeb-backed view and watches the resources the page requests for
 * video URLs. loadUrl stores the callback and the start URL, then builds AgentWeb with this view
 * as parent and with the two clients below. Those clients fill the shared state: the page title,
 * the page URL, the set of seen URLs and the DetectedVideoInfo queue. A VideoSnifferUtil gets the
 * queue, the found-info map and the callback as soon as a resource URL ends in .m3u8, .mp4 or
 * .avi. Failing that, it gets them when the page finishes with items still queued. destroy clears
 * this state and tears everything down once.
 */
package com.draveLio.androidApp

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import com.just.agentweb.AbsAgentWebSettings
import com.just.agentweb.AgentWeb
import com.just.agentweb.AgentWebView
import com.just.agentweb.IAgentWebSettings
import com.just.agentweb.WebChromeClient
import com.just.agentweb.WebViewClient
import com.draveLio.androidApp.entity.DetectedVideoInfo
import com.draveLio.androidApp.entity.VideoInfo
import com.draveLio.androidApp.interfaces.VideoCallback
import com.draveLio.androidApp.util.VideoFormatUtil
import com.draveLio.androidApp.util.VideoSnifferUtil
import java.util.Collections
import java.util.SortedMap
import java.util.TreeMap
import java.util.concurrent.LinkedBlockingQueue

class ParseVideoView(context: Context) : AgentWebView(context) {
    private var title: String? = null
    private var currentUrl: String? = null
    private var lastProcessedUrl: String? = null
    private var mAgentWeb: AgentWeb? = null
    private var callback: VideoCallback? = null
    private var isDestroyed = false
    private var initialUrl: String? = null  // 记录初始URL

    private val detectedTaskUrlQueue = LinkedBlockingQueue<DetectedVideoInfo>()
    /**
     * Wrapped with Collections.synchronizedSortedMap and passed, together with the queue, to every
     * VideoSnifferUtil this view creates.
     */
    private val foundVideoInfoMap: SortedMap<String, VideoInfo> = Collections.synchronizedSortedMap(TreeMap())
    /**
     * Remembers each URL that passes the video checks, so later requests for the same resource are
     * skipped.
     */
    private var foundUrls = mutableSetOf<String>()
    /**
     * Set only when a sniffer starts early from onLoadResource, and reset on each page start. It
     * stops onLoadResource from starting a second sniffer and stops onPageFinished from starting
     * one after an early start.
     */
    private var isSnifferStarted = false
    private val timeoutHandler = Handler(Looper.getMainLooper())

    private val mWebViewClient: WebViewClient = object : WebViewClient() {

        // 只允许加载初始URL，阻止跳转到其他地址
        override fun shouldOverrideUrlLoading(webView: WebView, webResourceRequest: WebResourceRequest): Boolean {
            val nextUrl = webResourceRequest.url.toString()
            // The comparison is an exact string match. A redirect or link to any other URL, even
            // the same page with a different query, returns true and is cancelled, so the view
            // stays on the start page.
            if (nextUrl == initialUrl) {
                // 如果要加载的URL和初始URL相同，则继续加载
                Log.e("ParseVideoView", "同个实例中，进入嗅探的URL和上次相同，继续加载: $nextUrl")
                return false
            } else {
                // 如果要加载的URL和初始URL不同，则阻止加载
                Log.e("ParseVideoView", "同个实例中，进入嗅探的URL和上次不同，阻止加载: $nextUrl")
                return true
            }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            currentUrl = url
            // Clearing the flag here lets each new page load start its own sniffer.
            isSnifferStarted = false
            Log.e("ParseVideoView","后台网页onpagestart加载中: $url")
        }

        override fun onPageFinished(webView: WebView, s: String) {
            super.onPageFinished(webView, s)
            Log.e("ParseVideoView","后台页面加载完成，是否已经前置发现视频链接: "+ isSnifferStarted)
            // Fallback path for when candidates were queued but none ended in a known suffix. It
            // does not set isSnifferStarted.
            if (!detectedTaskUrlQueue.isEmpty() && !isSnifferStarted) {

                val sniffer = VideoSnifferUtil(
                    detectedTaskUrlQueue = detectedTaskUrlQueue,
                    foundVideoInfoMap = foundVideoInfoMap,
                    maxSnifferCount = 5,
                    checkInterval = 1
                )
                callback?.let { callback ->
                    Log.e("ParseVideoView","后台页面加载完成，队列有疑似视频内容且前置未开启嗅探返回，返回最终嗅探内容")
                    sniffer.startSniffer(callback)
                }
            }

        }

        override fun onLoadResource(webView: WebView, url: String) {
            super.onLoadResource(webView, url)
            Log.e("ParseVideoView","后台正在加载资源: $url")
            // The .ts check lowercases the URL, but the suffix checks further down are
            // case-sensitive.
            if (!foundUrls.contains(url) && !url.lowercase().endsWith(".ts")) {
                // A URL passes if VideoFormatUtil recognises its extension or if it contains mp4,
                // m3u8 or .avi anywhere in it.
                if (!VideoFormatUtil.containsVideoExtension(MimeTypeMap.getFileExtensionFromUrl(url)) && !url.contains("mp4") && !url.contains("m3u8") && !url.contains(".avi")) return

                // The URL is recorded before the page URL and title are checked. If no title has
                // arrived yet, it is marked as seen and later requests for it are skipped without
                // ever being queued.
                foundUrls.add(url)
                Log.e("ParseVideoView", "检测到可能的视频URL: $url")
                val currentUrlWeb = currentUrl ?: return
                val titleWeb = title ?: return

                val taskUrl = DetectedVideoInfo(url, currentUrlWeb, titleWeb)
                detectedTaskUrlQueue.add(taskUrl)
                // 当检测到明确的视频链接时，立即返回检测到的链接
                if ((url.endsWith(".m3u8") || url.endsWith(".mp4") || url.endsWith(".avi")) && !isSnifferStarted) {
                    Log.e("ParseVideoView", "检测到明确的视频链接，立即启动清洗和返回: $url")
                    val sniffer = VideoSnifferUtil(
                        detectedTaskUrlQueue = detectedTaskUrlQueue,
                        foundVideoInfoMap = foundVideoInfoMap,
                        maxSnifferCount = 5,
                        checkInterval = 1
                    )
                    callback?.let {
                        // The flag is set before starting, so later resources on this page are
                        // only queued.
                        isSnifferStarted = true
                        sniffer.startSniffer(it)
                    }
                }
                return
            }
            Log.e("ParseVideoView", "已经加载过或跳过ts片段文件: $url")
        }
    }

    private val mWebChromeClient: WebChromeClient = object : WebChromeClient() {
        override fun onReceivedTitle(view: WebView, mTitle: String) {
            super.onReceivedTitle(view, mTitle)
            // Until this is set, onLoadResource marks candidates as seen but does not queue them.
            title = mTitle;
        }
    }

    fun loadUrl(url: String, callback: VideoCallback?) {
        // These are stored first; shouldOverrideUrlLoading compares against initialUrl for the
        // whole load.
        this.callback = callback
        this.initialUrl = url  // 保存初始URL

        Log.e("ParseVideoView", "进入提取视频播放地址页面")

        try {
            // 获取Activity实例
            val activity = context as? Activity ?: run {
                // A non-Activity context answers null at once; ParseVideo's constructor check
                // keeps its own calls off this path.
                callback?.videoInfo(null)
                return
            }

            // 使用Activity初始化AgentWeb
            mAgentWeb = AgentWeb.with(activity)
                .setAgentWebParent(this, ViewGroup.LayoutParams(-1, -1))
                .useDefaultIndicator()
                .setWebChromeClient(mWebChromeClient)
                .setWebViewClient(mWebViewClient)
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .apply {
                    // 获取WebSettings并配置
                    AbsAgentWebSettings.getInstance().apply {
                        webSettings?.apply {
                            // Autoplay without a user gesture is refused, HTTP content on HTTPS
                            // pages is blocked and the cache is not used.
                            mediaPlaybackRequiresUserGesture = true
                            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                            cacheMode = WebSettings.LOAD_NO_CACHE
                        }
                    }.let { setAgentWebWebSettings(it) }
                }
                .createAgentWeb()
                .ready()
                .go(url)
        } catch (e: Exception) {
            Log.e("ParseVideoView", "初始化AgentWeb失败", e)
            callback?.videoInfo(null)
        }
    }

    override fun destroy() {
        Log.e("ParseVideoView","进入parsevideoview的销毁")
        // isDestroyed is set before any teardown, so teardown runs at most once per instance.
        if (isDestroyed) return

        isDestroyed = true
        // This is the single-argument WebView.loadUrl, not the two-argument overload above, so no
        // AgentWeb is rebuilt and the callback is left alone.
        loadUrl("about:blank")

        // 清除所有消息和回调
        timeoutHandler.removeCallbacksAndMessages(null)

        // 清除所有数据
        detectedTaskUrlQueue.clear()
        foundVideoInfoMap.clear()
        foundUrls.clear()
        isSnifferStarted = false
        currentUrl = null
        initialUrl = null

        lastProcessedUrl = null

        // 停止加载
        stopLoading()

        // 销毁AgentWeb
        mAgentWeb?.apply {
            // AgentWeb's own destroy runs before this view's super.destroy.
            destroy()
        }

        super.destroy()
    }

    override fun stopLoading() {
        // 通过JS停止页面加载
        evaluateJavascript("window.stop();", null)
        // 停止其他加载
        super.stopLoading()
    }
}
