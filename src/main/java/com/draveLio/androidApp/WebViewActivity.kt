/*
 * Runs an in-app browser screen around one WebView: it loads a URL, a media link or a keyword
 * search from the launching Intent, then steers navigations through its WebViewClient and watches
 * progress through its WebChromeClient. Each page start resets per-page video state. On page
 * finish, unless the host is on a preset list or an episode click is pending, a detection script
 * answers true or false; that answer sets the analyze button and, through VideoPageRenderer, video
 * mode. Resource URLs seen while loading go to MediaUrlDetector and are validated off the main
 * thread as playback candidates. The radio bar, search box and error page share lastSearchKeyword
 * and lastSearchEngine, which feed performSearch, and a failed main-frame load shows an error
 * layout whose five-second countdown falls back to a search. Lifecycle callbacks pause and resume
 * the WebView and its JavaScript, and onDestroy tears down handlers, the renderer, the WebView and
 * cached files in that order.
 */
package com.draveLio.androidApp

import android.annotation.SuppressLint
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.umeng.analytics.MobclickAgent
import com.draveLio.androidApp.tt.UIUtils
import com.draveLio.androidApp.umeng.UmengManger
import com.draveLio.androidApp.updateversion.VersionCheckService
import com.draveLio.androidApp.util.MediaUrlDetector
import com.draveLio.androidApp.util.SwipeGuideManager
import com.draveLio.androidApp.util.WhitelistManager

import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Several fields and methods below are internal or public instead of private, so code elsewhere in
 * the module can read or change them, and their meaning has to stay in step with those users.
 * Nearly all state is plain mutable fields read and written from WebView callbacks, listeners and
 * posted runnables.
 */
class WebViewActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    internal lateinit var searchInput: EditText // 底部搜索框
    private lateinit var btnRetry: Button // 错误重试按钮
    private lateinit var btnSearch: Button
    private lateinit var errorLayout: View
    private lateinit var errorPageTitle: TextView
    private lateinit var contentContainer: FrameLayout
    private lateinit var searchEngineBar: FrameLayout
    private lateinit var bottomtopborder: View // 底部栏顶部分割线
    private lateinit var loadingLogo: ImageView // 初始logo加载图
    internal lateinit var loadingProgress: ProgressBar // 渲染视频页面进度条
    internal lateinit var loadingLayout: RelativeLayout // 加载进度条布局
    internal lateinit var mainContainer: SwipeRefreshLayout //下拉刷新
    private lateinit var btnAnalyze: ImageButton // 底部栏解析按钮
    internal lateinit var bannerCard: CardView // 底部广告卡片布局
    internal lateinit var bannerContainer: FrameLayout // 底部广告内容布局
    private lateinit var swipeGuideOverlay: View // 滑动指引布局
    private lateinit var guideManager: SwipeGuideManager // 滑动指引俄工具类
    internal lateinit var videoPageRenderer: VideoPageRenderer // 加载视频页面的工具类
    private lateinit var mediaUrlDetector: MediaUrlDetector
    internal lateinit var adBlockHelper: AdBlockHelper // 广告拦截管理类
    internal lateinit var whitelistManager: WhitelistManager // 白名单管理器
    /**
     * Collects Handlers whose pending work must be dropped when the activity goes away;
     * clearHandlers empties each one and then the list, from onDestroy. In the code shown here
     * only the progress-check handler from setupWebChromeClient is added.
     */
    private var handlers: MutableList<Handler> = mutableListOf()
    /**
     * Updated with the wall-clock time of every ACTION_UP that passes through dispatchTouchEvent.
     */
    private var touchEndTime = 0L // 记录触摸事件结束时间
    /**
     * onDestroy removes its pending callbacks and then sets it to null.
     */
    private var progressHandler: Handler? = null
    /**
     * Internal, so code outside this class can set them; onDestroy sets this timer and the two
     * runnables below to null.
     */
    internal var progressStuckTimer: Handler? = null
    internal var stuckSlowRunnable: Runnable? = null
    internal var stuckErrorRunnable: Runnable? = null
    /**
     * Reset to false in onProgressChanged each time a load reaches 100.
     */
    internal var slowToastShown = false // 初始化标记
    /**
     * Seconds left on the error page before updateCountDown searches by itself; showErrorLayout
     * resets it to 5 and each tick lowers it by one.
     */
    private var remainingSeconds = 5 // 第一页全网搜该网页倒计时
    /**
     * Owns the countdown's delayed callbacks. showErrorLayout clears the old handler's queue
     * before making a new one, so only one countdown chain is pending at a time; onBackPressed and
     * onDestroy clear it to stop the chain.
     */
    private var countDownHandler: Handler? = null

    private val TOUCH_THRESHOLD = 1000L
    internal var lastRecordedProgress = -1 // 记录加载进度
    /**
     * Position and time of the last ACTION_DOWN; ACTION_MOVE measures distance from this point to
     * decide whether the gesture is still a click.
     */
    private var lastTouchTime = 0L
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    /**
     * Refreshed by the WebView scroll listener installed in setupWebViewScrollDetection.
     */
    private var lastScrollTime = 0L
    private var lastResourceTime = 0L
    /**
     * Raw mttbrowser URL last rewritten by handleMttBrowserProtocol; the same URL arriving again
     * right after is skipped so it is not loaded twice.
     */
    private var lastProcessedMttUrl: String? = null
    /**
     * Movement threshold in view pixels for dispatchTouchEvent: more than 10 on either axis since
     * ACTION_DOWN turns the touch into a swipe.
     */
    private val TOUCH_SLOP = 10f
    private val AFTER_TOUCH_PROTECTION_TIME = 1500L
    /**
     * Guards createWindowSnapshot against a second tap while a snapshot is pending; it is reset in
     * the snapshot's finally block, in its outer catch, and on every onPause.
     */
    private var isCreatingWindow = false // 防止快速点击
    /**
     * Set by updateUIBasedOnCurrentPage from the current URL; it picks the resultpage or
     * detailpage label for analytics and decides whether the engine bar is shown.
     */
    private var isSearchPage = false // 是否为搜索引擎结果页
    /**
     * Public. While true, shouldOverrideUrlLoading blocks every navigation that reaches its scheme
     * check, and a finished page with no detected video leaves the mode unless its URL contains
     * search.baidu.com.
     */
    var isInVideoMode = false  // 是否处于视频模式
    /**
     * Only ever set to true, by either error-page button; once set, later countdowns end without
     * the automatic search.
     */
    private var hasPerformedSearch = false // 是否执行过网页搜索
    /**
     * True after onBackPressed starts a history step; cleared again when a new navigation or
     * search begins.
     */
    internal var isUserBack = false // 用户是否点击返回按钮
    /**
     * Raised when a navigation targets m.baidu.com; while raised, shouldOverrideUrlLoading lets
     * the WebView follow links itself instead of reloading them, and onPageStarted lowers it once
     * a page outside that host starts.
     */
    private var isBaiduRedirect = false // 百度跳转
    /**
     * URL of the page that last started, written in onPageStarted. shouldOverrideUrlLoading
     * compares new links with it to drop repeated taps; performSearch and onBackPressed set it to
     * null so the next navigation is not taken for a repeat.
     */
    var currentUrl: String? = null // 加载的详情页链接
    /**
     * Starts from the Intent extra, falls back to the stored app-wide setting, and is then
     * overridden by saved instance state. VideoPageRenderer receives the value read before that
     * override, because initializeViews runs first in onCreate.
     */
    private var isIncognito = false // 无痕模式表示
    private var isFromFavorite = false // 是否来自底部收藏
    private var isFromSearch = false
    private var mPageId: String? = null
    /**
     * Page source and type from the launching Intent; in this class both are passed only to
     * analytics calls.
     */
    private var mPageSource: String? = null
    private var mType: String? = null
    /**
     * Keeps showErrorLayout from running twice for one failure; hideErrorLayout clears it.
     */
    private var isInErrorPage = false // 是否在错误页面
    /**
     * Set when the detection script answers true. It is cleared on each page start, a search typed
     * into the box, a history step, a retry search and an error, and it decides whether the
     * analyze button is widened.
     */
    var hasVideoContent = false // 检测到视频等模板
    var enterByEpisodeDetected = false // 用户是否通过“剧集”按钮切换过播放源/模板
    /**
     * Click marker: ACTION_DOWN raises it, moving past TOUCH_SLOP lowers it, and
     * shouldOverrideUrlLoading lowers it on each navigation that reaches its scheme check, raising
     * it again only for the m.baidu.com pass-through.
     */
    private var isUserClick = false  // 用户点击标记
    /**
     * Coroutine validating media candidates; feedVideoUIWithBestPlayable runs at most one at a
     * time, and onPageStarted cancels it so results for an old page are not written.
     */
    private var validatingJob: Job? = null
    /**
     * Validated playback candidates keyed by page URL, best first. onPageStarted removes the entry
     * for the starting URL, so reloading or revisiting a page validates again.
     */
    private val validatedCache = mutableMapOf<String, List<String>>()
    /**
     * Kept so onDestroy's posted teardown can destroy the ad.
     */
    private var mBannerAd: TTNativeExpressAd? = null
    /**
     * Set in pageFinishedTask: true when the whole URL contains wap, m, v or mobile anywhere,
     * since the group is wrapped in .* on both sides. When true, the ad-blocking scripts are
     * injected into the finished page before detection.
     */
    private var isCleanedUrl = false // 记录当前页是否已处理过清理

    /**
     * Created on first use; supplies the engine for the start-up keyword search and the remote
     * engine config used by updateSearchEngineSelection.
     */
    private val versionCheckService by lazy { VersionCheckService.getInstance(applicationContext) } //检查版本更新参数
    /**
     * Engine key to a pair of host fragment and query parameter name. An address counts as that
     * engine's result page when its host contains the fragment and, for the stricter checks, the
     * parameter is present: an m.baidu.com address carrying word=cats matches baidu. The five
     * pairs all differ, which updateSearchEngineByUrl relies on when it maps a pair back to its
     * key.
     */
    private val searchEnginePatterns = mapOf(
        "bing" to Pair("cn.bing.com", "q"),
        "baidu" to Pair("m.baidu.com", "word"),
        "quark" to Pair("quark.sm.cn", "q"),
        "shenma" to Pair("so.m.sm.cn", "q"),
        "sogou" to Pair("m.sogou.com", "keyword")
    )
    /**
     * Engine used when performSearch gets none; null falls back to sogou. URL sync sets it to the
     * engine of a matched results page, and the error countdown and handleRetrySearch force it to
     * shenma.
     */
    private var lastSearchEngine: String? = null
    /**
     * Keyword reused by engine switches, retries and the error-page search; empty means none yet,
     * and the radio listener ignores blank values.
     */
    private var lastSearchKeyword: String = ""
    private var isSyncingEngineRadio = false // 按URL同步单选按钮时不触发搜索

    /**
     * Screenshot folder in the cache dir, created on first access. clearScreenshotCache in
     * onDestroy deletes its files but keeps the folder.
     */
    private val screenshotDir: File by lazy {
        File(cacheDir, "screenshots").apply {
            if (!exists()) mkdirs() // 确保目录存在
        }
    }

    /**
     * Setup order matters: initializeViews must run before setupWebView because the clients use
     * the renderer and ad-block helper it builds, and the Intent is handled in a posted block so
     * the first load starts on a later main-looper turn, after every client and listener is in
     * place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        mPageSource = intent.getStringExtra("key_page_source")
        mType = intent.getStringExtra("key_page_type")
        // Kept in the property as a fallback for updateUIBasedOnCurrentPage while webView.url is
        // still null; the posted block below reads the same extra again into a local.
        fromUrl = intent.getStringExtra("URL") ?: null
        // The per-launch extra wins; without it the stored app-wide setting is used.
        isIncognito = intent.getBooleanExtra("IS_INCOGNITO", loadGlobalIncognitoState())
        isFromFavorite = intent.getBooleanExtra("FROM_FAVORITE", false)
        initializeViews()
        initSwipeGuide()
        setupWebView()
        setupErrorButtons()
        setupSearchEngines()
        setupBottomBar()
        loadBannerAd()
        // None of the setup calls above read it; addCurrentPlayUrl is its only user in this class.
        whitelistManager = WhitelistManager.getInstance(this)

        // Saved state, present after a configuration change or process recreation, overrides both
        // sources above.
        savedInstanceState?.let {
            isIncognito = it.getBoolean("is_incognito", isIncognito) // 恢复无痕状态
        }
        // Created after the WebView client that reads it is installed; the client's onLoadResource
        // fires only once a load begins, and the first load begins in the posted block below.
        mediaUrlDetector = MediaUrlDetector()
        // The overlay stays up until onProgressChanged reports 100 or an error hides it; if the
        // Intent carries neither URL nor query, nothing loads and it stays.
        loadingLayout.visibility = View.VISIBLE
        // 在主线程中处理启动参数
        Handler(Looper.getMainLooper()).post {
            // 详情页URL处理逻辑
            val fromUrl = intent.getStringExtra("URL")
            val isLocalVideo = intent.getBooleanExtra("is_local_video", false)
            val localVideoTitle = intent.getStringExtra("local_video_title")

            // Precedence: a non-empty URL extra wins over SEARCH_QUERY. A local video goes
            // straight to the renderer, a link whose text contains .m3u8 or .mp4 anywhere is
            // rendered as a video page, and anything else loads in the WebView.
            if (!fromUrl.isNullOrEmpty()) {
                if (isLocalVideo) {
                    videoPageRenderer.processLocalVideo(fromUrl, localVideoTitle ?: "本地视频")
                    return@post
                }
                if (fromUrl.contains(".m3u8") || fromUrl.contains(".mp4")) {
                    videoPageRenderer.processVideoPage(fromUrl)
                } else {
                    webView.loadUrl(fromUrl)
                }
                return@post
            }
            // With no URL and no query, the block ends without loading anything.
            val searchQuery = intent.getStringExtra("SEARCH_QUERY") ?: return@post
            lastSearchKeyword = searchQuery
            // The query is read as a media link when IS_VIDEO_URL is set, as a page address when
            // IS_URL is set, and otherwise as keywords searched with the engine
            // versionCheckService picks for that exact text.
            if (intent.getBooleanExtra("IS_VIDEO_URL", false)) {
                videoPageRenderer.processVideoPage(searchQuery)
            } else if (intent.getBooleanExtra("IS_URL", false)) {
                webView.loadUrl(searchQuery)
            } else {
                performSearch(searchQuery, versionCheckService.getSearchEngine(searchQuery))
            }
        }
    }

    // 初始化
    private fun initializeViews() {
        // Views are looked up before any listener is attached; webView must be assigned before
        // setupWebViewScrollDetection and the VideoPageRenderer constructor below, which both use
        // it.
        swipeGuideOverlay = findViewById(R.id.swipeGuideOverlay)
        mainContainer = findViewById(R.id.mainContainer)
        contentContainer = findViewById(R.id.contentContainer)
        webView = findViewById(R.id.webView)
        errorLayout = findViewById(R.id.error_layout)
        errorPageTitle = findViewById(R.id.error_page_title)
        btnRetry = findViewById(R.id.btn_retry)
        btnSearch = findViewById(R.id.btn_search)
        searchInput = findViewById(R.id.searchInput)
        // Built here rather than in setupWebView, so shouldInterceptRequest already has it when
        // the first request arrives.
        adBlockHelper = AdBlockHelper(this) // 输入广告拦截规则
        loadingLayout = findViewById(R.id.loadingLayout)
        loadingLogo = findViewById(R.id.loadingLogo)
        loadingProgress = findViewById(R.id.loadingProgress)
        // 下拉刷新设置
        mainContainer.setOnRefreshListener {
            reloadPage()
        }
        // 添加滚动冲突解决
        mainContainer.setOnChildScrollUpCallback { _, _ ->
            webView.scrollY > 0
        }
        mainContainer.setColorSchemeResources(R.color.app_blue_color)

        searchEngineBar = findViewById(R.id.searchEngineBar)
        bottomtopborder = findViewById(R.id.topBorder)
        bannerCard = findViewById(R.id.bannerCard)
        bannerContainer = findViewById(R.id.bannerContainer)
        btnAnalyze = findViewById(R.id.btnAnalyze)
        setupWebViewScrollDetection()

        // Gets the incognito and favorite flags as they are at this moment; the later saved-state
        // override of isIncognito in onCreate does not pass through this call.
        videoPageRenderer = VideoPageRenderer(
            this,
            contentContainer,
            webView,
            isIncognito,
            isFromFavorite
        )
    }

    //WebView高级设置
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        // Settings go first, then the two clients, then the search-box listeners.
        configureWebViewSettings()
        setupWebViewClient()
        setupWebChromeClient()
        setupSearchBar()
    }

    //高级设置
    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebViewSettings() {
        // JavaScript and DOM storage are needed by the detection and blocking scripts injected
        // later; pages may also open windows on their own, which arrive in onCreateWindow.
        webView.settings.apply {
            @Suppress("SetJavaScriptEnabled")
            javaScriptEnabled = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false

            // 增加安全加固配置
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE // 允许HTTP/HTTPS混合（平衡安全与兼容性）
            allowUniversalAccessFromFileURLs = false // 禁用跨源访问
            allowFileAccessFromFileURLs = false // 禁用文件访问
            allowContentAccess = false // 禁用内容访问
            allowFileAccess = false // 禁用文件访问
            setGeolocationEnabled(false) // 禁用地理位置API
            mediaPlaybackRequiresUserGesture = true // 视频/音频播放需用户手势

            // 其他优化配置
            userAgentString = "Mozilla/5.0 (Linux; Android 13; SM-G991B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Mobile Safari/537.36" // 模拟中端设备UA
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT // 默认缓存策略
            setEnableSmoothTransition(true)
            setSavePassword(false) // 禁用密码保存
            setSaveFormData(false) // 禁用表单数据保存
        }
        // 硬件加速
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
        // Cookies, including third-party ones for this WebView, are accepted, and flush writes the
        // cookie store to storage now.
        with(CookieManager.getInstance()) {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
            flush()
        }
    }

    // 初始化滑动指引
    private fun initSwipeGuide() {
        // Failures are logged and not rethrown.
        try {
            guideManager = SwipeGuideManager.getInstance(this)
        } catch (e: Exception) {
            Log.e("webviewactivity", "Error initializing guide", e)
        }
    }

    // 显示滑动指引
    private fun showSwipeGuide() {
        // Skips if already shown, so repeated page finishes do not stack fade-ins or touch
        // listeners.
        if (swipeGuideOverlay.visibility == View.VISIBLE) return

        // Waits 500 ms, fades in over 300 ms, and only then installs the gesture handler.
        swipeGuideOverlay.postDelayed({
            swipeGuideOverlay.visibility = View.VISIBLE
            swipeGuideOverlay.alpha = 0f
            swipeGuideOverlay.animate()
                .alpha(1f)
                .setDuration(300)
                .start()

            setupSwipeGesture()
        }, 500)
    }

    // 手势处理
    @SuppressLint("ClickableViewAccessibility")
    private fun setupSwipeGesture() {
        // Gesture state kept by the listener closure. Once isHandled turns true every later event
        // is forwarded untouched, because the early return comes before ACTION_DOWN could reset
        // it.
        var startY = 0f
        var deltaY = 0f
        var isHandled = false
        // Looks the WebView up again by id; it is the same view as the webView property.
        val webView = findViewById<WebView>(R.id.webView)

        swipeGuideOverlay.setOnTouchListener { _, event ->
            if (isHandled) {
                // After dismissal the overlay passes each event straight to the page.
                webView.dispatchTouchEvent(MotionEvent.obtain(event))
                return@setOnTouchListener true
            }

            // Each event is copied and forwarded so the page keeps scrolling under the overlay;
            // the copy is recycled after dispatch in every branch below.
            val newEvent = MotionEvent.obtain(event)
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startY = event.rawY
                    deltaY = 0f
                    isHandled = false
                    webView.dispatchTouchEvent(newEvent)
                }

                MotionEvent.ACTION_MOVE -> {
                    // deltaY grows as the finger moves up. Example: a touch starting at rawY 900
                    // and now at 750 gives deltaY 150 and progress 0.5, so the overlay sits at
                    // alpha 0.5; at 600 deltaY reaches 300, progress 1, and the guide is
                    // dismissed.
                    deltaY = startY - event.rawY
                    webView.dispatchTouchEvent(newEvent)
                    if (deltaY > 0) {
                        val progress = deltaY / 300f
                        if (progress < 1f) swipeGuideOverlay.alpha = 1f - progress
                        if (progress >= 1f) {
                            dismissGuide()
                            isHandled = true
                        }
                    }
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    webView.dispatchTouchEvent(newEvent)
                    // On release, a shorter upward swipe of at least 50 pixels still dismisses the
                    // guide; 900 to 840 gives deltaY 60 and qualifies.
                    if (!isHandled && deltaY >= 50) {
                        dismissGuide()
                        isHandled = true
                    }
                }

                else -> {
                    // Other actions are left unconsumed and the copy is recycled.
                    newEvent.recycle()
                    return@setOnTouchListener false
                }
            }
            newEvent.recycle()
            true
        }
    }

    // 消失滑动指引
    private fun dismissGuide() {
        // Visibility turns GONE and the guide is recorded as seen only after the 300 ms fade ends.
        swipeGuideOverlay.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                swipeGuideOverlay.visibility = View.GONE
                guideManager.markGuideAsShown()
            }
            .start()
    }

    /**
     * 截取当前内容区域的快照，保存到缓存目录后打开窗口管理页，
     * 通过Intent传递URL/标题/快照路径
     */
    private fun createWindowSnapshot() {
        // Re-entry guard; every exit from the posted block resets it in finally.
        if (isCreatingWindow) return
        isCreatingWindow = true

        try {
            // URL and title are read before any video-mode change; a null URL or title becomes an
            // empty string, so the tabs screen always gets both extras.
            val currentUrl = webView.url ?: ""
            val currentTitle = webView.title ?: ""
            // Leaving video mode first hides the video layout so the snapshot shows the page.
            if (isInVideoMode) exitVideoMode()

            // Posting waits a frame so the container is drawn after the mode change; a width or
            // height of 0 ends the block with no snapshot and no navigation.
            contentContainer.post {
                try {
                    val width = contentContainer.width
                    val height = contentContainer.height
                    if (width <= 0 || height <= 0) {
                        Log.e("WindowDebug", "容器尺寸无效: width=$width, height=$height")
                        return@post
                    }
                    // A full-size ARGB_8888 bitmap costs 4 bytes per pixel, about 7.8 MB for a
                    // 1080 x 1800 container; it is painted from the container's current view tree.
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    Canvas(bitmap).apply {
                        contentContainer.draw(this)
                    }
                    // The timestamped name keeps each snapshot separate; PNG is lossless, so
                    // compress ignores the quality value 75.
                    val screenshotFile = File(screenshotDir, "tab_screenshot_${System.currentTimeMillis()}.png")
                    FileOutputStream(screenshotFile).use { stream ->
                        bitmap.compress(Bitmap.CompressFormat.PNG, 75, stream)
                    }

                    // The tabs screen gets URL, title, snapshot path and incognito flag;
                    // FLAG_ACTIVITY_NEW_TASK and a zero transition are used for the jump.
                    Intent(this@WebViewActivity, TabsActivity::class.java).apply {
                        putExtra("NEW_TAB_URL", currentUrl)
                        putExtra("NEW_TAB_TITLE", currentTitle)
                        putExtra("SCREENSHOT_PATH", screenshotFile.absolutePath)
                        putExtra("IS_INCOGNITO", isIncognito)
                        putExtra("FROM_WEBVIEW", true)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(this)
                        overridePendingTransition(0, 0)
                    }
                    // Bitmap memory is released once the file is written; the Intent carries only
                    // the path.
                    bitmap.recycle()
                } catch (e: Exception) {
                    Log.e("WindowDebug", "创建位图失败", e)
                } finally {
                    isCreatingWindow = false
                }
            }
        } catch (e: Exception) {
            Log.e("WindowDebug", "创建窗口快照失败", e)
            isCreatingWindow = false
        }
    }

    // 清空无用缓存
    private fun clearScreenshotCache() {
        // Deletes files directly inside the screenshot folder, each in its own try so one failure
        // does not stop the rest; subfolders are not walked.
        try {
            screenshotDir.listFiles()?.forEach {
                try {
                    it.delete()
                } catch (e: Exception) {
                    Log.e("WindowDebug", "删除缓存文件失败: ${it.absolutePath}", e)
                }
            }
        } catch (e: Exception) {
            Log.e("WindowDebug", "清理截图缓存失败", e)
        }
    }

    // WebView客户端设置
    private fun setupWebViewClient() {
        // One client handles request interception, errors, link routing, resource sniffing and
        // page start and finish; the overrides share activity fields, so the firing order start,
        // resources, finish matters for the values they see.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // A null request gives an empty URL, which matches no rule below.
                val url = request?.url?.toString() ?: ""

                // 处理神马搜索的埋点请求
                if (url.startsWith("https://so.m.sm.cn/s?q=")) {
                    // shouldInterceptRequest runs on a WebView background thread, so this
                    // analytics call happens off the main thread. Only shenma result requests
                    // whose by parameter is tuijian or submit are reported, with the q value as
                    // keyword.
                    val uri = Uri.parse(url)
                    val query = uri.getQueryParameter("q")
                    val keyword = uri.getQueryParameter("by")
                    if (keyword == "tuijian" || keyword == "submit") {
                        UmengManger.onShowEvent(
                            this@WebViewActivity,
                            mPageId,
                            keyword = query,
                            by = keyword
                        )
                    }
                }
                // The ad-block helper returns a replacement response to block the request, or null
                // to let default loading go ahead.
                return adBlockHelper.shouldBlockRequest(request)
                    ?: super.shouldInterceptRequest(view, request)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only failures of the main document show the error page; subresource errors are
                // ignored, and codes outside the list leave the page as it is.
                if (request?.isForMainFrame == true) {
                    when (error?.errorCode) {
                        WebViewClient.ERROR_CONNECT, // 连接失败
                        WebViewClient.ERROR_TIMEOUT, // 请求超时
                        WebViewClient.ERROR_HOST_LOOKUP, // 域名无法解析
                        WebViewClient.ERROR_UNKNOWN, // 未知错误
                        WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, // SSL握手失败
                        7, 8, 6 -> {
                            runOnUiThread {  // 单次 runOnUiThread
                                showErrorLayout() // 显示错误页面
                            }
                        }
                    }
                }
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Every certificate error cancels the load; no error layout is shown from this
                // path.
                handler?.cancel()
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                // A 404 on any request, not only the main frame, is reported with the failing URL;
                // the page id is the raw source on result pages and the mapped detail source
                // elsewhere.
                super.onReceivedHttpError(view, request, errorResponse)
                if (errorResponse?.statusCode == 404) {
                    val umengPageId = if (isSearchPage) mPageSource else
                        UmengManger.getDetailSrc(mPageSource)
                    UmengManger.onShowEvent(
                        this@WebViewActivity,
                        "detailpage",
                        UmengManger.resetType(mType),
                        umengPageId,
                        if (isInVideoMode) "yes" else "no",
                        "404",
                        website = request?.url?.toString() ?: ""
                    )
                }

                // The Elvis operator binds tighter than >=, so a missing response counts as status
                // 0. Example: a 503 for the main document shows the error page, while a 404 for an
                // image only sends the report above.
                if (request?.isForMainFrame == true && errorResponse?.statusCode ?: 0 >= 400) {
                    runOnUiThread { showErrorLayout() } // 单次 runOnUiThread
                }
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A missing URL becomes the text null here, since toString on a nullable value
                // yields that text; such a value later fails the scheme check and is blocked.
                val newUrl = request?.url.toString()
                // Links starting with mttbrowser are swallowed: returning true cancels the
                // navigation.
                if (newUrl.startsWith("mttbrowser")) return true
                // 搜狗重定向到百度逻辑
                if (newUrl.contains("m.sogou.com")) {
                    // For m.sogou.com links the real target is taken from the redirect parameters
                    // and loaded directly; without one the WebView follows the link itself. Either
                    // way the overlay is shown and isUserBack cleared.
                    val trueUrl = extractSogouRedirectUrl(newUrl)
                    isUserBack = false
                    if (trueUrl != null) {
                        webView.loadUrl(trueUrl)
                        loadingLayout.visibility = View.VISIBLE
                        return true
                    } else {
                        loadingLayout.visibility = View.VISIBLE
                        return false
                    }
                }
                // 搜索引擎加载优化
                if (newUrl.contains("quark.sm.cn") || newUrl.contains("so.m.sm.cn")) return false
                // Quark and shenma navigations have already returned false above and load
                // natively. A link to m.baidu.com raises the redirect flag, which lets it pass
                // near the end of this method.
                if (newUrl.contains("m.baidu.com")) isBaiduRedirect = true
                // 点击优化逻辑
                if (newUrl == currentUrl) {
                    // Tapping a link to the page already shown does nothing.
                    return true // 相同链接直接拦截
                }

                currentUrl?.let { current ->
                    if (current.startsWith("http://") && newUrl.startsWith("https://")) {
                        val currentWithoutProtocol = current.substring(7)
                        val newWithoutProtocol = newUrl.substring(8)
                        if (currentWithoutProtocol == newWithoutProtocol) {
                            currentUrl = newUrl
                            return false
                        }
                    }
                }

                // Links ending in .m3u8 go to the video renderer instead of the WebView.
                if (newUrl.endsWith(".m3u8")) {
                    videoPageRenderer.processVideoPage(newUrl)
                    return true
                }

                isUserClick = false // 重置用户点击标记
                if (shouldBlockAppSkip(newUrl) || isInVideoMode) {
                    Toast.makeText(
                        this@WebViewActivity,
                        "小夸检测到不符合您预期的跳转，已拦截",
                        Toast.LENGTH_SHORT
                    ).show()
                    return true
                }

                // From here the navigation is accepted: the overlay is shown and per-page video
                // data is reset before the new load.
                loadingLayout.visibility = View.VISIBLE // 加载进度条
                videoPageRenderer.resetVideoData() // 重置视频数据
                isUserBack = false
                // During a Baidu redirect the WebView follows the link itself by returning false,
                // and the touch counts as a click.
                if (isBaiduRedirect) {
                    isUserClick = true
                    return false
                }
                // Otherwise the link is loaded again through loadUrl and the original navigation
                // cancelled; that load fires onPageStarted as usual.
                webView.loadUrl(newUrl) // 加载新网页
                return true // 已自行加载，拦截本次跳转
            }

            // Every resource URL goes to MediaUrlDetector. When processUrl returns true and the
            // detector holds at least one media URL, a lifecycle coroutine refreshes the video
            // source in video mode and then checks for video, the latter only once currentUrl is
            // known.
            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
                try {
                    if (mediaUrlDetector.processUrl(url)) {
                        if (mediaUrlDetector.getMediaUrlCount() > 0) {
                            lifecycleScope.launch {
                                // 视频模式下用新发现的媒体地址更新播放源
                                if (isInVideoMode) feedVideoUIWithBestPlayable()
                                // 媒体资源加载成功即视为检测到视频（checkLoadedResourceForVideo 要求 currentUrl 非空）
                                if (currentUrl != null) checkLoadedResourceForVideo()
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("WebViewNew", "Error processing resource URL", e)
                }
            }

            // Page start resets per-page state in this order: finished flag, video flag,
            // currentUrl, renderer values, engine radio, search bar and analyze button. The cache
            // entry for this URL and any running validation are dropped and the detector emptied,
            // so candidates from the previous page do not reach the new one.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                videoPageRenderer.mainWebPageHasFinished = false
                hasVideoContent = false
                currentUrl = url
                videoPageRenderer.resetVideoPageValue()
                videoPageRenderer.currentPlayUrl = url
                url?.let {
                    updateSearchEngineByUrl(it)
                }
                updateUIBasedOnCurrentPage()
                updateAnalyzeButtonState()
                url?.let { validatedCache.remove(it) }
                validatingJob?.cancel()
                mediaUrlDetector.clearMediaUrls()
                // pageStartedTask and the blocking-script injection run in a lifecycle-bound
                // coroutine, so they do not run once the activity is destroyed.
                lifecycleScope.launch {
                    pageStartedTask(url, view)
                    if (url != null && view != null) injectBlockingScriptsOnPageStarted(url, view)
                }

                // Each page start sends a detailpage show event, whatever kind of page it is.
                UmengManger.onShowEvent(
                    this@WebViewActivity,
                    "detailpage",
                    UmengManger.resetType(mType),
                    UmengManger.getDetailSrc(mPageSource),
                    if (isInVideoMode) "yes" else "no",
                    website = url
                )
                super.onPageStarted(view, url, favicon)
                // If progress is still under 100 after 5 seconds, a stillloading event is sent;
                // onPageFinished removes this callback, so only slow pages report. A page
                // finishing after 3 seconds sends nothing.
                mProgressHandler.postDelayed({
                    if (webView.progress < 100) {
                        UmengManger.onShowEvent(
                            this@WebViewActivity,
                            if (isSearchPage) "resultpage" else "detailpage",
                            UmengManger.resetType(mType),
                            if (isSearchPage) mPageSource else UmengManger.getDetailSrc(mPageSource),
                            if (isInVideoMode) "yes" else "no",
                            tips = "stillloading",
                            website = url
                        )
                    }
                }, 5000)
                // The Baidu flag survives only while pages containing m.baidu.com keep starting.
                if (url != null && !url.contains("m.baidu.com")) {
                    isBaiduRedirect = false
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Two seconds after finish, the WebView's URL at that moment, which may differ
                // from url after redirects, decides whether the swipe guide appears: only on
                // result pages that carry their search parameter, and only while guideManager
                // still wants it shown.
                view?.postDelayed({
                    val currentUrl = view.url ?: return@postDelayed
                    if (isSearchEngineFinalPage(currentUrl) && guideManager.shouldShowGuide()) {
                        showSwipeGuide()
                    }
                }, 2000)
                // Marks the main page as done before the coroutines below run.
                videoPageRenderer.mainWebPageHasFinished = true
                lifecycleScope.launch {
                    pageFinishedTask(url, view)
                }
                // Ends a pull-to-refresh spinner if one is running.
                if (mainContainer?.isRefreshing == true) {
                    mainContainer?.isRefreshing = false
                }
                // 页面加载完成后停止所有视频播放
                stopAllVideoPlayback()
                // The title is read now, so the coroutine uses the value at finish time.
                var pageTitle = view?.title
                lifecycleScope.launch {
                    pageFinishedTitleTask(url, pageTitle)
                    handlePageFinished(url, pageTitle)
                }
                // Cancels the pending still-loading check, along with anything else queued on
                // mProgressHandler.
                mProgressHandler.removeCallbacksAndMessages(null)
            }
        }
    }

    /**
     * 加载进度监听：加载中定时检查进度，进度长时间不变时让进度条呼吸提示
     */
    @SuppressLint("SetTextI18n")
    private fun setupWebChromeClient() {
        // Progress watchdog shared by the runnable and the client through these locals: while a
        // load runs, the runnable samples progress once a second and starts the breathing
        // animation after three samples with no change. Example: tracking begins at 10; the
        // immediate run and the runs at 1 s and 2 s all see 10, stuckCount reaches 3, and
        // breathing starts about two seconds in.
        var isTracking = false // 是否正在跟踪加载进度
        var lastProgress = 0 // 上次检查时的进度
        var stuckCount = 0 // 进度未变化的检查次数
        var isBreathing = false // 进度条是否在呼吸
        val progressCheckHandler = Handler(Looper.getMainLooper())
        // Registered so clearHandlers in onDestroy cancels the loop.
        handlers.add(progressCheckHandler)
        val progressRunnable = object : Runnable {
            override fun run() {
                // Ends the loop by not re-posting once tracking stops.
                if (!isTracking) return
                val progress = webView.progress
                if (progress == lastProgress) {
                    stuckCount++
                } else {
                    lastProgress = progress
                    stuckCount = 0
                }
                // Breathing starts once per load and stops only when progress reaches 100.
                if (stuckCount >= 3 && !isBreathing) {
                    startProgressBreathing()
                    isBreathing = true
                }
                progressCheckHandler.postDelayed(this, 1000)
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            // Title choice: incognito always shows the incognito label; otherwise an empty page
            // title falls back to the renderer's video title, then to the loading text. The
            // incognito icon follows the same flag.
            override fun onReceivedTitle(view: WebView?, title: String?) {
                // 同步更新顶部和底部标题
                val iconImageView = findViewById<ImageView>(R.id.webcon_image)
                val textView = findViewById<TextView>(R.id.tab_title)
                val videoTitle = videoPageRenderer.getVideoTitle()
                textView.text = if (isIncognito)
                    "无痕网页"
                else if (title.isNullOrEmpty() && videoTitle != null)
                    videoTitle
                else if (title.isNullOrEmpty() && videoTitle == null)
                    "加载中..."
                else title
                iconImageView.visibility = if (isIncognito) View.VISIBLE else View.GONE
                // In video mode focus moves to the content container.
                if (isInVideoMode) contentContainer.requestFocus()
            }

            // New windows get a fresh WebView with a plain client and JavaScript on, handed back
            // to the page through the transport message; returning true tells WebView the window
            // was supplied.
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                val newWebView = WebView(this@WebViewActivity).apply {
                    webViewClient = WebViewClient()
                    settings.javaScriptEnabled = true
                }

                val transport = resultMsg?.obj as? WebView.WebViewTransport
                transport?.webView = newWebView
                resultMsg?.sendToTarget()
                return true
            }

            // Color bands: below 50 green, 50 to 79 blue, 80 and up red, so 65 gives blue. The
            // indicator stays indeterminate until 100, and the divider above the bottom bar takes
            // the same color.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // 颜色渐变逻辑
                val colorRes = when {
                    newProgress < 50 -> R.color.green_loading
                    newProgress < 80 -> R.color.blue_loading
                    else -> R.color.red_loading
                }
                val dynamicColor = ContextCompat.getColor(this@WebViewActivity, colorRes)
                val springProgressIndicator =
                    findViewById<SpringProgressIndicator>(R.id.searchHorizonProgress)
                springProgressIndicator.apply {
                    isIndeterminate = newProgress < 100
                    progress = newProgress
                    setIndicatorColor(dynamicColor)
                }

                when {
                    // At 100 every loading indicator is hidden and the watchdog stopped; the next
                    // load starts tracking again from its first positive progress.
                    newProgress == 100 -> {
                        // 加载完成
                        springProgressIndicator.visibility = View.GONE
                        slowToastShown = false // 重置标记
                        isTracking = false
                        progressCheckHandler.removeCallbacks(progressRunnable)
                        if (isBreathing) {
                            stopProgressBreathing()
                            isBreathing = false
                        }
                        loadingLayout.visibility = View.GONE
                    }
                    // Progress 0 matches neither branch, so nothing changes for it; tracking
                    // starts only once per load, at the first positive value.
                    newProgress > 0 -> {
                        // 加载中
                        springProgressIndicator.visibility = View.VISIBLE
                        if (!isTracking) {
                            isTracking = true
                            lastProgress = newProgress
                            stuckCount = 0
                            progressCheckHandler.post(progressRunnable)
                        }
                    }
                }
                bottomtopborder.backgroundTintList = ColorStateList.valueOf(dynamicColor)
                super.onProgressChanged(view, newProgress)
            }
        }
    }

    // handle相关配置
    private val mProgressHandler = Handler(Looper.getMainLooper())

    //清空相关handlers
    private fun clearHandlers() {
        // Drops the pending callbacks of each registered handler, then forgets the handlers.
        handlers.forEach { it.removeCallbacksAndMessages(null) }
        handlers.clear()
    }

    /**
     * App-wide incognito default from the app_settings store; false when never saved.
     */
    private fun loadGlobalIncognitoState(): Boolean {
        // 从 SharedPreferences 加载无痕状态
        return getSharedPreferences("app_settings", MODE_PRIVATE)
            .getBoolean("is_incognito", false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("is_incognito", isIncognito) // 保存无痕状态
        outState.remove("WEBVIEW_CHROMIUM_STATE") // 避免保存 WebView 覆盖状态
    }

    /**
     * Runs after onStart and re-applies the same saved flag that onCreate already read.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // 恢复无痕状态
        isIncognito = savedInstanceState.getBoolean("is_incognito", isIncognito)
    }

    // 搜索引擎配置
    private fun setupSearchEngines() {
        // Tapping an engine re-runs the last keyword on that engine. Nothing happens while
        // isSyncingEngineRadio is set or no keyword exists, and an unknown button id falls back to
        // sogou.
        findViewById<RadioGroup>(R.id.searchEngineRadioBar)
            .setOnCheckedChangeListener { _, checkedId ->
                if (!isSyncingEngineRadio && lastSearchKeyword.isNotBlank()) { // 判断上次搜索记录是否为空
                    val engine = when (checkedId) {
                        R.id.rbQuark -> "quark"
                        R.id.rbBaidu -> "baidu"
                        R.id.rbShenMa -> "shenma"
                        R.id.rbSogou -> "sogou"
                        R.id.rbBing -> "bing"
                        else -> "sogou"
                    }
                    UmengManger.clickEvent(this, engine, "searchpage")
                    performSearch(lastSearchKeyword, engine, true)
                }
            }
    }

    // 搜索引擎匹配逻辑
    @SuppressLint("UseKtx")
    private fun updateSearchEngineByUrl(url: String) {
        // Finds the engine whose host fragment and query parameter both appear, then maps that
        // pair back to its key. Example: a cn.bing.com address with q=cats matches bing, so rbBing
        // is checked and lastSearchEngine becomes bing. Addresses without a host or without a
        // match leave the radio bar unchanged.
        try {
            val uri = Uri.parse(url)
            val host = uri.host ?: return

            val matchedEngine = searchEnginePatterns.values.find { patternPair ->
                val (domain, queryParam) = patternPair
                host.contains(domain) && uri.getQueryParameter(queryParam) != null
            }?.let { patternPair ->
                // 从匹配到的键值对中找到engineName
                searchEnginePatterns.entries.find { it.value == patternPair }?.key
            }

            if (matchedEngine != null) {
                val checkedId = when (matchedEngine) {
                    "quark" -> R.id.rbQuark
                    "baidu" -> R.id.rbBaidu
                    "shenma" -> R.id.rbShenMa
                    "sogou" -> R.id.rbSogou
                    "bing" -> R.id.rbBing
                    else -> return // 不应该发生
                }

                lastSearchEngine = matchedEngine
                val radioGroup = findViewById<RadioGroup>(R.id.searchEngineRadioBar)
                // Checking the radio button fires the change listener in setupSearchEngines. The
                // sync flag keeps that listener from starting a new search here.
                isSyncingEngineRadio = true
                radioGroup?.check(checkedId)
                isSyncingEngineRadio = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 新搜索from关键词的搜索引擎逻辑
    private fun updateSearchEngineSelection(keyword: String) {
        // Chooses a radio button from the remote engine config: an exact keyword entry in
        // keywordEngines wins, then the default engine; a blank keyword uses the default directly,
        // and unknown names select sogou. Unlike updateSearchEngineByUrl it does not set the sync
        // flag, so the change listener may start a search.
        val searchEngine = findViewById<RadioGroup>(R.id.searchEngineRadioBar)
        val engineConfig = versionCheckService.getSearchEngineConfig()
        val checkedId = when {
            keyword.isNotBlank() -> {
                val engine = engineConfig.keywordEngines[keyword]
                    ?: engineConfig.defaultEngine
                when (engine) {
                    "quark" -> R.id.rbQuark
                    "baidu" -> R.id.rbBaidu
                    "shenma" -> R.id.rbShenMa
                    "sogou" -> R.id.rbSogou
                    "bing" -> R.id.rbBing
                    else -> R.id.rbSogou
                }
            }

            else -> {
                when (engineConfig.defaultEngine) {
                    "quark" -> R.id.rbQuark
                    "baidu" -> R.id.rbBaidu
                    "shenma" -> R.id.rbShenMa
                    "sogou" -> R.id.rbSogou
                    "bing" -> R.id.rbBing
                    else -> R.id.rbSogou
                }
            }
        }
        searchEngine.check(checkedId)
    }

    // 底部栏
    @SuppressLint("UseKtx")
    private fun setupBottomBar() {
        // 返回按钮
        findViewById<ImageButton>(R.id.btnBack).setOnClickListener {
            // onBackPressed runs first; the analytics label then reads isSearchPage, which
            // onBackPressed refreshes only after 100 ms.
            onBackPressed()
            UmengManger.clickEvent(this, "back", if (isSearchPage) "resultpage" else "detailpage")
        }
        // 创建窗口逻辑
        findViewById<ImageButton>(R.id.btnTabs).setOnClickListener {
            // Video playback is cleared before the snapshot is taken.
            if (isInVideoMode) videoPageRenderer.clearVideo()
            createWindowSnapshot()
        }
        // 视频解析按钮
        findViewById<ImageButton>(R.id.btnAnalyze).setOnClickListener { // 视频解析点击事件
            handleVideoMode()
        }
        // 回到主页
        findViewById<ImageButton>(R.id.btnHome).setOnClickListener {
            // commit = true writes the cleared video state synchronously before the activity is
            // left.
            getSharedPreferences("video_state", MODE_PRIVATE) // 清除视频相关的SharedPreferences状态
                .edit(commit = true) { clear() }
            // The launch type is read from this activity's Intent before the local name intent
            // shadows it; history and bookmark launches tell MainActivity to show the personal
            // page. REORDER_TO_FRONT brings an existing MainActivity forward instead of creating
            // another.
            val sourceType = intent.getStringExtra("key_page_type")
            val intent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                if (sourceType == "history" || sourceType == "bookmark") {
                    putExtra("key_page_source", "personalpage")
                }
            }
            if (isInVideoMode) videoPageRenderer.clearVideo()
            startActivity(intent)
            // This screen finishes, and the zero transition removes the switch animation.
            finish()
            overridePendingTransition(0, 0)
        }
    }

    // 清除相关缓存
    private fun clearWebViewCache() {
        // Deletes two named WebView databases and the WebView folder under the cache dir, children
        // first; called from onDestroy, with errors logged.
        try {
            // 清除WebView数据库
            applicationContext.deleteDatabase("webview.db")
            applicationContext.deleteDatabase("webviewCache.db")

            // 清除Chrome缓存目录
            File(applicationContext.cacheDir, "WebView").apply {
                if (exists()) {
                    deleteRecursively(this)
                }
            }

        } catch (e: Exception) {
            Log.e("WebViewActivity", "Clear WebView cache error", e)
        }
    }

    /**
     * 设置搜索栏点击监听
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupSearchBar() {
        // 根布局触摸时处理焦点
        findViewById<View>(android.R.id.content).setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                handleFocusChange(event)
                v.performClick()
            }
            false
        }
        // 处理实体返回键
        searchInput.setOnKeyListener { _, keyCode, event ->
            when {
                // 返回键处理
                keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP -> {
                    clearSearchFocus()
                    true // 拦截事件
                }

                else -> false // 交给系统处理
            }
        }

        // Shared by the click and focus listeners so the URL is written into the box once per
        // focus session; losing focus or searching resets it.
        var isUrlShown = false // 标志位控制
        // 点击事件监听
        searchInput.setOnClickListener {
            if (!isUrlShown) {
                showUrlInSearchBar()
                isUrlShown = true
            }
        }
        // 焦点变化监听
        searchInput.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // 只有在未显示URL时才显示
                if (!isUrlShown) {
                    showUrlInSearchBar()
                    isUrlShown = true
                }
            } else {
                clearSearchFocus()
                isUrlShown = false // 重置标志位
            }
        }
        // 搜索回车处理逻辑
        searchInput.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            ) {
                val keyword = searchInput.text.toString()
                if (keyword.isNotBlank()) {
                    isUrlShown = false // 执行搜索后重置
                    hasVideoContent = false
                    performSearch(keyword)
                    true //  拦截事件
                } else {
                    false
                }
            } else {
                false
            }
        }
    }

    /**
     * 处理所有焦点变化逻辑
     */
    private fun handleFocusChange(event: MotionEvent) {
        // Builds the focused field's on-screen rectangle and tests the raw touch point against it.
        // Example: a field at (40, 2000) sized 800 x 120 covers x 40 to 840 and y 2000 to 2120; a
        // touch at (500, 1500) is outside, so focus is cleared. Only EditText focus is handled.
        val currentFocus = currentFocus ?: return
        // 只处理EditText的焦点变化
        if (currentFocus is EditText) {
            val location = IntArray(2)
            currentFocus.getLocationOnScreen(location)
            val rect = Rect().apply {
                left = location[0]
                top = location[1]
                right = left + currentFocus.width
                bottom = top + currentFocus.height
            }
            // 如果触摸事件发生在EditText外部
            if (!rect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                clearSearchFocus()
            }
        }
    }

    /**
     * 显示URL到搜索栏
     */
    private fun showUrlInSearchBar() {
        // Writes the current address into the box and selects all of it, so typing replaces it;
        // with no address nothing changes.
        webView.url?.let { url ->
            // 先设置文本并全选
            searchInput.post {  // 使用post确保在UI更新后执行
                searchInput.apply {
                    setText(url)
                    setSelection(0, text.length)

                    // 显示键盘
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
                }
            }
        }
    }

    /**
     * 清除搜索框焦点
     */
    private fun clearSearchFocus() {
        // Acts only while the box has focus: focus is cleared, then in a post the box shows the
        // page title again with the cursor at the start, and the keyboard is hidden.
        if (searchInput.isFocused) {
            searchInput.apply {
                clearFocus()
                post {  // 使用post确保在视图完成布局后执行
                    webView.title?.let { title ->
                        if (text.toString() != title) {  // 只在确实需要时更新
                            setText(title)
                            setSelection(0, 0)
                        }
                    }
                    val imm =
                        context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                }
            }
        }
    }

    /**
     * 执行关键词搜索
     * @param keyword 用户输入的关键词
     * @param whichEngine 搜索引擎类型，可选值：quark, baidu, shenma, sogou, bing，为null时使用上次的搜索引擎
     * @param isManualSelection 是否手动选择
     */
    @SuppressLint("SetTextI18n")
    private fun performSearch(
        keyword: String,
        whichEngine: String? = null,
        isManualSelection: Boolean = false
    ) {
        // Resolves the engine as argument, else lastSearchEngine, else sogou, and builds that
        // engine's URL, unknown names giving Bing. Example: cat videos form-encodes to cat+videos,
        // and with no engine set the m.sogou.com searchList.jsp address gets keyword=cat+videos.
        // Keyboard, focus, currentUrl, the back flag and video mode are reset first.
        lastSearchKeyword = keyword
        // 隐藏键盘
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        currentFocus?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }
        // 清除焦点
        searchInput.clearFocus()
        isFromSearch = true
        currentUrl = null // 关键词搜索时，初始化详情页链接
        isUserBack = false
        if (isInVideoMode) exitVideoMode() // 搜索时退出视频模式

        val encodedKeyword = URLEncoder.encode(keyword, "UTF-8")
        val engine = whichEngine ?: lastSearchEngine ?: "sogou"
        val searchUrl = when (engine) {
            "quark" -> "https://quark.sm.cn/s?q=$encodedKeyword"
            "bing" -> "https://cn.bing.com/search?q=$encodedKeyword"
            "baidu" -> "https://m.baidu.com/s?word=$encodedKeyword"
            "shenma" -> "https://so.m.sm.cn/s?q=$encodedKeyword"
            "sogou" -> "https://m.sogou.com/web/searchList.jsp?keyword=$encodedKeyword"
            else -> "https://cn.bing.com/search?q=$encodedKeyword"
        }
        webView.loadUrl(searchUrl)
        // The reported keyword is the SEARCH_QUERY extra of the launching Intent, not the keyword
        // searched here.
        UmengManger.onShowEvent(
            this@WebViewActivity,
            "resultpage",
            mType,
            mPageSource,
            keyword = intent.getStringExtra("SEARCH_QUERY")
        )
    }

    /**
     * 处理刷新按钮的点击事件
     */
    private fun handleVideoMode() {
        // The analyze button has three states, set by updateAnalyzeButtonState: not selected means
        // no video, so a tap reloads; selected but not activated means video was found, so a tap
        // enters video mode; selected and activated means video mode is on, so a tap leaves it.
        if (!btnAnalyze.isSelected) {
            // 解析按钮状态：不可点击
            reloadPage()
            UmengManger.clickEvent(
                this@WebViewActivity,
                "refresh",
                if (isSearchPage) "resultpage" else "detailpage"
            )
        } else {
            if (!btnAnalyze.isActivated) {
                // 解析按钮状态：可点击，视频UI不显示
                enterVideoMode() // 进入视频模式
                UmengManger.playControlEvent(this@WebViewActivity, "clearmode")
                if (!hasVideoContent) {
                    // Video mode can be entered before any video was detected; the popup asks the
                    // user to wait.
                    videoPageRenderer.showCustomPopupNotification("尚未发现视频内容，请等待...")
                }
            } else {
                // 解析按钮状态：可点击，视频UI显示
                exitVideoMode()
            }
        }
    }

    /**
     * Clears the episode-switch flag before reloading and shows the overlay.
     */
    private fun reloadPage() {  // 重新加载
        enterByEpisodeDetected = false
        webView.reload()
        loadingLayout.visibility = View.VISIBLE
    }

    /**
     * 加载穿山甲详情广告
     */
    private fun loadBannerAd() {
        // Banner loading is opt-in: unless display is true in banner_config, nothing is requested.
        // The code id comes from app_settings, with a built-in default.
        if (!getSharedPreferences("banner_config", MODE_PRIVATE)
                .getBoolean("display", false)
        ) return
        val screenWidthDp = UIUtils.getScreenWidthDp(this)
        val mTTAdNative = TTAdSdk.getAdManager().createAdNative(this@WebViewActivity)
        val webViewCode = getSharedPreferences("app_settings", MODE_PRIVATE)
            .getString("load_id_WebView", "your_banner_code_id")
        Log.e("checkAdCode", "webViewCode is $webViewCode")
        // Requests up to 3 template ads at screen width by 28 dp; only the first one returned is
        // used.
        val adSlot = // codeId通过参数传入
            AdSlot.Builder()
                .setCodeId(webViewCode)
                .setAdCount(3)
                .setExpressViewAcceptedSize(
                    screenWidthDp,
                    28f
                ) //期望模板广告view的size,单位dp
                .build()

        mTTAdNative?.loadBannerExpressAd(adSlot, object : TTAdNative.NativeExpressAdListener {
            override fun onError(code: Int, msg: String?) {
                Log.e("BannerAd", "加载失败: code=$code, msg=$msg")
            }

            // No ads or an empty list ends quietly; otherwise the first ad gets its interaction
            // and dislike handlers before render is called.
            override fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?) {
                if (ads == null || ads.size <= 0) {
                    return
                }

                mBannerAd = ads[0]
                mBannerAd!!.setExpressInteractionListener(BannerAdInteractionListener(this@WebViewActivity))
                mBannerAd!!.setDislikeCallback(
                    this@WebViewActivity,
                    BannerDislikeCallback(this@WebViewActivity)
                )
                mBannerAd!!.render()

            }
        })
    }

    private fun handleMttBrowserProtocol(url: String): Boolean {
        if (!url.startsWith("mttbrowser://")) return false
        // 防止重复处理相同的 URL
        if (url == lastProcessedMttUrl) {
            Log.d("WebViewDebug", "跳过重复的 mttbrowser URL")
            return false
        }

        val rawUrl = url.substring("mttbrowser://".length)

        var cleanedUrl = rawUrl.replace(Regex("url=(https?)//"), "$1://")
        val commaIndex = cleanedUrl.indexOf(',')
        cleanedUrl = if (commaIndex > 0) {
            cleanedUrl.substring(0, commaIndex)
        } else {
            cleanedUrl
        }

        Log.e(
            "WebViewDebug",
            "清理 mttbrowser 协议:  \n" +
                    "原始:  $url\n清理后:  $cleanedUrl"
        )
        lastProcessedMttUrl = url
        webView.stopLoading() // 停止之前的加载
        webView.loadUrl(cleanedUrl)
        return true
    }

    private fun extractSogouRedirectUrl(sogouUrl: String): String? {
        try {
            val uri = Uri.parse(sogouUrl)
            // 搜狗的重定向参数可能包含在多个地方
            val possibleParams = listOf("pcurl", "link", "target")
            for (param in possibleParams) {
                val encodedUrl = uri.getQueryParameter(param)
                if (!encodedUrl.isNullOrEmpty()) {
                    // 验证URL格式
                    if (encodedUrl.startsWith("http://") || encodedUrl.startsWith("https://")) {
                        return URLDecoder.decode(encodedUrl, "UTF-8")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("WebViewDebug", "解析搜狗重定向失败: ${e.message}")
        }
        return null
    }

    // 加载进度条呼吸动画
    internal fun startProgressBreathing() {
        // Pulses the overlay progress bar between alpha 0.3 and 1, 800 ms each way, without end;
        // the animator is kept in the view's tag so stopProgressBreathing can find it.
        val animator = ObjectAnimator.ofFloat(loadingProgress, "alpha", 0.3f, 1f).apply {
            duration = 800
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator()
        }
        animator.start()
        loadingProgress.tag = animator
    }

    // 停止进度条呼吸动画
    internal fun stopProgressBreathing() {
        (loadingProgress.tag as? ObjectAnimator)?.cancel()
        // Alpha goes back to fully visible, since cancel leaves it wherever the pulse stopped.
        loadingProgress.alpha = 1f
        loadingProgress.tag = null
    }

    private var hasDetected = false // 标记是否已检测过当前页面

    //处理触摸事件
    @SuppressLint("ClickableViewAccessibility")
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only records touch data; every event still goes on through super.
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchTime = System.currentTimeMillis()
                lastTouchX = ev.x
                lastTouchY = ev.y
                isUserClick = true // 记录触摸位置
            }

            MotionEvent.ACTION_UP -> {
                touchEndTime = System.currentTimeMillis() // 记录触摸事件结束
            }

            MotionEvent.ACTION_MOVE -> {
                // 检测滑动动作
                val deltaX = Math.abs(ev.x - lastTouchX)
                val deltaY = Math.abs(ev.y - lastTouchY)
                // Example: down at (100, 200) and a move to (105, 212) give deltaY 12, above 10,
                // so the gesture no longer counts as a click.
                if (deltaX > TOUCH_SLOP || deltaY > TOUCH_SLOP) {
                    isUserClick = false // 滑动取消点击标记
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    // 滚动检测
    @SuppressLint("ClickableViewAccessibility")
    private fun setupWebViewScrollDetection() {
        webView.setOnScrollChangeListener { _, _, _, _, _ ->
            lastScrollTime = System.currentTimeMillis()
        }
    }

    // 根据当前页面更新搜索栏和搜索关键词
    private fun updateUIBasedOnCurrentPage() {
        // Uses webView.url, or the start-up URL while the WebView has none. On result pages the
        // engine bar is shown and the keyword is read back from the URL, so engine switches reuse
        // what the page searched for.
        val url = webView.url ?: fromUrl
        if (url != null) {
            isSearchPage = isSearchEngineResultPage(url)
            updateSearchBar(isSearchPage)
            if (isSearchPage) {
                extractSearchKeywordFromUrl(url)?.let { lastSearchKeyword = it }
            }
        }
    }

    private fun pageStartedTask(
        url: String?,
        view: WebView?
    ) {
        // Sites on the preset list get a script at page start; other sites get nothing here.
        if (siteHasParse(url?:"")){
            val videoJs = """
            (function() {
 
            })();
        """.trimIndent()
            view?.evaluateJavascript(videoJs) { result ->
            }
        }
    }

    /**
     * 检测推荐站点
     */
    private fun siteHasParse(url: String): Boolean {
        // Maps the URL's host to a key and looks it up in UmengManger.ADJUST_SET. A host
        // containing hunhepan.com is looked up as bdys.com and also sends an event; a parse error
        // returns false.
        val newUrl = try {
            val host = Uri.parse(url).host ?: "" // 支持带路径的URL提取
            if (host.contains("hunhepan.com")) {
                UmengManger.onEvent(this, "huaibei")
                "bdys.com"
            } else {
                host
            }
        } catch (e: Exception) {
            return false // 解析失败返回false
        }
        return UmengManger.ADJUST_SET.contains(newUrl)
    }

    private fun pageFinishedTask(
        url: String?,
        view: WebView?
    ) {
        // Computed for every finished page; see isCleanedUrl for the match rule.
        isCleanedUrl = url?.matches(Regex(".*(wap|m|v|mobile).*")) ?: false
        // Another detailpage show event per finish, with the source chosen by isSearchPage.
        UmengManger.onShowEvent(
            this,
            "detailpage",
            UmengManger.resetType(mType),
            if (isSearchPage) mPageSource else
                UmengManger.getDetailSrc(mPageSource),
            if (isInVideoMode) "yes" else "no",
            website = url
        )
        // Any finished page with a URL clears the episode-switch flag.
        if (!url.isNullOrEmpty()) {
            enterByEpisodeDetected = false
        }
        // Preset sites get their own script and skip video detection entirely.
        if (siteHasParse(url?:"")){
            val giveJs = """
            (function() {
               
            })();
        """.trimIndent()
            view?.evaluateJavascript(giveJs, null)
            return
        }
        // A pending episode click goes straight to video mode without detection.
        if (videoPageRenderer.isEpisodeUserClick()) {
            enterVideoMode()
            return
        }
        // 检测页面是否包含视频内容
        val js = """
            (function() {
                var protocol = window.location.protocol;
                var currentUrl = window.location.href;
                
                // 定义排除域名列表
                var excludedDomains = [
                    'www.douyin.com/shipin/', 
                    'www.douyin.com/jingxuan?modal_id=', 
                    'www.360kan.com/dongman/',
                    'www.iqiyi.com/play?vid=',
                    'www.ixigua.com/7479827633195242556',
                    'www.36dm.club/super_77392.html',
                    'www.dsrg05.com/vplay/'
                ];
        
                // 检查是否在排除列表中
                for (var i = 0; i < excludedDomains.length; i++) {
                    if (currentUrl.includes(excludedDomains[i])) {
//                        console.log('Current URL is excluded from detection:', currentUrl);
                        return false;
                    }
                }
                
            
                
                // 特殊处理豆包
                if (currentUrl.includes('doubao.com/thread/')) {
                    return Array.from(
                        document.querySelectorAll('a[href]')
                    ).some(link => {
                        const href = link.getAttribute('href');
                        return href && href.startsWith('https://');
                    });
                }
     
                
                // 特殊处理掼蛋社区
                if (currentUrl.includes('m.guandan.name')) {
                      return window.getComputedStyle(document.body).overflow === 'hidden';
                    console.log('Computed style:', computedStyle.overflow);
                    return computedStyle.overflow === 'hidden';
                }
                
                if (currentUrl.includes('m.ixigua.com/video/7441202227854251082?')) {
                  return true;
                }
                if (currentUrl.includes('https://weibo.com/tv/show/')) {
                        // 检查是否存在 iframe（视频可能在 iframe 内）
                        var iframe = document.querySelector('iframe[src*=weibo.com/show]');
                        if (iframe) return true;
                    
                        // 检查是否存在 video 标签
                        var video = document.querySelector('video');
                        if (video) return true;
                    
                        // 检查是否存在 Flash 视频（旧版可能用 Flash）
                        var flash = document.querySelector('object[data*=weibo.com]');
                        if (flash) return true;
                    
                        return false;
                   
                }
                
                if (currentUrl.includes('bili2233.cn')) {
//                   console.log('in bili2233.cn !');
                   // 检测8分钟视频播放器
                    var videoPlayer = document.querySelector('body#app div#biliMainHeader div.bpx-player-container');
                    if (videoPlayer) { 
//                        console.log('found div#biliMainHeader !!!! video player:', videoPlayer);
                        return true;
                    }
                    
                    // 检测其他视频元素
                    var videoElement = document.querySelector('video');
                    if (videoElement) {
//                      console.log('found video player:', videoElement);
                        return true;
                    }
                    
                    return false; // 既变黑屏又不跳转视频页的视频不检测
                }
                
                if (currentUrl.includes('minipro.xyz')) {
                    var buttonsfarDetected = false;
                  
                    // 检测按钮 - 使用精确选择器
                    var button1 = document.querySelector('body#xkw139667850_018ea9_top div#xkw139667850_018ea9_index div.uk-article.xkw-separator-bottom');
                    if (button1) {
                        var style1 = window.getComputedStyle(button1);
                        if (style1.backgroundColor === 'rgb(228, 168, 38)') {
                            buttonsfarDetected = true;
                        }
                    }
                    return buttonsfarDetected; // 这只有按钮检测
                }
                
                if (currentUrl.includes('rebang.day')) {
                    var rebangDayDetected = false;
                            
                    var div = document.querySelector('body div.voda-main-area div.voda-player-container');
                    if (div) { 
                      rebangDayDetected = true;
                    }
                    return rebangDayDetected; 
                }
                
                if (currentUrl.includes('tianqilt.cn')) {
                    var tianqilt = false;
                            
                    var div = document.querySelector('body div.site-main div#video-container');
                    if (div) { 
                      tianqilt = true;
                    }
                    return tianqilt; 
                }
                
                if (currentUrl.includes('og57.top')) {
//                    console.log('in og57 video play page !');
                    
                    // 检测视频播放器容器
                    var videoContainer = document.querySelector('#video-container, .video-container, .player-container');
                    if (videoContainer) {
//                        console.log('found video container:', videoContainer);
                        return true;
                    }
                    
                    // 检测其他播放器元素
                    var player = document.querySelector('video, .player, [data-player], .video-player');
                    if (player) {
//                        console.log('found player:', player);
                        return true;
                    }
                    
                    // 检测视频相关文本
                    var videoRelatedText = document.querySelector('') ? 
                        document.querySelector('').textContent : '';
                        
                    if (videoRelatedText.includes('') || 
                        document.querySelector('.video-title, .video-info')) {
//                        console.log('found video-related text content');
                        return true;
                    }
                    
                    return false;
                }
    
                if (currentUrl.includes('adts2.top')) {
//                    console.log('in adts2 video play page !');
                    
                    // 检测视频播放器容器
                    var videoContainer = document.querySelector('#video-container, .video-container, .player-container');
                    if (videoContainer) {
//                        console.log('found video container:', videoContainer);
                        return true;
                    }
                    
                    // 检测其他播放器元素
                    var player = document.querySelector('video, .player, [data-player], .video-player');
                    if (player) {
//                        console.log('found player:', player);
                        return true;
                    }
                    
                    // 检测视频相关文本
                    var videoRelatedText = document.querySelector('') ? 
                        document.querySelector('').textContent : '';
                        
                    if (videoRelatedText.includes('') || 
                        document.querySelector('.video-title, .video-info')) {
//                        console.log('found video-related text content');
                        return true;
                    }
                    
                    return false;
                }
    
                if (currentUrl.includes('og57.top')) {
//                    console.log('in og57 video play page !');
                    
                    // 检测视频播放器容器
                    var videoContainer = document.querySelector('#video-container, .video-container, .player-container');
                    if (videoContainer) {
//                        console.log('found video container:', videoContainer);
                        return true;
                    }
                    
                    // 检测其他播放器元素
                    var player = document.querySelector('video, .player, [data-player], .video-player');
                    if (player) {
//                        console.log('found player:', player);
                        return true;
                    }
                    
                    // 检测视频相关文本
                    var videoRelatedText = document.querySelector('') ? 
                        document.querySelector('').textContent : '';
                        
                    if (videoRelatedText.includes('') || 
                        document.querySelector('.video-title, .video-info')) {
//                        console.log('found video-related text content');
                        return true;
                    }
                    
                    return false;
                }
                
                if (currentUrl.includes('com79.top')) {
//                      console.log('in og57 video play page !');
                      
                      // 检测视频播放器容器
                      var videoContainer = document.querySelector('#video-container, .video-container, .player-container');
                      if (videoContainer) {
//                          console.log('found video container:', videoContainer);
                          return true;
                      }
                      
                      // 检测其他播放器元素
                      var player = document.querySelector('video, .player, [data-player], .video-player');
                      if (player) {
//                          console.log('found player:', player);
                          return true;
                      }
                      
                      // 检测视频相关文本
                      var videoRelatedText = document.querySelector('') ? 
                          document.querySelector('').textContent : '';
                          
                      if (videoRelatedText.includes('') || 
                          document.querySelector('.video-title, .video-info')) {
//                          console.log('found video-related text content');
                          return true;
                      }
                      
                      return false;
                  } 
                  
                if (currentUrl.includes('wanne.top')) {
//                      console.log('in og57 video play page !');
                      
                      // 检测视频播放器容器
                      var videoContainer = document.querySelector('#video-container, .video-container, .player-container');
                      if (videoContainer) {
//                          console.log('found video container:', videoContainer);
                          return true;
                      }
                      
                      // 检测其他播放器元素
                      var player = document.querySelector('video, .player, [data-player], .video-player');
                      if (player) {
//                          console.log('found player:', player);
                          return true;
                      }
                      
                      // 检测视频相关文本
                      var videoRelatedText = document.querySelector('') ? 
                          document.querySelector('').textContent : '';
                          
                      if (videoRelatedText.includes('') || 
                          document.querySelector('.video-title, .video-info')) {
//                          console.log('found video-related text content');
                          return true;
                      }
                      
                      return false;
                  } 
                  
                if (currentUrl.includes('6eix.top')) {
//                      console.log('in og57 video play page !');
                      
                      // 检测视频播放器容器
                      var videoContainer = document.querySelector('#video-container, .video-container, .player-container');
                      if (videoContainer) {
//                          console.log('found video container:', videoContainer);
                          return true;
                      }
                      
                      // 检测其他播放器元素
                      var player = document.querySelector('video, .player, [data-player], .video-player');
                      if (player) {
//                          console.log('found player:', player);
                          return true;
                      }
                      
                      // 检测视频相关文本
                      var videoRelatedText = document.querySelector('') ? 
                          document.querySelector('').textContent : '';
                          
                      if (videoRelatedText.includes('') || 
                          document.querySelector('.video-title, .video-info')) {
//                          console.log('found video-related text content');
                          return true;
                      }
                      
                      return false;
                  }
                
                if (currentUrl.includes('xiaoheimi.net')) {
//                            console.log('in og57 video play page !');
                            
                            // 检测视频播放器容器
                            var videoContainer = document.querySelector('#video-container, .video-container, .player-container');
                            if (videoContainer) {
//                                console.log('found video container:', videoContainer);
                                return true;
                            }
                            
                            // 检测其他播放器元素
                            var player = document.querySelector('video, .player, [data-player], .video-player');
                            if (player) {
//                                console.log('found player:', player);
                                return true;
                            }
                            
                            // 检测视频相关文本
                            var videoRelatedText = document.querySelector('') ? 
                                document.querySelector('').textContent : '';
                                
                            if (videoRelatedText.includes('') || 
                                document.querySelector('.video-title, .video-info')) {
//                                console.log('found video-related text content');
                                return true;
                            }
                            
                            return false;
                        } 
                        
                if (currentUrl.includes('acfunchina.com')) {
//                            console.log('in og57 video play page !');
                            
                            // 检测视频播放器容器
                            var videoContainer = document.querySelector('#video-container, .video-container, .player-container');
                            if (videoContainer) {
//                                console.log('found video container:', videoContainer);
                                return true;
                            }
                            
                            // 检测其他播放器元素
                            var player = document.querySelector('video, .player, [data-player], .video-player');
                            if (player) {
//                                console.log('found player:', player);
                                return true;
                            }
                            
                            // 检测视频相关文本
                            var videoRelatedText = document.querySelector('') ? 
                                document.querySelector('').textContent : '';
                                
                            if (videoRelatedText.includes('') || 
                                document.querySelector('.video-title, .video-info')) {
//                                console.log('found video-related text content');
                                return true;
                            }
                            
                            return false;
                        } 
                        
                if (currentUrl.includes('idhentai.com')) {
//                      console.log('in og57 video play page !');
                      
                      // 检测视频播放器容器
                      var videoContainer = document.querySelector('#video-container, .video-container, .player-container');
                      if (videoContainer) {
//                          console.log('found video container:', videoContainer);
                          return true;
                      }
                      
                      // 检测其他播放器元素
                      var player = document.querySelector('video, .player, [data-player], .video-player');
                      if (player) {
//                          console.log('found player:', player);
                          return true;
                      }
                      
                      // 检测视频相关文本
                      var videoRelatedText = document.querySelector('') ? 
                          document.querySelector('').textContent : '';
                          
                      if (videoRelatedText.includes('') || 
                          document.querySelector('.video-title, .video-info')) {
//                          console.log('found video-related text content');
                          return true;
                      }
                      
                      return false;
                  } 
                
                if (currentUrl.includes('mgtv.com')) {
//                            console.log('in og57 video play page !');
                            
                            // 检测视频播放器容器
                            var videoContainer = document.querySelector('#video-container, .video-container, .player-container');
                            if (videoContainer) {
//                                console.log('found video container:', videoContainer);
                                return true;
                            }
                            
                            // 检测其他播放器元素
                            var player = document.querySelector('video, .player, [data-player], .video-player');
                            if (player) {
//                                console.log('found player:', player);
                                return true;
                            }
                            
                            // 检测视频相关文本
                            var videoRelatedText = document.querySelector('') ? 
                                document.querySelector('').textContent : '';
                                
                            if (videoRelatedText.includes('') || 
                                document.querySelector('.video-title, .video-info')) {
//                                console.log('found video-related text content');
                                return true;
                            }
                            
                            return false;
                        } 
    
                if (currentUrl.includes('m.ixigua.com/video/741616968354135')) {
//                    console.log('in og57 video play page !');
                    
                    // 检测视频播放器容器
                    var videoContainer = document.querySelector('#video-container, .video-container, .player-container');
                    if (videoContainer) {
//                        console.log('found video container:', videoContainer);
                        return true;
                    }
                    
                    // 检测其他播放器元素
                    var player = document.querySelector('video, .player, [data-player], .video-player');
                    if (player) {
//                        console.log('found player:', player);
                        return true;
                    }
                    
                    // 检测视频相关文本
                    var videoRelatedText = document.querySelector('') ? 
                        document.querySelector('').textContent : '';
                        
                    if (videoRelatedText.includes('') || 
                        document.querySelector('.video-title, .video-info')) {
//                        console.log('found video-related text content');
                        return true;
                    }
                    
                    return false;
                } 
    
                if (currentUrl.includes('m.ixigua.com/video/7436723122973569064')) {
//                    console.log('in og57 video play page !');
                    
                    // 检测视频播放器容器
                    var videoContainer = document.querySelector('#video-container, .video-container, .player-container');
                    if (videoContainer) {
//                        console.log('found video container:', videoContainer);
                        return true;
                    }
                    
                    // 检测其他播放器元素
                    var player = document.querySelector('video, .player, [data-player], .video-player');
                    if (player) {
//                        console.log('found player:', player);
                        return true;
                    }
                    
                    // 检测视频相关文本
                    var videoRelatedText = document.querySelector('') ? 
                        document.querySelector('').textContent : '';
                        
                    if (videoRelatedText.includes('') || 
                        document.querySelector('.video-title, .video-info')) {
//                        console.log('found video-related text content');
                        return true;
                    }
                    
                    return false;
                }
                
                if (currentUrl.includes('m.ixigua.com/video/7448396197959639091?')) {
//                          console.log('in og57 video play page !');
                          
                          // 检测视频播放器容器
                          var videoContainer = document.querySelector('#video-container, .video-container, .player-container');
                          if (videoContainer) {
//                              console.log('found video container:', videoContainer);
                              return true;
                          }
                          
                          // 检测其他播放器元素
                          var player = document.querySelector('video, .player, [data-player], .video-player');
                          if (player) {
//                              console.log('found player:', player);
                              return true;
                          }
                          
                          // 检测视频相关文本
                          var videoRelatedText = document.querySelector('') ? 
                              document.querySelector('').textContent : '';
                              
                          if (videoRelatedText.includes('') || 
                              document.querySelector('.video-title, .video-info')) {
//                              console.log('found video-related text content');
                              return true;
                          }
                          
                          return false;
                      }
                      
                if (currentUrl.includes('ddys.show/22315')) {
//                          console.log('in og57 video play page !');
                          
                          // 检测视频播放器容器
                          var videoContainer = document.querySelector('#video-container, .video-container, .player-container');
                          if (videoContainer) {
//                              console.log('found video container:', videoContainer);
                              return true;
                          }
                          
                          // 检测其他播放器元素
                          var player = document.querySelector('video, .player, [data-player], .video-player');
                          if (player) {
//                              console.log('found player:', player);
                              return true;
                          }
                          
                          // 检测视频相关文本
                          var videoRelatedText = document.querySelector('') ? 
                              document.querySelector('').textContent : '';
                              
                          if (videoRelatedText.includes('') || 
                              document.querySelector('.video-title, .video-info')) {
//                              console.log('found video-related text content');
                              return true;
                          }
                          
                          return false;
                      }
                
                // 特殊处理书旗
                if (currentUrl.includes('m.shuqi.com/searchRousePop')) {
                    // 检查特定类名
                    var shuqiElements = document.querySelectorAll('.main-domH');
                    var shuqiVideoElement = null;
                    
                    for (var i = 0; i < shuqiElements.length; i++) {
                        var text = shuqiElements[i].textContent;
                        if (text.indexOf('准备播放') !== -1 || text.indexOf('播放视频') !== -1) {
                            shuqiVideoElement = shuqiElements[i];
                            break;
                        }
                    }
//                    return !!shuqiVideoElement;
                      return true; // 直接返回 true
                }
                
                // 特殊处理百度播放详情页
                if (currentUrl.includes('baidu.com/dailywin/ugc/videoplay')) {
//                    return true; // 百度播放详情页直接返回true
                      return true; // 直接返回 true
                }
            
                if (currentUrl.includes('baijiu666.cn')) {
//                    return true;
                      return true; // 直接返回 true
                }
                
                if (currentUrl.includes('youku.com/video')) {
                    // 检测优酷视频播放器容器
                    var youkuPlayer = document.querySelector('body#body div.anthology-list div.anthology-list-box ul.anthology-list-play');
                    if (youkuPlayer) {
//                        console.log('Found Youku player container:', youkuPlayer);
                        return youkuPlayer.children.length > 3;
                    }
                    
                    // 检测其他视频元素
                    var videoPlayer = document.querySelector('div.roomTop div.wrapper div.right');
                    if (videoPlayer) {
//                        console.log('Found Youku seller box:', videoPlayer);
                        return true;
                    }
                    
                    var videoElement = document.querySelector('video');
                    if (videoElement) {
//                        console.log('Found Youku player:', videoElement);
                        return true;
                    }
                    
                    return false; // 优酷播放详情页需要特定结构
                }
                
                if (currentUrl.includes('www.diuera.com/playDetail')) {
                               // 检测优酷视频播放器容器
                               var youkuPlayer = document.querySelector('body#body div.anthology-list div.anthology-list-box ul.anthology-list-play');
                               if (youkuPlayer) {
//                                   console.log('Found Youku player container:', youkuPlayer);
                                   return youkuPlayer.children.length > 3;
                               }
                               
                               // 检测其他视频元素
                               var videoPlayer = document.querySelector('div.roomTop div.wrapper div.right');
                               if (videoPlayer) {
//                                   console.log('Found Youku seller box:', videoPlayer);
                                   return true;
                               }
                               
                               var videoElement = document.querySelector('video');
                               if (videoElement) {
//                                   console.log('Found Youku player:', videoElement);
                                   return true;
                               }
                               
                               return false; // 优酷播放详情页需要特定结构
                           }
                           
                if (currentUrl.includes('iqiyi.com/dongman/')) {
//                    console.log('Found Youku diuera:', sellerbox);
                    var diuera = document.querySelector('body');
                    return true;
                }
                           
                        // 特殊处理优酷播放详情页（包括vip.youku.com）
                        if (currentUrl.includes('vip.youku.com/wudao/drama')) {
                            // 检测优酷视频播放器容器
                            var youkuPlayer = document.querySelector('.pack-anthology');
                            if (youkuPlayer) {
//                                console.log('Found Youku player container:', youkuPlayer);
                                var isCard = youkuPlayer.children.length > 3;
                                return isCard;
                            }
                            
                            // 检测其他视频元素
                            var videoPlayer = document.querySelector('.video-player, .player-wrapper, #player');
                            if (videoPlayer) {
//                                console.log('Found Youku video player:', videoPlayer);
                                return true;
                            }
                            var drama = document.querySelector('.drama');
                            if (drama) {
                                                      return true;
                                                  }
                            
                            var videoElement = document.querySelector('video');
                            if (videoElement) {
//                                console.log('Found Youku video element:', videoElement);
                                return true;
                            }
                            
                            return false; // 优酷播放详情页需要特定结构
                        }
                        
                        if (currentUrl.includes('jpi-sloven.com/')) {
                            // 检测优酷视频播放器容器
                            var youkuPlayer = document.querySelector('.pack-anthology');
                            if (youkuPlayer) {
//                                console.log('Found Youku player container:', youkuPlayer);
                                return youkuPlayer.children.length > 3;
                            }
                            
                            // 检测其他视频元素
                            var videoPlayer = document.querySelector('.entry-content');
                            if (videoPlayer) {
//                                console.log('Found jpi de:', videoPlayer);
                                return true;
                            }
                            
                            // 检测其他视频元素
                            var videoElement = document.querySelector('video');
                            if (videoElement) {
//                                console.log('Found Youku video element:', videoElement);
                                return true;
                            }
                            
                            return false; // 优酷播放详情页需要特定结构
                        }
                        
                        if (currentUrl.includes('lavi228.com/')) {
                            // 检测优酷视频播放器容器
                            var youkuPlayer = document.querySelector('.pack-anthology');
                            if (youkuPlayer) {
//                                console.log('Found Youku player container:', youkuPlayer);
                                return youkuPlayer.children.length > 3;
                            }
                            
                            // 检测其他视频元素
                            var videoPlayer = document.querySelector('.shell-content');
                            if (videoPlayer) {
//                                console.log('Found lavi de:', videoPlayer);
                                return true;
                            }
                            
                            // 检测其他视频元素
                            var videoElement = document.querySelector('video');
                            if (videoElement) {
//                                console.log('Found Youku video element:', videoElement);
                                return true;
                            }
                            
                            return false; // 优酷播放详情页需要特定结构
                        }
                        
                        if (currentUrl.includes('hanime1.me')) {
                            // 检测视频播放器容器
                            var videoPlayer = document.querySelector('.player-wrapper');
                            if (videoPlayer) {
//                                console.log('Found tingsy video player:', videoPlayer);
                                return true;
                            }
                            
                            // 检测其他视频元素
                            var videoElement = document.querySelector('video');
                            if (videoElement) {
//                                console.log('Found Youku video element:', videoElement);
                                return true;
                            }
                            
                            return false; // 优酷播放详情页需要特定结构
                        }          
                        
                       
                        
                           // 特殊处理探鸟进入详情页1
                          if (currentUrl.includes('acfun::8814006')) {
                                        // 检测视频播放器容器
                                        var videoPlayer = document.querySelector('.player-wrapper');
                                        if (videoPlayer) {
            //                                console.log('Found tingsy video player:', videoPlayer);
                                            return true;
                                        }
                                        
                                        // 检测其他视频元素
                                        var videoElement = document.querySelector('video');
                                        if (videoElement) {
            //                                console.log('Found Youku video element:', videoElement);
                                            return true;
                                        }
                                        
                                        return true; // 优酷播放详情页需要特定结构
                                    }
                                    
                            // 特殊处理探鸟进入详情页1
                           if (currentUrl.includes('youku.com/v/kubian')||currentUrl.includes('acfun.cn')||
                               currentUrl.includes('mcy.so')||currentUrl.includes('m.jizzhd.com')||currentUrl.includes('b1jv.top')) {
                                         // 检测视频播放器容器
                                         var videoPlayer = document.querySelector('html-component id:9');
                                         if (videoPlayer) {
                                             console.log('Found tingsy video player:', videoPlayer);
                                             return true;
                                         }
                                         
                                         // 检测其他视频元素
                                         var videoElement = document.querySelector('webview web-view');
                                         if (videoElement) {
                                             console.log('Found Youku video element:', videoElement);
                                             return true;
                                         }
                                         
                                         return false; // 优酷播放详情页需要特定结构
                                     }
                                     
                                 // 特殊处理探鸟进入详情页1
                                if (currentUrl.includes('mpn.cc') ||
                                    currentUrl.includes('mcy.so') ||
                                    currentUrl.includes('acfun') ||
                                    currentUrl.includes('aqtv.xyz') ||
                                    currentUrl.includes('qq.com/vplayer')||
                                    currentUrl.includes('m.jizzhd.com')||
                                    currentUrl.includes('aabb.tv') ||
                                    currentUrl.includes('m.agemys.org') ||
                                    currentUrl.includes('b1jv.top') ||
                                    currentUrl.includes('6aky.cc') ||
                                    currentUrl.includes('nloli.com')||
                                    currentUrl.includes('acfundanmu.com') ||
                                    currentUrl.includes('ddys.show') ||
                                    currentUrl.includes('yhdmh.cc') ||
                                    currentUrl.includes('piggcomic.com') ||
                                    currentUrl.includes('cuayurfytgb.net') ||
                                    currentUrl.includes('zhuihaishu.com') ||
                                    currentUrl.includes('1yyjw.com') ||
                                    currentUrl.includes('muqiafans.com') ||
                                    currentUrl.includes('iqiyi::play') ||
                                    currentUrl.includes('niyuedao.com') ||
                                    currentUrl.includes('lwh.piactive.cn') ||
                                    currentUrl.includes('chinassr.cn') ||
                                    currentUrl.includes('app.10006.cn') ||
                                    currentUrl.includes('b2bsaas.10010.com/hbselfservice/minister')||
                                    currentUrl.includes('app.zhidemai.com/v/zdmMall') ||
                                    currentUrl.includes('www-m.vipshop.com/index') ||
                                    currentUrl.includes('h5.vivo.com.cn/appstore/himecenter') ||
                                    currentUrl.includes('nyrwot.top/index') ||
                                    currentUrl.includes('lushuesfuw.cn/index') ||
                                    currentUrl.includes('ydyhm.top/index') ||
                                    currentUrl.includes('5ujuv.cn/index') ||
                                    currentUrl.includes('dlusqim8ln7pj5x2zh.xyz/index')) {
                                   // 检测视频播放器容器
                                   var videoPlayer = document.querySelector('html-component id:9');
                                   if (videoPlayer) {
            //                           console.log('Found tingsy video player:', videoPlayer);
                                       return true;
                                   }
                                   
                                   // 检测其他视频元素
                                   var videoElement = document.querySelector('webview web-view');
                                   if (videoElement) {
            //                           console.log('Found Youku video element:', videoElement);
                                       return true;
                                   }
                                   
                                   return true;
                               }
        
                               // 特殊处理探鸟进入详情页2
                               if (currentUrl.length <= 25) {
                                            // 检测视频播放器容器
                                   var videoPlayer = document.querySelector('html-component id:9');
                                     if (videoPlayer) {
                        //                                console.log('Found tingsy video player:', videoPlayer);
                                        return true;
                               }
        
                                    // 检测其他视频元素
                                   var videoElement = document.querySelector('webview web-view');
                                    if (videoElement) {
                        //                                console.log('Found Youku video element:', videoElement);
                                        return true;
                                    }
        
                                    return true;
                                }           
                                            
                                            // 特殊处理探鸟进入详情页2
                                           if (currentUrl.includes('cctv1.com') ||
                                               currentUrl.includes('mgtv.com')) {
                                             // 检测视频播放器容器
                                             var videoPlayer = document.querySelector('html-component id:9');
                                             if (videoPlayer) {
                        //                         console.log('Found tingsy video player:', videoPlayer);
                                                 return true;
                                             }
                                             
                                             // 检测其他视频元素
                                             var videoElement = document.querySelector('webview web-view');
                                             if (videoElement) {
                        //                         console.log('Found Youku video element:', videoElement);
                                                 return true;
                                             }
                                             return false;
                                           }
            
                                            // 特殊处理探鸟进入详情页2
                                            if (currentUrl.includes('chinassr.cn') ||
                                               currentUrl.includes('app.10006.cn')) {
                                             // 检测视频播放器容器
                                             var videoPlayer = document.querySelector('html-component id:9');
                                             if (videoPlayer) {
                         //                        console.log('Found tingsy video player:', videoPlayer);
                                                 return true;
                                             }
                                             
                                             // 检测其他视频元素
                                             var videoElement = document.querySelector('webview web-view');
                                             if (videoElement) {
                         //                        console.log('Found Youku video element:', videoElement);
                                                 return true;
                                             }
                                             return false;
                                            }
                
                      // 检查视频元素严程度
                var currentHostname = window.location.hostname;
            
                // 检查视频源（src 属性不为空）
                function hasVideoSource() {
                    var videoElements = document.querySelectorAll('video');
                    for (var i = 0; i < videoElements.length; i++) {
                        var video = videoElements[i];
                        if (video.src && (video.src.startsWith('http://') || video.src.startsWith('https://') || video.src.startsWith('blob:'))) {
                            return true;
                        }
                        if (video.currentSrc && (video.currentSrc.startsWith('http://') || video.currentSrc.startsWith('https://') || video.currentSrc.startsWith('blob:'))) {
                            return true;
                        }
                    }
                    return false;
                }
            
                return !!(document.querySelector('video') ||
                       document.querySelector('.fp-engine') ||
                       document.querySelector('.offset .main-domH p') ||
                       document.querySelector('.episode-list .right-box.vip-right-box ul li a[href]') ||
                       document.querySelector('.video-inner') ||
                       document.querySelector('#castlayerPlayer') ||
                       document.querySelector('.video-js .vjs-mouse-display') ||
                       document.querySelector('.video') ||
                       document.querySelector('.pl-80.pt-3 > #list-box') ||
                       document.querySelector('.d-flex.children-box > section > p') ||
                       document.querySelector('.pack-anthology') ||
                       document.querySelector('.anthology-list-box') ||
                       document.querySelector('.J_geVideo') ||
                       document.querySelector('.ott-html-plugin > #movieContent > #movieDetails > .moviesrc') ||
                       document.querySelector('.album-drawer .album-header .album-arrow') ||
                       document.querySelector('.all-features.padding-h > span') ||
                       document.querySelector('.bddysbdys-player-box') ||
                       document.querySelector('.player.player-v2c > .row > .right-mod > .y-scroll > .tab-bar > .tab-select') ||
                       document.querySelector('#positionInfo') ||
                       document.querySelector('.playpage_movie_title_contents_box_title_box_right > .playpage_length_time') ||
                       document.querySelector('.player') ||
                       document.querySelector('.playePage') ||
                       document.querySelector('#pcendingageWrap.homePage-hero') ||
                       document.querySelector('.v-ttop') ||
                       document.querySelector('.module > .xgplayer-components')) &&
                       (currentHostname === 'h5ompxq.qy7999.cn' || !!window.getComputedStyle(document.body).overflow !== 'hidden')
                       && hasVideoSource();
            
            })();
        """.trimIndent()

        // 去广告逻辑
        if (isCleanedUrl) {
            // Ad-blocking scripts are injected before detection, only when isCleanedUrl is set.
            adBlockHelper.injectAllBlockingScripts(view)
        }

        // The detection script returns false for its exclusion list, then applies per-site rules,
        // and otherwise needs a known player selector, the page overflow check and a video element
        // whose src or currentSrc starts with http, https or blob. The WebView hands back the
        // result as JSON text, so true and false arrive as strings and the quote trim also covers
        // a quoted result.
        view?.evaluateJavascript(js) { result ->
            videoPageRenderer.mainWebPageHasFinished = true
            val shouldShowVideo = result.trim('"') == "true"

            // 解析按钮UI改变逻辑
            if (shouldShowVideo) {
                // 检测到视频内容，按钮置为绿色，并播放动画
                if (!btnAnalyze.isActivated)
                    // If the button is not already in video-mode state, it turns selected and
                    // widens from its current width to 84 dp over 200 ms; at density 3 that is 252
                    // pixels.
                    this.runOnUiThread {
                        btnAnalyze.isSelected = true
                        btnAnalyze.isActivated = false
                        val startWidth = btnAnalyze.width  // 当前宽度
                        val endWidth =
                            dpToPx(84, btnAnalyze.context)     // 放大后宽度（视频测试）

                        val widthAnimator = ValueAnimator.ofInt(startWidth, endWidth).apply {
                            duration = 200
                            interpolator = FastOutSlowInInterpolator()
                            addUpdateListener { animation ->
                                btnAnalyze.layoutParams.width = animation.animatedValue as Int
                                btnAnalyze.requestLayout()
                            }
                        }
                        widthAnimator.start()
                    }
                // On detected video the tips are shown, the flag set and the button state
                // recomputed, and the callback stops here.
                videoPageRenderer.showVideoTips()
                hasVideoContent = true
                updateAnalyzeButtonState()
                return@evaluateJavascript
            }

            // 当检测到非视频时强制退出视频模式
            if (isInVideoMode &&
                webView.url?.contains("search.baidu.com") != true
            ) {
                // A page without video ends video mode and clears the player, unless its URL
                // contains search.baidu.com.
                exitVideoMode()
                videoPageRenderer.clearVideo()
            }

            // 退出视频模式后重新评估按钮状态
            if (!hasVideoContent) {
                // Without detected video the episode flag is cleared as well.
                enterByEpisodeDetected = false
            }
            // The button is re-evaluated 100 ms later, after any update exitVideoMode made.
            findViewById<View>(R.id.contentContainer).postDelayed(
                { updateAnalyzeButtonState() },
                100
            )
        }
        try {
            // Shows the incognito tab icon; a missing view or other error is ignored.
            findViewById<ImageView>(R.id.custom_tab_icon).visibility =
                if (isIncognito) View.VISIBLE else View.GONE
        } catch (e: Exception) {
        }
    }

    private fun pageFinishedTitleTask(
        url: String?,
        pageTitle: String?
    ) {

        // The text finally shown prefers the renderer's video title over everything else,
        // including the incognito label; only without a video title does the title chosen below
        // apply.
        val content = findViewById<TextView>(R.id.tab_title)
        var videoTitle = videoPageRenderer.getVideoTitle()
        val loadTitle = if (isIncognito) {
            "无痕网页"
        } else {
            when {
                pageTitle.isNullOrEmpty() && videoTitle != null -> videoTitle
                pageTitle.isNullOrEmpty() && videoTitle == null -> "加载中..."
                else -> pageTitle
            }
        }

        // On URLs containing that host, vertical bars in the video title become full-width colons,
        // so A|B becomes A：B.
        if (videoTitle != null && (url?.contains("idhentai.com") ?: false)) {
            videoTitle = videoTitle.replace("|", "：")
        }

        content?.text = videoTitle ?: loadTitle
    }

    @SuppressLint("SetTextI18n")
    fun exitVideoMode() {
        if (isInVideoMode) {
            isInVideoMode = false
            videoPageRenderer.hideVideoLayout()
            if (hasVideoContent) {
                videoPageRenderer.showCleanModeTipsDialog(this)
                UmengManger.onParamsShowEvent(this, "pop_show", mutableMapOf("popid" to "clearmode_card"))
            }
            updateAnalyzeButtonState()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request codes 1001 and 1002 are forwarded to the renderer.
        if (requestCode == 1001|| requestCode == 1002) {
            videoPageRenderer.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    // 将当前播放地址加入快速展示白名单
    fun addCurrentPlayUrl(url: String) {
        // Adds the given play URL to the whitelist's quick-show content.
        whitelistManager.addToQuickShowContent(url)
    }

    // 安全地停止所有视频播放
    fun stopAllVideoPlayback() {
        // Pauses every video element and strips autoplay, then installs a MutationObserver on the
        // body that does the same to each VIDEO node added to the document afterwards.
        webView.evaluateJavascript("""
        (function() {
            function stopVideos() {
                var videos = document.getElementsByTagName('video');
                for(var i = 0; i < videos.length; i++) {
                    videos[i].pause();
                    videos[i].removeAttribute('autoplay');
                }
            }
            
            // 立即停止当前视频
            stopVideos();
            
            // 监听新添加的video元素
            var observer = new MutationObserver(function(mutations) {
                mutations.forEach(function(mutation) {
                    mutation.addedNodes.forEach(function(node) {
                        if(node.nodeName === 'VIDEO') {
                            node.pause();
                            node.removeAttribute('autoplay');
                        }
                    });
                });
            });
            
            observer.observe(document.body, {
                childList: true,
                subtree: true
            });
            
            return true;
        })();
    """, null)
    }

    // 隐藏搜索框
    fun hideOnlyNavigation() {
        // Hides only the search engine bar; the bottom bar stays.
        findViewById<FrameLayout>(R.id.searchEngineBar)?.visibility = View.GONE
    }

    // 隐藏所有栏
    fun hideNavigationBars() {
        // Hides both bars and re-anchors the refresh container to the bottom of its parent so the
        // content fills the freed space. The cast requires the container's layout params to be
        // RelativeLayout params.
        findViewById<FrameLayout>(R.id.searchEngineBar)?.visibility = View.GONE
        findViewById<FrameLayout>(R.id.bottomBar)?.visibility = View.GONE
        // 调整布局约束
        val params = mainContainer.layoutParams as RelativeLayout.LayoutParams
        params.removeRule(RelativeLayout.ABOVE)
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        mainContainer.layoutParams = params
    }

    // 显示所有栏
    fun showNavigationBars() {
        // Restores the bottom bar and anchors the container above it again; the engine bar stays
        // as it is until updateSearchBar shows it on the next result page.
        findViewById<FrameLayout>(R.id.bottomBar)?.visibility = View.VISIBLE
        // 恢复布局约束
        val params = mainContainer.layoutParams as RelativeLayout.LayoutParams
        params.addRule(RelativeLayout.ABOVE, R.id.bottomBar)
        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        mainContainer.layoutParams = params
    }

    /**
     * Truncates toward zero: 84 dp at density 2.75 is 231 pixels, 24 dp at 1.5 is 36.
     */
    private fun dpToPx(dp: Int, context: Context): Int {
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    private var fromUrl: String? = null
    private var isCustomPageProcessed = false // 视频标签

    //处理无限制跳转
    private fun shouldBlockAppSkip(url: String): Boolean {
        // 允许合法的HTTP/HTTPS/WWW链接
        if (!url.startsWith("https://") && !url.startsWith("http://") && !url.startsWith("www.")) {
            // 拦截非网页协议（如app://、market://等）
            return true
        }
        return false
    }

    // 判断是否为搜索引擎结果页
    internal fun isSearchEngineResultPage(url: String): Boolean {
        // Looser than isSearchEngineFinalPage: any URL whose full text contains an engine host
        // fragment counts, with or without a query, such as an m.baidu.com address with no word
        // parameter.
        return searchEnginePatterns.any { (_, pair) ->
            url.contains(pair.first)
        }
    }

    /**
     * 判断是否为带搜索参数的搜索引擎结果页
     */
    private fun isSearchEngineFinalPage(url: String): Boolean {
        // Requires both the host fragment and that engine's query parameter: a quark.sm.cn address
        // with q=cats qualifies, the bare quark.sm.cn address does not.
        try {
            val uri = Uri.parse(url)
            val host = uri.host ?: return false

            return searchEnginePatterns.any { (_, pattern) ->
                host.contains(pattern.first) && uri.getQueryParameter(pattern.second) != null
            }
        } catch (e: Exception) {
            Log.e("webviewactivity", "Error checking search engine page", e)
            return false
        }
    }

    /**
     * 更新搜索栏可见性
     * @param isSearchPage 是否为搜索引擎结果页
     */
    private fun updateSearchBar(isSearchPage: Boolean) {
        // Posted to the UI thread, since its callers include WebView callbacks.
        runOnUiThread {
            if (isSearchPage) {
                searchEngineBar.visibility = View.VISIBLE
            } else {
                searchEngineBar.visibility = View.GONE
            }
        }
    }

    // 更新按钮状态的函数
    fun updateAnalyzeButtonState() {
        // Maps state to the button: video mode gives selected and activated at 84 dp, found video
        // outside the mode gives selected only at 84 dp, and otherwise not selected at 24 dp with
        // the activated state left as it was. The width animates from the current width over 200
        // ms.
        runOnUiThread {
            // 根据当前状态确定目标宽度和按钮样式
            val targetWidth: Int

            if (isInVideoMode || hasVideoContent) {
                if (isInVideoMode) {
                    btnAnalyze.isSelected = true
                    btnAnalyze.isActivated = true
                } else {
                    btnAnalyze.isSelected = true
                    btnAnalyze.isActivated = false
                }
                targetWidth = dpToPx(84, btnAnalyze.context)
            } else {
                btnAnalyze.isSelected = false
                targetWidth = dpToPx(24, btnAnalyze.context)
            }

            // 创建尺寸动画
            val currentWidth = btnAnalyze.width
            val widthAnimator = ValueAnimator.ofInt(currentWidth, targetWidth).apply {
                duration = 200
                interpolator = FastOutSlowInInterpolator()
                addUpdateListener { animation ->
                    val params = btnAnalyze.layoutParams
                    params.width = animation.animatedValue as Int
                    btnAnalyze.layoutParams = params
                }
            }

            // 执行尺寸动画
            widthAnimator.start()
        }
    }

    //处理详情页加载
    fun enterVideoMode() {
        // Already in video mode and not entered through an episode switch: only a pending episode
        // click refreshes the source and shows the UI before the click flag is cleared; otherwise
        // nothing happens.
        if (isInVideoMode && !enterByEpisodeDetected) {
            if (videoPageRenderer.isEpisodeUserClick()) {
                feedVideoUIWithBestPlayable()
                videoPageRenderer.showVideoUI(true)
                videoPageRenderer.episodeUserClick = false
            }
            return
        }
        // Entering hides the banner, shows the video UI and then feeds the best known source; a
        // found video clears the episode-switch flag.
        bannerCard.visibility = View.GONE
        isInVideoMode = true
                videoPageRenderer.showVideoUI()
                feedVideoUIWithBestPlayable()
                if (videoPageRenderer.hasFindVideo) {
                    enterByEpisodeDetected = false
                }
        updateAnalyzeButtonState()
    }

    // 交给 VideoPageRenderer 统一喂源（内部根据 hasFindVideo 决定更新 vs 加载）
    private fun feedVideoUIWithBestPlayable() {
        // Nothing happens without detected media URLs. A cached list for this page supplies its
        // first entry at once; otherwise one validation job checks the candidates on the IO
        // dispatcher and, back on the main thread, caches the list and passes its first entry on.
        // An empty cached list falls through to a new validation.
        val currentPage = webView.url ?: ""
        val rawUrls = mediaUrlDetector.getMediaUrls()
        if (rawUrls.isEmpty()) return

        // 先看缓存
        validatedCache[currentPage]?.firstOrNull()?.let { best ->
            videoPageRenderer.setDetectedVideo(best, currentPage)
            return
        }

        // 避免重复校验
        if (validatingJob?.isActive == true) return
        validatingJob = lifecycleScope.launch {
            val results = withContext(Dispatchers.IO) {
                validatePlayableCandidates(rawUrls, currentPage)
            }
            validatedCache[currentPage] = results
            results.firstOrNull()?.let { best ->
                videoPageRenderer.setDetectedVideo(best, currentPage)
            }
        }
    }

    // 错误页按钮
    private fun setupErrorButtons() {
        // Retry hides the error page and reloads; marking hasPerformedSearch keeps the countdown
        // from searching on its own.
        btnRetry.setOnClickListener {
            hasPerformedSearch = true
            hideErrorLayout()
            reloadPage()
        }
        // Keyword precedence: the RECORD_TITLE extra, else the last keyword, else the default
        // phrase.
        btnSearch.setOnClickListener {
            hasPerformedSearch = true
            hideErrorLayout()
            val recordTitle = intent.getStringExtra("RECORD_TITLE")
            if (recordTitle != null) {
                lastSearchKeyword = recordTitle
            } else if (lastSearchKeyword == "") {
                lastSearchKeyword = "最新电影 短剧 在线观看"
            }
            performSearch(lastSearchKeyword)
        }
    }

    /**
     * 显示错误页面并开始倒计时自动搜索
     * @param riskContent 是否为版权风险内容
     */
    fun showErrorLayout(riskContent: Boolean = false) {
        // Ignored in video mode or while the error page is already up. It hides the loading views,
        // shows the error view over an invisible WebView and restarts the five-second countdown;
        // riskContent only changes the title text.
        if (!isInVideoMode && !isInErrorPage) {
            isInErrorPage = true
            hasVideoContent = false
            exitVideoMode()
            if (riskContent) {
                errorPageTitle.text = "涉及版权保护，搜索其他内容吧！"
            }
            loadingLayout.visibility = View.GONE
            loadingProgress.visibility = View.GONE
            errorLayout.visibility = View.VISIBLE
            webView.visibility = View.INVISIBLE
            remainingSeconds = 5
            countDownHandler?.removeCallbacksAndMessages(null)
            countDownHandler = Handler(Looper.getMainLooper())
            updateCountDown()
        }
    }

    // 倒计时结束后自动全网搜索
    private fun updateCountDown() {
        // Forces shenma for the fallback search on every tick. Example: called with 5, it shows
        // (5) and schedules the next tick; after (1) the counter is 0, and the tick one second
        // later shows the plain label and searches, about five seconds after the error appeared,
        // unless a button was pressed.
        lastSearchEngine = "shenma"
        if (remainingSeconds > 0) {
            btnSearch.text = "全网搜该网页 ($remainingSeconds)"
            remainingSeconds--
            countDownHandler?.postDelayed({ updateCountDown() }, 1000)
        } else {
            btnSearch.text = "全网搜该网页"
            if (!hasPerformedSearch) {
                hideErrorLayout()
                val recordTitle = intent.getStringExtra("RECORD_TITLE")
                if (recordTitle != null) {
                    lastSearchKeyword = recordTitle
                } else if (lastSearchKeyword == "") {
                    lastSearchKeyword = "最新电影 短剧 在线观看"
                }
                performSearch(lastSearchKeyword)
            }
        }
    }

    // 重新搜索
    fun handleRetrySearch() {
        // Same keyword precedence as the error buttons, searched on shenma, with the video flag
        // cleared and the overlay shown; errors are logged under the renderer's tag.
        try {
            val recordTitle = intent.getStringExtra("RECORD_TITLE")
            if (recordTitle != null) {
                lastSearchKeyword = recordTitle
            } else if (lastSearchKeyword == "") {
                lastSearchKeyword = "最新电影 短剧 在线观看"
            }
            hasVideoContent = false
            lastSearchEngine = "shenma"
            performSearch(lastSearchKeyword)
            loadingLayout.visibility = View.VISIBLE
        } catch (e: Exception) {
            Log.e("VideoPageRenderer", "重新搜索失败", e)
        }
    }

    /**
     * Does not stop the countdown; callers that need that clear countDownHandler themselves, as
     * onBackPressed does.
     */
    private fun hideErrorLayout() {
        isInErrorPage = false
        errorLayout.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }

    /**
     * Back handling order: an open clean-mode dialog swallows the key, then the renderer may
     * consume it, then the WebView steps back in history, and only with no history does the
     * activity close. Any exception also falls back to closing.
     */
    override fun onBackPressed() {
        if (videoPageRenderer.isCleanModeTipsDialogShowing()) return
        if (videoPageRenderer.onBackPressed()) return
        try {
            if (webView.canGoBack()) {
                // Stepping back from the error page stops the countdown so no search fires
                // afterwards.
                if (isInErrorPage) {
                    countDownHandler?.removeCallbacksAndMessages(null)
                    hideErrorLayout()
                }
                loadingLayout.visibility = View.VISIBLE
                currentUrl = null
                isUserBack = true
                webView.goBack()
                // Reports time on the page in seconds since the renderer's load start, so 12500 ms
                // gives 12.5.
                UmengManger.pageStayEvent(
                    this,
                    ((System.currentTimeMillis() - videoPageRenderer.startLoadDetailTime) / 1000f).toString(),
                    if (isSearchPage) "resultpage" else "detailpage"
                )
                hasVideoContent = false
                if (isInVideoMode) {
                    exitVideoMode()
                    // Video state prefs are cleared asynchronously here, unlike the synchronous
                    // commit of the home button.
                    getSharedPreferences("video_state", MODE_PRIVATE).edit().clear().apply()
                }
                // Refreshes the search bar and keyword 100 ms after the step, reading webView.url
                // at that time.
                Handler(Looper.getMainLooper()).postDelayed({
                    updateUIBasedOnCurrentPage()
                }, 100)
            } else {
                super.onBackPressed()
            }
        } catch (e: Exception) {
            Log.e("WebViewActivity", "onBackPressed error", e)
            super.onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd (if (isSearchPage) "resultpage" else "detailpage")
        // The snapshot guard is reset on every pause.
        isCreatingWindow = false
        webView.onPause()
        // pauseTimers is process-wide: it pauses JavaScript timers and layout for every WebView in
        // the app, not just this one, and onResume resumes them.
        webView.pauseTimers()  // 暂停所有计时器
        // JavaScript is switched off while paused and back on in onResume.
        webView.settings.javaScriptEnabled = false  // 暂停时禁用JS
        if (::videoPageRenderer.isInitialized) {
            videoPageRenderer.onPause()// VideoPageRenderer清理
        }
    }

    override fun onStop() {
        super.onStop()
        // With false the disk cache is kept; only the in-memory cache is cleared.
        webView.clearCache(false)  // 只清理内存缓存
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart(if (isSearchPage) "resultpage" else "detailpage")  // [onPageStart] 手动统计页面("页面名称")
        webView.onResume()
        webView.resumeTimers()  // 恢复所有计时器
        webView.settings.javaScriptEnabled = true  // 重新启用
        if (::videoPageRenderer.isInitialized) {
            videoPageRenderer.onResume()// VideoPageRenderer恢复
        }
    }

    override fun onDestroy() {
        // Teardown order: handler queues, renderer, WebView, then cached files and flags. The
        // WebView work is posted and runs after this method returns.
        super.onDestroy()
        try {
            progressHandler?.removeCallbacksAndMessages(null)//handle置空，避免内存泄漏
            progressHandler = null
            progressStuckTimer = null
            stuckSlowRunnable = null
            stuckErrorRunnable = null

            countDownHandler?.removeCallbacksAndMessages(null)
            countDownHandler = null
            clearHandlers()
            // ===== 主动清理VideoPageRenderer资源 =====
            if (::videoPageRenderer.isInitialized) {
                videoPageRenderer.release()
            }


            // 彻底清理WebView
            webView.post {
                // The clients are swapped for empty ones so no callback reaches this activity
                // during teardown; the view is removed from its parent and pointed at about:blank
                // before destroy.
                try {
                    webView.stopLoading()
                    mBannerAd?.destroy()
                    webView.removeJavascriptInterface("android")
                    webView.webViewClient = object : WebViewClient() {}
                    webView.webChromeClient = WebChromeClient()
                    webView.clearHistory()
                    webView.clearCache(true)
                    webView.clearFormData()
                    webView.clearSslPreferences()
                    webView.clearMatches()
                    (webView.parent as? ViewGroup)?.removeView(webView)
                    webView.loadUrl("about:blank")
                    webView.destroy()
                } catch (e: Exception) {
                    Log.e("WebViewActivity", "清理WebView失败", e)
                }
            }
            // Both cache cleanups run right away, before the posted WebView teardown.
            clearScreenshotCache()
            clearWebViewCache()
            currentUrl = null
            isCustomPageProcessed = false
            isCleanedUrl = false
            hasVideoContent = false
            isInVideoMode = false
        } catch (e: Exception) {
            Log.e("WebViewActivity", "onDestroy error", e)
        }
    }

    // 递归删除目录
    private fun deleteRecursively(fileOrDirectory: File) {
        // Children first, then the file or folder itself; errors are logged per entry.
        try {
            if (fileOrDirectory.isDirectory) {
                fileOrDirectory.listFiles()?.forEach { child ->
                    deleteRecursively(child)
                }
            }
            fileOrDirectory.delete()
        } catch (e: Exception) {
            Log.e("WebViewActivity", "Delete file error: ${fileOrDirectory.absolutePath}", e)
        }
    }

    // 从搜索结果页URL中提取搜索关键词
    private fun extractSearchKeywordFromUrl(url: String): String? {
        // Finds the engine by host fragment; the fragments contain no slash, so the split keeps
        // the whole fragment and the empty second part matches any path. It then returns the
        // decoded value of the first query pair starting with that parameter name: a cn.bing.com
        // search address with q=cats gives cats, and no match or a parse error gives null.
        return try {
            val uri = URI(url)
            val pattern = searchEnginePatterns.values.find { pair ->
                uri.host?.contains(pair.first.split("/")[0]) == true &&
                        uri.path?.contains(pair.first.split("/").getOrNull(1) ?: "") == true
            }
            pattern?.let { pair ->
                uri.query?.split("&")
                    ?.find { it.startsWith(pair.second) }
                    ?.substringAfter("=")
                    ?.let { URLDecoder.decode(it, "UTF-8") }
            }
        } catch (e: Exception) {
            Log.e("URLParse", "解析URL失败", e)
            null
        }
    }
}
