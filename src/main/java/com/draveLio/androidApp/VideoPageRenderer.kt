package com.draveLio.androidApp

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.text.TextUtils
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.draveLio.androidApp.adapter.VideoEpisodeAdapter
import com.draveLio.androidApp.adapter.VideoSourceAdapter
import com.draveLio.androidApp.dlna.DLNADeviceManagerNew
import com.draveLio.androidApp.dlna.DeviceAdapter
import com.draveLio.androidApp.dlna.M3U8DLNAController
import com.draveLio.androidApp.dlna.M3U8Helper
import com.draveLio.androidApp.dlna.M3U8StreamServer
import com.draveLio.androidApp.model.FavoriteItem
import com.draveLio.androidApp.model.WatchHistoryItem
import com.draveLio.androidApp.tt.RewardVideoManager
import com.draveLio.androidApp.umeng.UmengManger
import com.draveLio.androidApp.util.AddDownloadResult
import com.draveLio.androidApp.util.BrightnessHelper
import com.draveLio.androidApp.util.DownloadManager
import com.draveLio.androidApp.util.ShareUtil
import com.draveLio.androidApp.util.VolumeHelper
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.haotsang.dlna_lib.control.IController
import com.haotsang.dlna_lib.control.MultiPointController
import com.umeng.socialize.bean.SHARE_MEDIA
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlin.text.trimIndent
import org.cybergarage.upnp.Device
import org.json.JSONObject

class VideoPageRenderer(
    // 在类成员变量中添加引用
    private val context: Context,
    private val rootView: ViewGroup,
    private val webView: WebView,
    private val isIncognito: Boolean = false,
    private var isFromFavorite: Boolean = false
) {
    companion object {
        /**
         * Request codes passed to permission requests. They must stay distinct so each result can
         * be matched back to its request.
         */
        const val STORAGE_PERMISSION_REQUEST_CODE = 1001
        const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1002
        private const val MIN_STORAGE_SPACE_MB = 500L
    }

    // JVM name kept apart from the public getVideoPlayer()
    @get:JvmName("lazyVideoPlayer")
    private val videoPlayer by lazy { VideoPlayer(context) }
    // 资源标题
    var newTitleInfo = "正在加载中···"
    var mainWebPageHasFinished = false // 记录主网页加载完成状态

    // 视频播放相关
    var currentPlayUrl: String? = null
    private var episodeClickCount = 0

    private var currentSeekPosition: Long = 0 // 保存当前播放位置
    // 视频就绪后是否需要跳转到指定播放位置
    private var needToSeekAfterReady = false // 是否需要在播放器就绪后 seek
    private var lastSeekTime: Long = 0 // 上次 seek 时间戳
    private var seekRunnable: Runnable? = null // Seek 定时器
    /**
     * Bound to the main looper, so deferred seeks run on the thread the player is used from.
     */
    private var seekHandler: Handler = Handler(Looper.getMainLooper())
    private val seekThrottleMs = 800L // seek 节流时间：800ms
    private var pendingSeekPosition: Long? = null // 待执行的 seek 位置

    // Handler for hiding controls
    private var controlsHideHandler: Handler = Handler(Looper.getMainLooper())
    private var hideControlsRunnable: Runnable = Runnable {
        hideControls()
    }
    private lateinit var castingOverlay: LinearLayout // 投屏状态覆盖层
    // 投屏状态
    private var isCastingOverlayShowing = false

    private lateinit var shareBoard: LinearLayout

    private lateinit var currentTimeText: TextView  // 当前播放时间
    private lateinit var totalTimeText: TextView    // 总时长
    private lateinit var titleTextView: TextView
    private lateinit var progressContainer: FrameLayout
    private lateinit var progressPlayed: View
    // UI组件
    private lateinit var progressBuffered: View
    private lateinit var progressThumb: View

    private lateinit var controlToolbar: LinearLayout
    // 播放/暂停按钮控制
    private lateinit var centerPlayPauseButton: ImageButton
    private lateinit var playPauseButton: ImageButton
    private lateinit var castToTV: ImageButton
    private lateinit var backButtonOnPlayer: ImageButton
    private lateinit var rewindButton: ImageButton
    private lateinit var forwardButton: ImageButton
    private lateinit var downloadButton: ImageButton
    private lateinit var downloadNewBadge: TextView // 下载新标识 Badge
    private lateinit var fullscreenButton: ImageButton
    private lateinit var shareBtn: ImageButton
    private lateinit var retrySearchButton: Button
    // 线路列表
    private lateinit var sourceContainer: RecyclerView
    private lateinit var episodeGrid: RecyclerView
    // Fullscreen mode state
    // 状态变量
    // 添加全屏状态变量
    private var isFullscreen = false
    private lateinit var playerRootLayout: View
    // 视频控制相关的UI组件
    private var videoLayout: View? = null
    // 视频播放相关视图
    lateinit var playerView: PlayerView
    // UI components
    // 添加容器视图成员变量
    lateinit var videoContainer: FrameLayout
    private lateinit var speedButton: TextView // 播放速度按钮
    /**
     * An index into speedOptions. Starting at 0 means playback starts at 1.0x.
     */
    private var currentSpeedIndex = 0
    private lateinit var controllerView: View
    // 加载中视图和加载失败视图
    var loadingView: View? = null
    var loadingText: TextView? = null
    var loadingSpeed: TextView? = null
    var loadingProgress: Int = 0
    private var loadingErrorView: View? = null
    /** 投屏弹窗 */
    private var castDialog: Dialog? = null
    /** 当前投屏设备 */
    private var currentCastDevice: Device? = null
    /** 投屏设备列表适配器 */
    private lateinit var castDeviceAdapter: DeviceAdapter
    private lateinit var castVideoTitle: TextView
    /** 投屏进度条组件 */
    // 投屏浮层相关
    private var castProgressContainer: FrameLayout? = null
    private var castProgressPlayed: View? = null
    private var castProgressThumb: View? = null
    private var castCurrentTime: TextView? = null
    // 控制栏视图
    private var castTotalTime: TextView? = null
    private lateinit var castModeHintText:TextView
    /** 投屏控制 UI 组件 */
    private var castPlayPauseButton: ImageButton? = null

    // === DLNA 投屏状态管理 ===
    /** DLNA 控制器 */
    // 投屏相关
    private var castController: MultiPointController? = null
    /** 投屏播放状态 */
    private var isCastPlaying = false

    private var m3u8DlnaController: M3U8DLNAController? = null
    /** 投屏错误计数（用于判断是否稳定退出） */
    private var castErrorCount = 0
    /** 是否忽略投屏错误回调 */
    private var ignoreCastErrors = false
    private var lastErrorTime = 0L

    var storagePermissionTipWindow: PopupWindow? = null
    var notificationPermissionTipWindow: PopupWindow? = null

    private lateinit var episodeCount: TextView
    private lateinit var episodeEmptyView: TextView
    /**
     * Public and mutable, so callers can set it before episode navigation and read it back through
     * isEpisodeUserClick.
     */
    var episodeUserClick = false

    private var playPosition = 0L
    internal var lastRxBytes = 0L
    // 加载速度相关变量
    internal var lastUpdateTime = 0L
    var loadingHandler: Handler? = null
    private var beamView: View? = null
    // 横向滚动进度条相关变量
    private var beamAnimator: ValueAnimator? = null

    private var progressHandler: Handler? = null
    private var progressRunnable: Runnable? = null

    // 检测到的视频地址
    var detectedVideoUrl: String? = null
    private var isProcessingVideo = false
    private var refererOfUrl: String? = null // 记录视频链接的 Referer
    private var originalPlaybackSpeed = 1.0f // 保存原始播放速度
    // 播放速度控制相关数据
    /**
     * Ordered from slowest to fastest, indexed by currentSpeedIndex.
     */
    private val speedOptions = listOf(1.0f, 1.2f, 1.5f, 2.0f, 2.5f, 3.0f)
    private var updateHandler: Handler? = null
    // 定期更新相关
    private var updateRunnable: Runnable? = null

    var startLoadDetailTime: Long = 0
    // 详情加载结束时间
    private var endLoadDetailTime: Long = 0

    private var urlProcessingHandler: Handler? = null
    private var isProcessingUrls = false
    private var lastProcessedUrl: String? = null
    private var cachedFrameBitmap: Bitmap? = null

    // 去广段列表
    private val adSegments = mutableListOf<AdSegment>()
    // 广告跳过相关变量
    private var adSkipPopup: PopupWindow? = null

    // 声明一个全局变量
    private var cleanModeTipsDialog: Dialog? = null
    // 在 VideoPageRenderer 类中添加标记变量
    var isCleanModeTipsShowing = false

    private val CastHandlerTimeoutMs: Long = 15000
    private val CastHanlderIntervalMs: Long = 200
    /** 投屏进度更新变量 */
    // 投屏进度条相关
    private var castTotalDurationSeconds = 0
    private var currentCastPositionSeconds = 0

    // 播放控制相关变量
    private var isDragging = false

    private var dismissTimeRunnable: Runnable? = null
    /** 是否处于投屏状态 */
//投屏标志
    private var isCastingMode = false
    /** 悬浮按钮相关 */
    private var castFloatingButton: View? = null
    private var isFloatingButtonShowing = false
    // 正在投屏的url
    private var lastCastVideoUrl: String? = null
    private var dismissTimeHandler: Handler = Handler(Looper.getMainLooper())

    // 视频数据和解析结果
    var currentVideoData: VideoData? = null
        private set
    // 添加新的成员变量
    private var dataObserverHandler: Handler? = null
    private val videoSourceParser = VideoSourceParser()
    private val sourceAdapter: VideoSourceAdapter
    private val episodeAdapter: VideoEpisodeAdapter

    private var lastLoadedEpisodeUrl: String? = null
    // State
    private var isVideoReady = false

    private var durationRequestHandler: Handler? = null
    private var durationRequestRunnable: Runnable? = null
    // 标记是否没有找到视频
    var hasFindVideo = false

    private var isLoadingContent = false // 加载状态标志
    private var isAnimationActive = false

    private var watchDurationCheckHandler: Handler? = null

    /**
     * Movement, in pixels, that must be exceeded before a drag is treated as a progress, volume or
     * brightness gesture rather than a tap.
     */
    private val MIN_HORIZONTAL_SCROLL = 40f // 水平滑动阈值（播放进度）
    private val MIN_VERTICAL_SCROLL = 40f  // 垂直滑动阈值（音量/亮度）
    private var isHorizontalScroll = false     // 标记当前是水平滑动还是垂直滑动
    private var initialVolume = 0          // 初始音量值
    private var initialBrightness = 0f     // 初始亮度值
    private var initialX = 0f              // 滑动开始时的X坐标
    private var initialY = 0f              // 滑动开始时的Y坐标
    private var volumeHelper: VolumeHelper? = null // 音量控制助手
    private var brightnessHelper: BrightnessHelper? = null // 亮度控制助手

    private var currentTimePopupWindow: PopupWindow? = null

    /**
     * -1 means no transport state has been received yet. Any real state will therefore differ on
     * the first comparison.
     */
    private var lastTransportState: Int = -1 // 使用常量 -1 表示未初始化
    private var lastCastTitle: String = ""
    private var lastLoadedBytes: Long = 0

    private var isControlsVisible = false
    // 是否已释放
    private var isReleased = false

    private var hasCreatedWatchRecord = false
    private var scrollSwitchedEpisode = false  // 记录当前拖动是否已经切换过剧集

    private val initialAds: List<String> = context.resources.getStringArray(R.array.ad_urls).toList()

    // 已上报「加载成功」的 pageUrl，避免同一集多次 链接→获取/加载 成功
    private var loggedDetailSuccessUrl: String? = null

    init {
        // Page scripts reach VideoJsInterface through the global name "android". That name must
        // match what injected JavaScript calls.
        webView.addJavascriptInterface(VideoJsInterface(), "android")
        // 切换线路时刷新剧集列表
        sourceAdapter = VideoSourceAdapter { position ->
            currentVideoData?.sources?.getOrNull(position)?.let { source ->
                episodeAdapter.updateEpisodes(source.episodes)
            }
        }
        // Clicks are marshalled onto the UI thread. If the context is not an Activity, the click
        // is silently ignored after logging.
        episodeAdapter = VideoEpisodeAdapter { episode ->
            Log.d("VideoPageRenderer", "用户点击剧集: ${episode.title}, URL: ${episode.url}")
            (context as? Activity)?.runOnUiThread {
                Log.d("VideoPageRenderer", "准备调用 handleEpisodePlay")
                handleEpisodePlay(episode.url, episode.title)
            }
        }
        initializeLayout()
    }

    /**
     * Keeps only the newest position when seeks arrive within 800 ms of the last real seek. Each
     * new request cancels the pending runnable and re-arms it for a full 800 ms. For example, a
     * seek at t=0 followed by requests at t=300 and t=500 performs just the t=500 position, at
     * about t=1300.
     */
    private fun throttledSeek(positionMs: Long) {
        val now = System.currentTimeMillis()
        val diff = now - lastSeekTime

        // 节流：避免短时间内多次 seek
        if (diff < seekThrottleMs) {
            // 取消之前的定时器
            seekRunnable?.let { seekHandler.removeCallbacks(it) }
            pendingSeekPosition = positionMs

            // 创建新的定时器
            seekRunnable = Runnable {
                pendingSeekPosition?.let { position ->
                    performActualSeek(position)
                    pendingSeekPosition = null
                }
            }

            // 延迟执行
            seekHandler.postDelayed(seekRunnable!!, seekThrottleMs)
            // The throttle window is measured from lastSeekTime, which only performActualSeek
            // sets. Deferred requests therefore never extend the window themselves.
            Log.d("VideoPageRenderer", "🚫 Seek 被节流:  $positionMs")
            return
        }

        performActualSeek(positionMs)
    }

    /**
     * A seek on an idle player is not dropped. The position is parked in playPosition and
     * needToSeekAfterReady is raised, so it can be applied once the player is ready.
     */
    private fun performActualSeek(positionMs: Long) {
        try {
            val player = videoPlayer.getExoPlayer()

            if (player.playbackState == Player.STATE_IDLE) {
                Log.w("VideoPageRenderer", "⚠️ 播放器未就绪，跳过 seek")
                needToSeekAfterReady = true
                playPosition = positionMs
                return
            }

            // lastSeekTime is stamped only after seekTo returns. A seek that throws does not start
            // a new throttle window.
            player.seekTo(positionMs)
            lastSeekTime = System.currentTimeMillis()
            Log.d("VideoPageRenderer", "✅ Seek 执行:  $positionMs")

        } catch (e: Exception) {
            Log.e("VideoPageRenderer", "❌ Seek 失败", e)
        }
    }

    /**
     * Progress is keyed by the WebView's current URL. If the WebView has no URL, nothing is saved.
     */
    private fun saveVideoProgress(sourceIndex: Int, episodeIndex: Int) {
        val sharedPref = context.getSharedPreferences("video_progress", Context.MODE_PRIVATE)
        val currentUrl = webView.url ?: return
        with(sharedPref.edit()) {
            putInt("${currentUrl}_source_index", sourceIndex)
            putInt("${currentUrl}_episode_index", episodeIndex)
            apply()
        }
    }

    private fun handleEpisodePlay(url: String, title: String = "未知剧集") {
        Log.d("VideoPageRenderer", "进入 handleEpisodePlay: url=$url, title=$title")

        // 保存当前线路和剧集位置
        val currentSourceIndex = sourceAdapter.getCurrentPosition()
        val currentEpisodeIndex = episodeAdapter.currentPosition
        saveVideoProgress(currentSourceIndex, currentEpisodeIndex)

        // Clicking the episode that is already playing only shows a toast. The stream is not
        // reloaded and its position is kept.
        if (url != currentPlayUrl) {

            // The casting overlay and ad segments belong to the previous episode, so they are
            // cleared before the new page can detect new ones.
            hideCastingOverlay()
            clearAdSegments()

            // 停止当前视频的所有活动
            videoPlayer.getExoPlayer().apply {
                // The player is stopped and emptied before the new page loads. Otherwise the old
                // stream would keep playing and reporting progress while the next video is being
                // detected.
                stop()
                clearMediaItems()
            }

            // 清空进度条
            currentTimeText.text = null
            totalTimeText.text = null
            // Marks the page as not finished, because loadUrl below starts a new main-page load.
            mainWebPageHasFinished = false

            // 重置进度条相关状态
            updateProgress(0f)
            resetBufferedProgress()

            // 重置所有视频相关状态
            detectedVideoUrl = null
            // Flags this load as user-initiated rather than automatic.
            episodeUserClick = true
            isAnimationActive = false

            // 更新当前播放 URL
            currentPlayUrl = url
            // The Referer is derived from the new episode URL so later requests for the detected
            // video carry the matching page.
            refererOfUrl = updateRefererFromUrl(url)

            // Allows one new watch record for the new episode.
            hasCreatedWatchRecord = false //重置记录标志位

            // 隐藏错误信息，显示加载信息
            loadingErrorView?.visibility = View.GONE
            loadingView?.visibility = View.VISIBLE
            startLoadingAnimation()

            val activity = context as? Activity
            activity?.runOnUiThread {
                try {
                    // Dispatched on the UI thread because WebView methods must run on the thread
                    // that owns the view. If the context is not an Activity, the page is not
                    // loaded at all.
                    webView.loadUrl(url) // 确保在主线程加载 URL
                } catch (e: Exception) {
                    Log.e("VideoPageRenderer", "WebView 加载失败", e)
                }
            }
        } else {
            showControlToast("当前选中剧集正在放映中···")
        }
    }

    private fun initializeLayout() {
        // The layout is inflated with rootView as parent so its layout params resolve, but it is
        // not attached until addView below.
        videoLayout = LayoutInflater.from(context).inflate(R.layout.layout_video_player, rootView, false)
        val layoutParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ).apply {
            // MATCH_PARENT with TOP gravity makes the player layout fill rootView, anchored to the
            // top.
            gravity = Gravity.TOP
        }
        videoLayout?.layoutParams = layoutParams

        videoLayout?.let { layout ->
            playerRootLayout = layout.findViewById(R.id.playerRootLayout)
            videoContainer = layout.findViewById(R.id.videoContainer)
            titleTextView = layout.findViewById(R.id.videoTitle)
            sourceContainer = layout.findViewById(R.id.sourceContainer)
            episodeGrid = layout.findViewById(R.id.episodeGrid)
            episodeEmptyView = layout.findViewById(R.id.episodeEmptyView)
            controlToolbar = layout.findViewById(R.id.controlToolbar)
            episodeCount = layout.findViewById(R.id.episodeCount)

            playerView = layout.findViewById(R.id.playerView)
            // The player stays hidden until playback starts; hideVideoLayout at the end also hides
            // the whole layout.
            playerView.visibility = View.GONE
            controllerView = playerView.findViewById(R.id.exo_controller)

            playPauseButton = controllerView.findViewById(R.id.playPauseButton)
            retrySearchButton = controllerView.findViewById(R.id.retrySearchButton)
            centerPlayPauseButton = controllerView.findViewById(R.id.centerPlayPauseButton)
            downloadButton = controllerView.findViewById(R.id.downloadVideo)
            downloadNewBadge = controllerView.findViewById(R.id.downloadNewBadge)
            castToTV = controllerView.findViewById(R.id.castToTv)
            shareBtn = controllerView.findViewById(R.id.share)
            shareBoard = controllerView.findViewById(R.id.share_board)
            backButtonOnPlayer = controllerView.findViewById(R.id.backButtonOnPlayer)
            rewindButton = controllerView.findViewById(R.id.rewind15Button)
            forwardButton = controllerView.findViewById(R.id.forward15Button)
            currentTimeText = controllerView.findViewById(R.id.currentTime)
            totalTimeText = controllerView.findViewById(R.id.totalTime)
            speedButton = controllerView.findViewById(R.id.speedButton)
            fullscreenButton = controllerView.findViewById(R.id.fullscreenButton)

                progressContainer = controllerView.findViewById(R.id.progressContainer)
                progressPlayed = controllerView.findViewById(R.id.progressPlayed)
                progressBuffered = controllerView.findViewById(R.id.progressBuffered)
                progressThumb = controllerView.findViewById(R.id.progressThumb)

            // Setup casting overlay
            castingOverlay = controllerView.findViewById(R.id.castingOverlay)
            // The casting overlay sits at 2000, above the loading and error views at 1000, so it
            // stays on top while casting.
            castingOverlay.elevation = 2000f
            progressBuffered.elevation = 5f

            // Initialize the global video player with the video container
            getVideoPlayer().initializePlayer(videoContainer)

            // Initialize player and UI
            initializePlayer()

            // Attach the global player to the PlayerView
            playerView.player = getVideoPlayer().getExoPlayer()

            // Setup player controls
            setupPlayerControls()

            // Setup custom progress bar
            setupProgressBar()

            // Four episode cells per row.
            episodeGrid.layoutManager = GridLayoutManager(episodeGrid.context, 4)
            episodeGrid.adapter = episodeAdapter
            sourceContainer.layoutManager = LinearLayoutManager(sourceContainer.context, RecyclerView.HORIZONTAL, false)
            sourceContainer.adapter = sourceAdapter
            sourceContainer.setHasFixedSize(true)
            sourceContainer.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    // Each source chip gets 8dp of space to its right and below, converted to
                    // pixels for the current display density.
                    outRect.right = 8.dpToPx(sourceContainer.context)
                    outRect.bottom = 8.dpToPx(sourceContainer.context)
                }
            })

            // Initialize loading and error views
            loadingView = LayoutInflater.from(layout.context).inflate(R.layout.layout_player_loading, videoContainer, false).apply {
                this.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                }
                visibility = View.GONE
                elevation = 1000f // Higher than all other controls
                z = 1000f // Push above all other elements
            }
            loadingText = loadingView?.findViewById(R.id.loadingText)
            loadingSpeed = loadingView?.findViewById(R.id.loadingSpeed)

            loadingErrorView = LayoutInflater.from(layout.context).inflate(R.layout.layout_player_error, videoContainer, false).apply {
                this.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                }
                visibility = View.GONE
                elevation = 1000f // Higher than all other controls
                z = 1000f // Push above all other elements
            }

            // Add loading and error views directly to videoContainer for higher z-order
            videoContainer.removeView(loadingView)
            videoContainer.removeView(loadingErrorView)
            videoContainer.addView(loadingView)
            videoContainer.addView(loadingErrorView)

            // Force loading view to front
            videoContainer.bringChildToFront(loadingView)
            videoContainer.bringChildToFront(loadingErrorView)

            // Make sure video container is visible
            videoContainer.visibility = View.VISIBLE

            shareBtn.setOnClickListener {
                // Sharing does nothing until a title is set, because startShare also needs a
                // non-empty title.
                if (newTitleInfo.isNotEmpty()) {
                    // Outside fullscreen the system share board is shown; in fullscreen the inline
                    // share board is toggled instead.
                    if (!isFullscreen) {
                        startShare { activity, title ->
                            UmengManger.clickEvent(it.context, "share", "detailpage")
                            ShareUtil.getInstance().showShareBoard(activity, title)
                        }
                    } else {
                        // In fullscreen mode, toggle the share board visibility
                        val wasVisible = shareBoard.visibility == View.VISIBLE
                        shareBoard.visibility = if (wasVisible) View.GONE else View.VISIBLE

                        // Manage control visibility based on share board state
                        if (!wasVisible) {
                            // Share board is now visible, keep controls visible
                            controlsHideHandler.removeCallbacks(hideControlsRunnable)
                        } else {
                            // Share board is now hidden, can hide controls after delay
                            scheduleHideControls()
                        }
                    }
                }
            }

            layout.findViewById<View>(R.id.share_wx).setOnClickListener {
                startShare { activity, title ->
                    ShareUtil.getInstance().platformShare(activity, SHARE_MEDIA.WEIXIN, title)
                }
            }
            layout.findViewById<View>(R.id.share_circle).setOnClickListener {
                startShare { activity, title ->
                    ShareUtil.getInstance().platformShare(activity,SHARE_MEDIA.WEIXIN_CIRCLE, title)
                }
            }
            layout.findViewById<View>(R.id.share_qq).setOnClickListener {
                startShare { activity, title ->
                    ShareUtil.getInstance().platformShare(activity, SHARE_MEDIA.QQ, title)
                }
            }
            layout.findViewById<View>(R.id.share_qzone).setOnClickListener {
                startShare { activity, title ->
                    ShareUtil.getInstance().platformShare(activity, SHARE_MEDIA.QZONE, title)
                }
            }
        }

        // videoLayout is added to rootView on every call, so this must run only once per renderer
        // or it will be added twice.
        rootView.addView(videoLayout)
        setupControlToolbar()

        // Check and show/hide download badge for new users
        checkAndShowDownloadBadge()

        hideVideoLayout()
    }

    private fun checkAndShowDownloadBadge() {
        // The "app_settings" file and the "has_used_download" key must match the ones written in
        // markDownloadFeatureUsed.
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val hasUsedDownload = prefs.getBoolean("has_used_download", false)

        // A missing key reads as false, so a fresh install shows the NEW badge.
        if (hasUsedDownload) {
            // User has already used download feature, hide the NEW badge
            downloadNewBadge.visibility = View.GONE
        } else {
            // First-time user, show the NEW badge
            downloadNewBadge.visibility = View.VISIBLE
        }
    }

    /**
     * Mark that the user has used the download feature
     * This will permanently hide the NEW badge
     */
    fun markDownloadFeatureUsed() {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // apply() writes to disk asynchronously; the badge is hidden right away without waiting
        // for that write.
        prefs.edit().putBoolean("has_used_download", true).apply()
        downloadNewBadge.visibility = View.GONE
    }

    /**
     * The retry button only hides itself; it does not start reloading.
     */
    private fun createErrorView(context: Context): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER

            addView(TextView(context).apply {
                text = "加载失败，请重试"
                textSize = 16f
                setTextColor(context.getColor(R.color.text_error_color))
            })

            addView(Button(context).apply {
                text = "重试"
                setOnClickListener {
                    visibility = View.GONE
                }
            })

            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
            layoutParams = params
        }
    }

    /**
     * The share runs only when the context is a WebViewActivity; any other host ignores the tap
     * silently.
     */
    private fun startShare(shareBlock: (activity: Activity, newTitleInfo: String) -> Unit) {
        val activity = context
        if (activity is WebViewActivity && newTitleInfo.isNotEmpty()) {
            shareBlock(activity, newTitleInfo)
        }
    }

    /**
     * 设置播放器控制功能
     */
    private fun setupPlayerControls() {
        // 初始化音量和亮度控制
        brightnessHelper = BrightnessHelper(context as Activity)
        volumeHelper = VolumeHelper(context)

        setupGestureDetection()

        // 设置中心显示屏幕常亮
        playerView.keepScreenOn = true
        backButtonOnPlayer.setOnClickListener {
            // 调用 WebViewActivity 处理返回逻辑（包括全屏切换）
            (context as? WebViewActivity)?.onBackPressed()
        }

// 重试搜索视频按钮点击事件
        retrySearchButton.setOnClickListener {
            // 隐藏按钮
            retrySearchButton.visibility = View.GONE
            // 调用 WebViewActivity 处理重试搜索逻辑
            (context as? WebViewActivity)?.handleRetrySearch()
        }

        // 下载按钮
        downloadButton.setOnClickListener {
            // 检查存储权限
            checkStoragePermissionBeforeDownload()
        }

        // 投屏按钮 - 增加URL就绪检查
        castToTV.setOnClickListener {
            // 检查URL是否已就绪
            if (detectedVideoUrl.isNullOrEmpty()) {
                showControlToast("视频链接尚未准备好，请等待")
                return@setOnClickListener
            }

            // 如果当前是全屏状态，先退出全屏
            if (isFullscreen) {
                // 退出全屏
                exitFullscreen()

                // 使用延迟操作执行投屏，确保布局变化生效
                rootView.post {
                    // 给UI一点时间完成布局调整
                    rootView.postDelayed({
                        // 调用投屏函数
                        proceedWithCastAction()
                    }, 300)
                }
                // Casting waits for the fullscreen exit to finish: post defers to the next frame,
                // then 300 ms more lets the layout settle before proceedWithCastAction runs. The
                // click handler returns here so casting is not started twice.
                return@setOnClickListener
            }

            // 非全屏状态，可以直接进行投屏操作
            proceedWithCastAction()
        }

        // 后退15秒
        rewindButton.setOnClickListener {
            // Each seek restarts the auto-hide timer, so the controls stay visible while the user
            // keeps tapping.
            seekBySeconds(-15)
            scheduleHideControls()
        }

        // 快进15秒
        forwardButton.setOnClickListener {
            seekBySeconds(15)
            scheduleHideControls()
        }

        // 播放/暂停按钮
        playPauseButton.setOnClickListener {
            handleNormalPlayPause()
        }

        centerPlayPauseButton.setOnClickListener {
            handleNormalPlayPause()
        }

        // 播放速度
        speedButton.setOnClickListener {
            setupPlaySpeed()
        }

        // The empty listener consumes taps so that taps on the casting overlay do not reach the
        // player controls beneath it.
        castingOverlay.setOnClickListener {
            // 消费点击事件，防止传递到底层控制区域
        }

        // 全屏按钮
        fullscreenButton.setOnClickListener {
            // 检查是否是竖屏视频
            if (getVideoPlayer().isPortraitVideo()) {
                if (isFullscreen) {
                    exitFullscreen()
                } else {
                    enterFullscreen(isPortrait = true) // 竖屏视频全屏
                }
            } else {
                // 横屏视频全屏
                if (isFullscreen) {
                    exitFullscreen()
                } else {
                    enterFullscreen(isPortrait = false)
                }
            }
        }

        // 设置格式监听器
        getVideoPlayer().setVideoFormatListener(object : VideoPlayer.VideoFormatListener {
            override fun onVideoFormatDetected(isPortrait: Boolean, width: Int, height: Int) {
                (context as? Activity)?.runOnUiThread {
                    // 如果是本地视频，自动进入全屏模式
                    if (isLocalVideo(detectedVideoUrl)) {
                        // A local vertical video reaches enterFullscreen twice, once here and once
                        // in the portrait branch below. Both calls pass isPortrait = true.
                        enterFullscreen(isPortrait)
                        Log.d("VideoPageRenderer", "本地视频自动全屏 - ${if (isPortrait) "竖屏" else "横屏"}")
                    }
// 竖屏视频进入竖屏全屏模式
                    if (isPortrait) {
                        enterFullscreen(isPortrait = true)
                    }
                }
            }
        })

        // 监听播放器事件
        getVideoPlayer().getExoPlayer().addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                (context as? Activity)?.runOnUiThread {
                    when (state) {
                        Player.STATE_BUFFERING -> {
// 缓冲中，显示加载状态
                            Log.d("VideoPageRenderer","视频加载中")
                            // 如果重试按钮正在显示，则隐藏
                            if (retrySearchButton.visibility == View.VISIBLE) {
                                retrySearchButton.visibility = View.GONE
                            }
                            loadingView?.visibility = View.VISIBLE
                            loadingErrorView?.visibility = View.GONE
                            startLoadingAnimation()
                        }
                        Player.STATE_READY -> {
                            // 准备就绪，隐藏加载视图
                            Log.d("VideoPageRenderer","视频ready准备播放")
                            completeLoading()
                            // 如果有起始播放时间，设置播放位置
                            if (needToSeekAfterReady) {
                                getVideoPlayer().getExoPlayer().seekTo(playPosition)
                                needToSeekAfterReady = false
                            }
                            updatePlayPauseButton()
                            updateDuration()
                                // STATE_READY can fire again after later buffering, so this
                                // success event and the duration are reported on every return to
                                // ready, not only the first.
                                loadDetailEvent("success")
                                endLoadDetailTime = System.currentTimeMillis()
                                // Load wait in seconds as a float. For example, 4500 ms between
                                // startLoadDetailTime and ready gives 4.5.
                                val duration = (endLoadDetailTime-startLoadDetailTime)/1000.0f

                                Log.d("VideoPageRenderer","等待时间duration=$duration")
                                loadDetailEvent(time = duration.toString())
                        }
                        Player.STATE_ENDED -> {
                            // 播放结束
                            loadingView?.visibility = View.GONE
                            loadingErrorView?.visibility = View.GONE
                            playPauseButton.setImageResource(R.drawable.ic_play)
                            centerPlayPauseButton.setImageResource(R.drawable.ic_play)
                            handleAutoPlayNext()
                        }
                        // The idle state only hides the loading view. The error view is left as
                        // onPlayerError set it.
                        Player.STATE_IDLE -> {
                            // 播放器处于空闲状态，隐藏加载视图
                            loadingView?.visibility = View.GONE
                            // 不显示错误界面，因为错误处理在其他回调中
                        }
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                (context as? Activity)?.runOnUiThread {
                    // 隐藏加载视图，显示错误视图
                    loadingView?.visibility = View.GONE
                    loadingErrorView?.visibility = View.VISIBLE
                    // 显示搜索视频重试按钮
                    retrySearchButton.visibility = View.VISIBLE
                    // The retry button is brought to the front so it stays tappable above the
                    // error view.
                    retrySearchButton.bringToFront()
                    // 埋点记录加载失败
                    loadDetailEvent("fail")
                    Log.d("VideoPageRenderer","播放错误: ${error.message}")
                }
            }

            // This listener callback updates the buttons directly, without runOnUiThread.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                updatePlayPauseButton()
            }
        })

        // 启动进度更新
        startProgressUpdates()
    }

    /**
     * 设置播放速度
     */
    private fun setPlaybackSpeed(speed: Float) {
        // 使用ExoPlayer设置播放速度
        getVideoPlayer().getExoPlayer().setPlaybackParameters(PlaybackParameters(speed))

        // 更新UI显示
        speedButton.text = "${speed}x"

        Log.d("VideoPageRenderer", "播放速度已更改为: ${speed}x")
    }

    private fun setupGestureDetection() {
        var isControllerShowing = false
        var isSeeking = false

        // 监听控制器显示/隐藏
        playerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
            isControllerShowing = visibility == View.VISIBLE
            // Hiding the controller also hides the share board, so the board never stays up on its
            // own.
            if (visibility != View.VISIBLE) {
                // 控制器完全隐藏时隐藏分享板
                shareBoard.visibility = View.GONE
            }
        })

        // 手势检测器（单击、双击、长按）
        val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                // A tap while the share board is open only closes the board and restarts the hide
                // timer.
                if (shareBoard.visibility == View.VISIBLE) {
                    shareBoard.visibility = View.GONE
                    scheduleHideControls() // 重新安排隐藏
                    return true  // 消费掉事件，避免触发其他操作
                }
                // 单击事件，仅在控制器未显示时显示
                if (!isControllerShowing) {
                    playerView.showController() // 显示控制器
                    // Keep the controls up for 5 s and stop a touch from hiding them at once, so a
                    // tap only shows them.
                    playerView.controllerShowTimeoutMs = 5000 // 设置控制器显示时间为5秒
                    playerView.controllerHideOnTouch = false // 防止点击隐藏控制器
                }
                return true // 消费事件
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                val player = getVideoPlayer().getExoPlayer()

                // 双击切换播放/暂停状态
                if (player.isPlaying) {
                    player.pause() // 暂停播放
                    showControlToast("已暂停播放") // 显示提示
                } else {
                    player.play() // 开始播放
                    showControlToast("已继续播放") // 显示提示
                }

                return true // 消费事件
            }

            override fun onLongPress(e: MotionEvent) {
                isSeeking = true
                val player = getVideoPlayer().getExoPlayer()
                // Save the current speed so ACTION_UP can restore it instead of forcing 1x.
                originalPlaybackSpeed = player.playbackParameters.speed // 保存原始播放速度
                player.setPlaybackSpeed(3.0f) // 长按快速播放
            }
        })

        // performClick is called for every event so accessibility click handling still fires,
        // because this listener consumes everything.
        playerView.setOnTouchListener { view, event ->
            view.performClick()
            gestureDetector.onTouchEvent(event)

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // 手指按下时的初始化
                    scrollSwitchedEpisode = false
                    initialX = event.x
                    initialY = event.y
                    // If a helper is absent, the baseline falls back to 0, and the later set call
                    // on that null helper does nothing.
                    initialBrightness = brightnessHelper?.getCurrentBrightness() ?: 0f
                    initialVolume = volumeHelper?.getCurrentVolume() ?: 0
                    isHorizontalScroll = false
                    // The scrub baseline is the playback position at touch-down, and horizontal
                    // moves adjust it from there.
                    currentSeekPosition = getVideoPlayer().getExoPlayer().currentPosition
                    controlsHideHandler.removeCallbacks(hideControlsRunnable)
                }

                MotionEvent.ACTION_MOVE -> {
                    // While a long press holds 3x speed, moves are ignored so speeding up is never
                    // combined with scrubbing or brightness and volume changes.
                    if (isSeeking) return@setOnTouchListener true
                    // 计算滑动距离
                    val deltaX = event.x - initialX
                    val deltaY = event.y - initialY
                    if (!isHorizontalScroll) {
                        // 检测水平滑动
                        if (deltaX.absoluteValue > MIN_HORIZONTAL_SCROLL && deltaX.absoluteValue > deltaY.absoluteValue) {
                            isHorizontalScroll = true
                            Log.d("VideoPageRenderer", "触发了水平滑动")
                            showControls()
                        } else if (deltaY.absoluteValue > 200) {
                            Log.d("VideoPageRenderer", "是垂直滑动，scrollSwitchedEpisode为$scrollSwitchedEpisode")
                            // This allows at most one episode switch per gesture. The flag is
                            // cleared again on ACTION_DOWN and on ACTION_UP/CANCEL.
                            if (!scrollSwitchedEpisode) {
                                handleVerticalScroll(event, view, deltaY)
                            }
                        }
                    }
                    if (isHorizontalScroll) {
                        handleHorizontalScroll(deltaX)
                    }
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val deltaX = event.x - initialX
                    val deltaY = event.y - initialY

                    scrollSwitchedEpisode = false
                    Log.d("VideoPageRenderer", "手指松开，scrollSwitchedEpisode为$scrollSwitchedEpisode")

                    // A release with little movement in both axes counts as a tap and toggles the
                    // controls. This runs in addition to onSingleTapUp.
                    if (deltaX.absoluteValue < MIN_HORIZONTAL_SCROLL && deltaY.absoluteValue < MIN_VERTICAL_SCROLL) {
                        // 单击事件，显示或隐藏控制器
                        toggleControls()
                    } else if (isHorizontalScroll) {
                        // 执行最终seek (直接在当前位置停止)
                        throttledSeek(currentSeekPosition)
                        // 重置标志
                        isHorizontalScroll = false
                        // 重新计时，让控制器稍后隐藏
                        scheduleHideControls()
                    }

                    // Restore the speed saved in onLongPress when the finger lifts or the gesture
                    // is cancelled.
                    if (isSeeking) {
                        isSeeking = false
                        getVideoPlayer().getExoPlayer().setPlaybackSpeed(originalPlaybackSpeed)
                    }
                }
            }
            // Always returning true keeps the whole gesture stream, including MOVE and UP, flowing
            // to this listener.
            true // 确保事件被消耗
        }
    }

    private fun handleVerticalScroll(event: MotionEvent, view: View, deltaY: Float) {

        val videoPlayer = getVideoPlayer()
        // In fullscreen, a vertical drag over a portrait video switches episodes instead of
        // changing brightness or volume.
        if (videoPlayer.isPortraitVideo() && isFullscreen) {
            handleEpisodeSwitchByScroll(deltaY)
            scrollSwitchedEpisode = true // 标记已通过滑动切换过一集
            return
        }
        if (event.x < view.width / 2) {
            // 左半边调整亮度
            val delta = (-deltaY / view.height)
            val newBrightness = (initialBrightness + delta).coerceIn(0f, 1f)
            brightnessHelper?.setBrightness(newBrightness)
        } else {
            // 右半边调整音量
            val maxVolume = volumeHelper?.getMaxVolume() ?: 1
            // Volume is also relative to its value at ACTION_DOWN. With a maximum of 15, dragging
            // up the full height adds 15, and toInt truncates before the clamp to 0..maxVolume.
            val deltaVolume = (-deltaY / view.height) * maxVolume
            val newVolume =
                (initialVolume + deltaVolume).toInt().coerceIn(0, maxVolume)
            volumeHelper?.setVolume(newVolume)
        }
    }

    private fun handleHorizontalScroll(deltaX: Float) {
        val player = getVideoPlayer().getExoPlayer()
        // Horizontal scrubbing requires a known positive duration and a prepared player. Otherwise
        // a loading hint is shown.
        if (player.duration > 0 && player.playbackState != Player.STATE_IDLE) {
            val totalDuration = player.duration
            val seekRatio = deltaX.absoluteValue / playerView.width
            // The increment is taken from the total drag distance since ACTION_DOWN, and it is
            // added again on every move event, so holding a drag keeps moving the position. For
            // example, a 600000 ms video with a 540 px drag on a 1080 px view gives 600000 × 0.5 ×
            // 0.07 = 21000 ms per event.
            val seekIncrement = (totalDuration * seekRatio * 0.07).toLong()

            // Clamp to [0, duration] so the preview position and the final seek stay inside the
            // media.
            currentSeekPosition = if (deltaX > 0) {
                (currentSeekPosition + seekIncrement).coerceAtMost(totalDuration)
            } else {
                (currentSeekPosition - seekIncrement).coerceAtLeast(0)
            }
            val seekFloat = currentSeekPosition.toFloat() / totalDuration.toFloat()
            updateProgress(seekFloat)
            val timeText = formatDuration(currentSeekPosition)
            currentTimeText.text = timeText
            showTimeProgressPopup(timeText)
        } else {
            showControlToast("视频加载中，请稍候...")
        }
    }

    /**
     * 快进快退方法（本地播放或投屏）
     */
    private fun seekBySeconds(seconds: Int, isLocalControl: Boolean = true) {
        var mSeekActionText = "快进"
        if (!isLocalControl) {
            // Cast seeking needs the duration reported by the renderer. Until it is known, the
            // user is told to wait.
            if (castTotalDurationSeconds <= 0) {
                showControlToast("请等待投屏播放后，再操作")
                return
            }
            currentCastDevice?.let { device ->
                val targetSeconds = (currentCastPositionSeconds + seconds).coerceAtLeast(0)
                if (seconds <= 0) {
                    mSeekActionText = "快退"
                }
                // 检查当前投屏URL是否为m3u8格式
                val currentUrl = lastCastVideoUrl ?: ""
                // m3u8 casts go through M3U8DLNAController, and everything else goes through
                // MultiPointController. A missing URL is treated as an empty string.
                if (isLocalM3U8File(currentUrl)) {
                    // m3u8 格式使用 M3U8DLNAController
                    val text = mSeekActionText
                    m3u8DlnaController?.seek(device, targetSeconds) { success ->
                        if (success) {
                            showTimeProgressPopup(text + " " + abs(seconds) + "秒")
                        }
                    }
                } else {
                    // 非m3u8格式使用 MultiPointController
                    castController?.seek(device, targetSeconds)
                    showTimeProgressPopup(mSeekActionText + " " + abs(seconds) + "秒")
                }
            }
        } else {
            val player = getVideoPlayer().getExoPlayer()
            if (player.duration > 0 && player.playbackState != Player.STATE_IDLE) {
                val totalDuration = player.duration
                // 计算目标位置
                currentSeekPosition = (player.currentPosition + seconds * 1000L)
                    .coerceIn(0L, totalDuration)
                throttledSeek(currentSeekPosition)
                val seekFloat = currentSeekPosition.toFloat() / totalDuration.toFloat()
                updateProgress(seekFloat)
                val timeText = formatDuration(currentSeekPosition)
                currentTimeText.text = timeText
                if (seconds <= 0) {
                    mSeekActionText = "快退"
                }
                showTimeProgressPopup(mSeekActionText + " " + abs(seconds) + "" + "秒: " + timeText)
            } else {
                showControlToast("视频加载中，请稍候...")
            }
        }
    }

    private fun showTimeProgressPopup(message: String) {
        // The popup needs an Activity window, so nothing is shown for a non-Activity context.
        val activity = context as? Activity
        if (activity == null) return

        // ✅ 检查 Activity 是否已销毁
        if (activity.isFinishing || activity.isDestroyed) {
            Log.w("VideoPageRenderer", "Activity 已销毁，跳过显示时间提示")
            return
        }

        // ✅ 检查内存使用率
        val runtime = Runtime.getRuntime()
        val usedMemory = runtime.totalMemory() - runtime.freeMemory()
        val maxMemory = runtime.maxMemory()
        // If heap use is above 90% of maxMemory, any existing popup is dropped instead of a new
        // one being shown.
        val memoryUsagePercent = (usedMemory.toFloat() / maxMemory * 100).toInt()
        if (memoryUsagePercent > 90) {
            Log.w("VideoPageRenderer", "内存使用率过高 ($memoryUsagePercent%)，跳过显示")
            try {
                currentTimePopupWindow?.dismiss()
                currentTimePopupWindow = null
            } catch (e: Exception) {
                // 忽略
            }
            return
        }

        activity.runOnUiThread {
            try {
                // ✅ 取消之前的消失任务
                dismissTimeRunnable?.let {
                    // Cancelling the pending dismiss means that rapid repeated calls keep one
                    // popup visible and extend its life.
                    dismissTimeHandler.removeCallbacks(it)
                }
                // 弹窗正在显示时直接更新文字
                if (currentTimePopupWindow != null) {
                    // An already showing popup is reused by replacing its text. On failure, it is
                    // discarded and recreated below.
                    if (currentTimePopupWindow!!.isShowing) {
                        try {
                            (currentTimePopupWindow!!.contentView as? TextView)?.text = message
                        } catch (e: Exception) {
                            Log.e("VideoPageRenderer", "更新弹窗失败，重新创建", e)
                            // 更新失败，重新创建弹窗
                            try {
                                currentTimePopupWindow?.dismiss()
                            } catch (e: Exception) {
                                // 忽略
                            }

                            currentTimePopupWindow = null
                        }
                    }
                }

                // ✅ 创建新弹窗，只有不存在时才创建
                if (currentTimePopupWindow == null) {
                    try {
                        val popupView = activity.layoutInflater
                            .inflate(R.layout.time_progress_toast, null) as TextView
                        popupView.text = message

                        currentTimePopupWindow = PopupWindow(popupView).apply {
                            width = WindowManager.LayoutParams.WRAP_CONTENT
                            height = WindowManager.LayoutParams.WRAP_CONTENT
                            isOutsideTouchable = true
                            isFocusable = false
                            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        }

                        // ✅ 确保 Activity 和 window 都存在
                        val window = activity.window
                        // Showing is posted to the decor view so it runs after the window can host
                        // a popup. The Activity state is checked again because it may have
                        // finished in between.
                        window?.decorView?.post {
                            try {
                                // 再次检查 Activity 是否有效
                                if (activity.isFinishing || activity.isDestroyed) {
                                    return@post
                                }

                                currentTimePopupWindow?.showAtLocation(
                                    playerView,
                                    Gravity.TOP or Gravity.CENTER_HORIZONTAL,
                                    0,
                                    (playerView.height * 0.3).toInt()
                                )
                            } catch (e: Exception) {
                                Log.e("VideoPageRenderer", "显示弹窗失败", e)
                                currentTimePopupWindow = null
                            }
                        }
                    } catch (e: OutOfMemoryError) {
                        Log.e("VideoPageRenderer", "内存不足，无法创建弹窗", e)
                        currentTimePopupWindow = null
                        return@runOnUiThread
                    } catch (e: Exception) {
                        Log.e("VideoPageRenderer", "创建弹窗失败", e)
                        currentTimePopupWindow = null
                        return@runOnUiThread
                    }
                }

                // ✅ 延迟关闭
                dismissTimeRunnable = Runnable {
                    try {
                        currentTimePopupWindow?.dismiss()
                        currentTimePopupWindow = null  // ✅ 释放内存
                    } catch (e: Exception) {
                        Log.e("VideoPageRenderer", "关闭弹窗失败", e)
                        currentTimePopupWindow = null
                    }
                }

                // 安排延迟关闭任务
                dismissTimeHandler.postDelayed(dismissTimeRunnable!!, 800)

            } catch (e: OutOfMemoryError) {
                Log.e("VideoPageRenderer", "内存溢出", e)
                // 尝试释放内存
                try {
                    currentTimePopupWindow?.dismiss()
                } catch (e: Exception) {
                    // 忽略
                }
                currentTimePopupWindow = null
            } catch (e: Exception) {
                Log.e("VideoPageRenderer", "显示时间提示失败", e)
            }
        }
    }

    fun showCustomPopupNotification(message: String) {
        // 安全检查，确保在 Activity 上下文中
        val activity = context as? Activity ?: return
        // A finishing or destroyed activity has no valid window to attach a popup to, so nothing
        // is shown.
        if (activity.isFinishing || activity.isDestroyed) {
            Log.w("VideoPageRenderer", "Activity 已销毁，跳过显示时间提示")
            return
        }
        // PopupWindow must be created and shown on the UI thread, so callers may call this from
        // any thread.
        activity.runOnUiThread {
            val inflater = activity.layoutInflater
            val view = inflater.inflate(R.layout.clipboard_access_toast, null) as TextView
            view.text = message // 设置提示文案
            // 创建PopupWindow
            val popupWindow = PopupWindow(view)
            popupWindow.width = ViewGroup.LayoutParams.WRAP_CONTENT
            popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
            popupWindow.isOutsideTouchable = true
            popupWindow.isFocusable = false

            // 设置背景
            popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // 显示在顶部中间区域
            activity.window?.decorView?.post {
                // Placed 30% of the player height from the top; example: a 600 px player gives a
                // 180 px offset.
                popupWindow.showAtLocation(
                    activity.window.decorView,
                    Gravity.TOP or Gravity.CENTER_HORIZONTAL,
                    0,
                    (playerView.height * 0.3).toInt() // 播放器高度的 30% 处
                )

                // 1秒后自动消失
                Handler(Looper.getMainLooper()).postDelayed({
                    popupWindow.dismiss()
                }, 1000)
            }
        }
    }

    private fun toggleControls() {
        // Showing the controls always starts a new 3-second hide timer; hiding cancels nothing, so
        // a pending runnable may still fire later.
        if (!isControlsVisible) {
            showControls()
            scheduleHideControls()
        } else {
            hideControls()
        }
    }

    private fun showControls() {
        isControlsVisible = true
        controllerView.visibility = View.VISIBLE
    }

    private fun hideControls() {
        // Guarded so repeated hides do not touch the view again.
        if (isControlsVisible) {
            isControlsVisible = false
            controllerView.visibility = View.GONE
        }
    }

    private fun scheduleHideControls() {
        controlsHideHandler.removeCallbacks(hideControlsRunnable)
        // While dragging the seek bar or scrolling sideways, no hide is scheduled; the pending one
        // is still removed first, so the controls stay up until the next call.
        if (!isDragging && !isHorizontalScroll) {
            controlsHideHandler.postDelayed(hideControlsRunnable, 3000) // 3秒后隐藏
        }
    }

    private fun setupPlaySpeed() {
        controlsHideHandler.removeCallbacks(hideControlsRunnable)
        // 加载弹窗布局
        val inflater = LayoutInflater.from(context)
        val popupView = inflater.inflate(R.layout.popup_speed_options, null)

        // 创建 PopupWindow
        val popupWindow = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )

        // 设置背景
        popupWindow.isOutsideTouchable = true
        popupWindow.setBackgroundDrawable(ColorDrawable())

        // 计算显示位置（在播放速度按钮上方显示）
        popupView.measure(0, 0)
        val popupHeight = popupView.measuredHeight
        val popupWidth = popupView.measuredWidth

        // 获取播放速度按钮的位置
        val locationOnScreen = IntArray(2)
        speedButton.getLocationOnScreen(locationOnScreen)
        val xOffset = locationOnScreen[0] // 左对齐
        // Example: button top at y=900 and popup height 300 puts the popup's top at y=600, so its
        // bottom meets the button.
        val yOffset = locationOnScreen[1] - popupHeight

        // 显示弹窗
        popupWindow.showAtLocation(speedButton, Gravity.NO_GRAVITY, xOffset, yOffset)

        // 设置选项点击事件
        val speedOptionContainer = popupView.findViewById<LinearLayout>(R.id.speedOptionContainer)

        // 初始化当前选中状态
        val currentOptionView = speedOptionContainer.getChildAt(currentSpeedIndex) as TextView
        currentOptionView.setBackgroundResource(R.drawable.bg_white_radius_8) // 白圆角背景
        currentOptionView.setTextColor(Color.BLACK) // 选中文字颜色黑色

        for (i in 0 until speedOptionContainer.childCount) {
            val optionView = speedOptionContainer.getChildAt(i) as TextView
            optionView.setOnClickListener {
                // 恢复所有选项的默认状态
                for (j in 0 until speedOptionContainer.childCount) {
                    val child = speedOptionContainer.getChildAt(j) as TextView
                    child.setBackgroundColor(Color.parseColor("#2A2A2A")) // 默认背景色
                    child.setTextColor(Color.parseColor("#EEEEEE")) // 默认文字颜色
                }
                // 设置选中项的新状态
                optionView.setBackgroundResource(R.drawable.bg_white_radius_4) // 白圆角背景
                optionView.setTextColor(Color.BLACK) // 选中文字颜色黑色
                // currentSpeedIndex is the child position, so it also indexes speedOptions; the
                // popup's children and speedOptions must stay in the same order and count.
                currentSpeedIndex = i
                setPlaybackSpeed(speedOptions[i])

                // Event names follow child order; any index past 5 reports an empty event name.
                val eventName = when (i) {
                    0 -> "speed1x"
                    1 -> "speed12x"
                    2 -> "speed15x"
                    3 -> "speed2x"
                    4 -> "speed25x"
                    5 -> "speed3x"
                    else -> ""
                }
                UmengManger.playControlEvent(context, eventName)

                // 关闭弹窗
                popupWindow.dismiss()

                // 重新开始隐藏控制条计时
                scheduleHideControls()
            }
        }
        // Dismissing by an outside touch also restarts the hide countdown, which was cancelled
        // when the popup opened.
        popupWindow.setOnDismissListener {
            // 当弹窗关闭时重新开始控制条的隐藏倒计时
            scheduleHideControls()
        }
    }

    private fun showCastingOverlay() {
        val activity = context as? Activity ?: return
        activity.runOnUiThread {
            isCastingOverlayShowing = true
            controllerView.visibility = View.VISIBLE // ✅ 投屏时手动显示控制器
            castingOverlay.visibility = View.VISIBLE
            // High elevation keeps the overlay drawn above the player and controller while
            // casting.
            castingOverlay.elevation = 2000f
            // The hide timer is cancelled so the controller stays on screen for the whole cast.
            controlsHideHandler.removeCallbacks(hideControlsRunnable) // 暂停隐藏
        }
    }

    private fun hideCastingOverlay() {
        val activity = context as? Activity ?: return
        activity.runOnUiThread {
            isCastingOverlayShowing = false
            castingOverlay.visibility = View.GONE
            // ✅ 保持控制器显示
            showControls()
        }
    }

    private fun checkStoragePermissionBeforeDownload() {
        val permissionsNeeded = mutableListOf<String>()

        // One permission per API level: READ_MEDIA_VIDEO on 33+, READ_EXTERNAL_STORAGE on 29 to
        // 32, WRITE_EXTERNAL_STORAGE below 29.
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                permissionsNeeded.add(Manifest.permission.READ_MEDIA_VIDEO)
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            else -> {
                permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }

        val missingPermissions = permissionsNeeded.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }

        if (missingPermissions.isNotEmpty()) {
            // ✅ 显示提示弹窗
            showStoragePermissionTip()
            // Request codes 1001 and 1002 distinguish the two requests in the activity's result
            // callback; the download only continues from there, not here.
            ActivityCompat.requestPermissions(
                context as Activity,
                permissionsNeeded.toTypedArray(),
                1001
            )
        } else {
            checkStorageSpaceAndDownload()
        }
    }

    private fun checkNotificationPermission() {
        // Below API 33 the notification permission does not exist, so the download goes straight
        // to the storage check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

            // ✅ 显示提示弹窗
            showNotificationPermissionTip()
            ActivityCompat.requestPermissions(
                context as Activity,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                1002
            )
        } else {
            checkStorageSpaceAndDownload()
        }
    }

    private fun showStoragePermissionTip() {
        val tipView = LayoutInflater.from(context).inflate(R.layout.layout_storage_permission_tip, null)
        val popup = PopupWindow(
            tipView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) // 背景透明，防止出现边框
        popup.isOutsideTouchable = true
        popup.showAtLocation((context as Activity).window.decorView, Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 120)
        storagePermissionTipWindow = popup
    }

    private fun showNotificationPermissionTip() {
        val tipView = LayoutInflater.from(context).inflate(R.layout.layout_notification_permission_tip, null)
        val popup = PopupWindow(
            tipView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) // 背景透明，防止出现边框
        popup.isOutsideTouchable = true
        popup.showAtLocation((context as Activity).window.decorView, Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 120)
        notificationPermissionTipWindow = popup
    }

    fun checkStorageSpaceAndDownload() {
        // Integer division floors to whole MB; example: 524,287,999 free bytes gives 499 MB, which
        // is below the 500 MB limit.
        val availableSpaceMB = getAvailableStorageSpace() / (1024 * 1024)
        if (availableSpaceMB < 500) {
            showInsufficientStorageDialog()
        } else {
            startDownloadTask()
        }
    }

    private fun getAvailableStorageSpace(): Long {
        val path = Environment.getExternalStorageDirectory()
        val stat = StatFs(path.path)
        // Both values are Long, so the product holds sizes well beyond 2 GB without overflow.
        return stat.availableBlocksLong * stat.blockSizeLong
    }

    private fun showInsufficientStorageDialog() {
        val activity = context as? Activity ?: return
        val dialogView = LayoutInflater.from(activity)
            .inflate(R.layout.layout_insufficient_storage_dialog, null)

        // Without the title feature removed before setContentView, the dialog would add a title
        // bar above the custom layout.
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)// 隐藏TITLE
        dialog.setContentView(dialogView)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) // 背景透明，防止出现边框
        dialog.setCancelable(true)

        dialogView.findViewById<TextView>(R.id.btnCancel)?.setOnClickListener {
            dialog.dismiss()
        }
        dialogView.findViewById<TextView>(R.id.btnCheckStorage)?.setOnClickListener {
            dialog.dismiss()
            val intent = Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
            activity.startActivity(intent)
        }
        dialog.show()
    }

    private fun startDownloadTask() {
        // 检查是否有视频地址
        val videoUrl = detectedVideoUrl
        if (videoUrl.isNullOrEmpty()) {
            showControlToast("视频地址获取失败")
            return
        }
        // 再增加一层防御，如果是本地视频，直接提示不需要下载
        if (videoUrl.startsWith("file://") || videoUrl.startsWith("/")) {
            showControlToast("已经是本地视频播放，无需下载")
            return
        }
        val sharedPref = context.getSharedPreferences("download_settings", Context.MODE_PRIVATE)
        // With no stored value, downloads are limited to Wi-Fi.
        val wifiOnly = sharedPref.getBoolean("wifi_only", true) // 默认 Wi-Fi only

        if (wifiOnly && !isWifiConnected()) {
            // 当前不是 Wi-Fi，显示弹窗
            showMobileDataDownloadDialog(videoUrl)
        } else {
            // 是 Wi-Fi，或允许移动数据下载，直接开始下载
            performDownload(videoUrl)
        }

    }

    /**
     * 根据当前加速状态执行下载
     */
    private fun performDownload(downloadUrl: String) {
        val sharedPref =
            context.getSharedPreferences("download_settings", Context.MODE_PRIVATE)
        // speed_up_end_time defaults to 0, so with no stored value the choice dialog is shown.
        val speedUpEndTime = sharedPref.getLong("speed_up_end_time", 0)
        val now = System.currentTimeMillis()

        // The end time is compared with wall-clock millis, so changing the device clock moves the
        // end of the speed-up state.
        if (now < speedUpEndTime) {
            // 处于加速状态
            startActualDownload(downloadUrl)
        } else {
            // 普通状态，展示选择弹窗
            showSpeedUpChoiceDialog(downloadUrl)
        }
    }

    /**
     * 实际开始下载逻辑（添加任务 → 通知 → 界面更新）
     */
    internal fun startActualDownload(downloadUrl: String) {
        // The "new" badge is hidden on the first download and the flag is saved so it can stay
        // hidden later.
        downloadNewBadge.visibility = View.GONE
        // 记录已经用过下载功能
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("has_used_download", true)
            .apply()

        val manager = DownloadManager.getInstance(context)
        // Ad segments are passed as plain maps keyed startMs, endMs and durationSec, which
        // DownloadManager reads.
        val adSegments: List<Map<String, Long>> = getCurrentAdSegments()
        Log.d("Download", "当前广告标记数量: ${adSegments.size}")
        val result = manager.addDownload(newTitleInfo, downloadUrl, refererOfUrl, adSegments)
        // Every result opens the notification with a view button; only the message differs.
        when (result) {
            is AddDownloadResult.Success -> {
                showDownloadNotification("已添加到下载列表", result.downloadId)
            }
            is AddDownloadResult.AlreadyDownloading -> {
                showDownloadNotification("该视频已在下载列表", result.downloadId, true)
            }
            is AddDownloadResult.AlreadyCompleted -> {
                showDownloadNotification("视频已下载完成", result.downloadId, true)
            }
        }
    }

    fun getCurrentAdSegments(): List<Map<String, Long>> {
        return adSegments.map {
            mapOf(
                "startMs" to it.startMs,
                "endMs" to it.endMs,
                "durationSec" to it.durationSec.toLong()
            )
        }
    }

    private fun showDownloadNotification(
        message: String,
        downloadId: String,
        showViewButton: Boolean = true
    ) {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.layout_download_notification, null)

        view.findViewById<TextView>(R.id.messageText).text = message
        val btnView = view.findViewById<TextView>(R.id.btnView)

        val popupWindow = PopupWindow(view).apply {
            width = ViewGroup.LayoutParams.WRAP_CONTENT
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            isOutsideTouchable = true
            isFocusable = false
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        btnView.setOnClickListener {
            popupWindow.dismiss()
            openDownloadManager()
        }

        val activity = context as? Activity ?: return
        // Posting to the decor view waits until the window is attached, since showAtLocation needs
        // a window token.
        activity.window?.decorView?.post {
            popupWindow.showAtLocation(
                (context as Activity).window.decorView,
                Gravity.TOP,
                0,
                dpToPx(600)
            )

            // The popup closes by itself after 6 seconds unless the view button closes it sooner.
            Handler(Looper.getMainLooper()).postDelayed({
                popupWindow.dismiss()
            }, 6000)
        }
    }

// This file holds one section of the VideoPageRenderer class: the download choice,
// permission and Wi-Fi checks, and the DLNA casting dialogs and their controls.
// Members used here but declared in other sections:
//   private fun getVideoPlayer(): VideoPlayer
//   private fun seekBySeconds(seconds: Int, isLocalControl: Boolean)
//   private fun showCastingOverlay()
//   fun checkStorageSpaceAndDownload()
//   private fun performDownload(videoUrl: String)
//   internal fun startActualDownload(videoUrl: String)
//   private fun startDeviceSearch(dialogView: View)
//   private fun dismissCastDialog()
//   private fun showFloatingButton()
//   private fun startCasting(videoUrl: String, device: Device)
//   private fun exitCastingMode()
//   private fun setupCastProgressBar(container: FrameLayout, progressPlayed: View, progressThumb: View, currentTimeText: TextView)
//   private fun updateCastProgress(seconds: Int)
//   private fun handleCastPlayPause(button: ImageButton)
//   fun showControlToast(message: String)
    private fun showSpeedUpChoiceDialog(videoUrl: String) {
        val dialog = BottomSheetDialog(context, R.style.AppBottomSheetDialogTheme)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_speedup_choice, null)
        dialog.setContentView(view)

        // 普通下载
        view.findViewById<View>(R.id.btnNormalDownload).setOnClickListener {
            dialog.dismiss()
            startActualDownload(videoUrl)
            showControlToast("已开始普通下载")
        }
        // 跳加速下载（激励视频）
        view.findViewById<View>(R.id.btnSpeedUpDownload).setOnClickListener {
            dialog.dismiss()
            showSpeedUpRewardVideo(videoUrl)
        }
        dialog.show()
    }

    private fun openDownloadManager() {
        val intent = Intent(context, DownloadManagerActivity::class.java)
        context.startActivity(intent)
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // 1001 is the storage permission request code; other codes are ignored here.
        if (requestCode == 1001) {
            storagePermissionTipWindow?.dismiss()  // 关闭气泡
            // Only the first result is checked, so the request is assumed to carry a single
            // permission; an empty array, as when the request is cancelled, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkStorageSpaceAndDownload()
            } else {
                showControlToast("需要存储权限以保存下载文件")
            }
        }
    }

    private fun isWifiConnected(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, counts as not Wi-Fi.
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        // Only the Wi-Fi transport counts; a network that is also reported as another transport
        // still passes as long as Wi-Fi is among them.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    private fun showMobileDataDownloadDialog(videoUrl: String) {
        val dialog = BottomSheetDialog(context, R.style.AppBottomSheetDialogTheme)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_wifionly_tips, null)
        dialog.setContentView(view)
        view.findViewById<View>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(R.id.btnConfirm).setOnClickListener {
            dialog.dismiss()
            performDownload(videoUrl)
        }
        dialog.show()
    }

    // ========== 跳加速相关辅助函数 ==========

    private fun showSpeedUpRewardVideo(videoUrl: String) {
        val manager = RewardVideoManager.getInstance()
        val progressDialog = ProgressDialog(context).apply {
            setMessage("正在加载广告...")
            setCancelable(false)
            show()
        }
        // The cast to Activity throws ClassCastException if this renderer was built with a
        // non-Activity context such as the application context.
        manager.loadAndShow(context as Activity, object : RewardVideoManager.RewardVideoCallback {
            override fun onRewardArrived(isRewardValid: Boolean) {
                // An invalid reward leaves the dialog up, so onAdClosed reports the boost as not
                // granted.
                if (!isRewardValid) return
                progressDialog.dismiss()
                enableSpeedUpFor24Hours()
                showControlToast("24小时跳跳加速已开启")
                // An empty URL means the reward only turns the boost on and no download is
                // started.
                if (videoUrl.isNotEmpty()) {
                    startActualDownload(videoUrl)
                }
            }

            override fun onAdLoadFailed(code: Int, message: String) {
                progressDialog.dismiss()
                showControlToast("广告加载失败：$message，请重试")
            }

            override fun onAdLoaded() {}

            override fun onAdShow() {}

            override fun onVideoError() {
                progressDialog.dismiss()
                showControlToast("广告播放出错，未开启跳加速")
            }

            // onAdClosed only reports a cancelled boost while the progress dialog is still up;
            // after onRewardArrived or onAdLoadFailed has already dismissed it, closing the ad
            // shows no second toast.
            override fun onAdClosed() {
                if (progressDialog.isShowing) {
                    progressDialog.dismiss()
                    showControlToast("广告被关闭，未开启跳加速")
                }
            }

            override fun onVideoSkipped() {
                showControlToast("广告被关闭，未开启跳加速")
            }
        })
    }

    internal fun enableSpeedUpFor24Hours() {
        val prefs = context.getSharedPreferences("download_settings", Context.MODE_PRIVATE)

        // The stored end time is two hours after now (2 × 60 × 60 × 1000 = 7,200,000 ms), although
        // the function name and the toast speak of 24 hours; readers of "speed_up_end_time" get
        // the two-hour value.
        val endTime = System.currentTimeMillis() + 2* 60 *60 * 1000
        prefs.edit {
            putBoolean("enable_multi_thread", true)
                .putLong("speed_up_end_time", endTime)
        }
    }

    // ========== 投屏按钮点击 ==========
    private fun proceedWithCastAction() {
        // 暂停本地播放，防止双声道
        val exoPlayer = getVideoPlayer().getExoPlayer()
        // Local playback is paused before either branch so the phone and the cast target never
        // play sound at the same time.
        exoPlayer.pause()
        exoPlayer.playWhenReady = false
        if (isCastingMode) {
            // A casting mode without a remembered device is treated as a lost connection and left
            // entirely.
            val device = currentCastDevice ?: run {
                showControlToast("投屏设备已断开")
                exitCastingMode()
                return
            }
            // Position is taken in whole seconds, so a local position below 1000 ms becomes 0 and
            // no seek is sent.
            val position = (exoPlayer.currentPosition / 1000).toInt()

            try {
                castController?.play(device, detectedVideoUrl)
                if (position > 0) {
                    // The seek is delayed 1000 ms after play so the receiver has time to load the
                    // new URL first; a seek sent at once could land before the media is ready.
                    Handler(Looper.getMainLooper()).postDelayed({
                        // castController is read again when the delay fires, so a controller
                        // cleared in the meantime turns the seek into a no-op.
                        castController?.seek(device, position)
                    }, 1000)
                }
                showControlToast("正在切换投屏内容...")
                lastCastTitle = newTitleInfo
                // Resetting the duration to 0 makes the control layout show "--:--" and ask the
                // device for the new duration on the next open.
                castTotalDurationSeconds = 0
                showCastingOverlay()
                UmengManger.playControlEvent(context,"change_castUrl")
            } catch (e: Exception) {
                Log.e("VideoPageRenderer", "投屏失败", e)
                showControlToast("投屏连接已断开，请重新选择设备")
                exitCastingMode()
            }
        } else {
            showCastDialog()
            UmengManger.playControlEvent(context,"mirrorcast")
        }
    }

    private fun showCastDialog() {
        try {
            // 1. 防重复显示：如果弹窗已经显示，直接返回
            if (castDialog?.isShowing == true) return

            // 2. 创建布局
            val dialogView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_dlna_cast, null)

            // 3. 创建 Dialog
            val dialog = Dialog(context, R.style.DlnaDialogTheme)
            dialog.setContentView(dialogView)

            // 基础配置：不可取消
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)

            // 配置窗口
            dialog.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // The dialog takes 85% of the screen width, e.g. 918 px on a 1080 px wide display.
                val widthPx = (context.resources.displayMetrics.widthPixels * 0.85).toInt()
                setLayout(widthPx, WindowManager.LayoutParams.WRAP_CONTENT)
                setGravity(Gravity.CENTER)  // 居中显示
            }

            // The reference is stored before the views are initialised so that close handlers
            // wired in initCastDialogViews can dismiss this dialog.
            this.castDialog = dialog  // 保存弹窗引用

            // 4. 初始化所有视图事件
            initCastDialogViews(dialogView, detectedVideoUrl ?: "")

            // 5. 根据当前状态显示对应布局
            if (isCastingMode) {
                showCastControlLayout(dialogView)
            } else {
                startDeviceSearch(dialogView)
            }

            // 6. 显示弹窗
            castDialog?.show()

        } catch (e: Exception) {
            Log.e("VideoPageRenderer", "显示投屏弹窗失败", e)

            // 兜底：恢复状态
            if (isCastingMode && !isFloatingButtonShowing) {
                showFloatingButton()
            }
            showControlToast("打开投屏控制台失败，已修复")
        }
    }

    private fun showCastControlLayout(dialogView: View) {
        val searchLayout = dialogView.findViewById<LinearLayout>(R.id.device_search_layout)
        val controlLayout = dialogView.findViewById<LinearLayout>(R.id.cast_control_layout)
        val deviceNameText = dialogView.findViewById<TextView>(R.id.castDeviceNameText)

        searchLayout.visibility = View.GONE
        controlLayout.visibility = View.VISIBLE

        val deviceName = currentCastDevice?.friendlyName ?: "未知设备"
        deviceNameText.text = "正在 $deviceName 上投屏···"
        // castVideoTitle is lateinit and set in initCastDialogViews, which must run before this
        // method or this line throws.
        castVideoTitle.text = lastCastTitle

        // 时长未知时重置进度显示
        if (castTotalDurationSeconds <= 0) {
            updateCastProgress(0)
            castCurrentTime?.text = "00:00"
            castTotalTime?.text = "--:--"
        }

        // The device is captured now, so the delayed query still targets the device that was
        // current when the dialog opened.
        val deviceRef = currentCastDevice

        // 重进弹窗：延迟300ms后同步状态
        deviceRef?.let { device ->
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    // 查询播放位置
                    castController?.getPositionInfo(device)

                    // 如果时长未获取到，单独请求一次
                    if (castTotalDurationSeconds <= 0) {
                        castController?.getMediaDuration(device)
                    }

                    Log.d("CastReconnect", "已触发状态同步查询")
                } catch (e: Exception) {
                    Log.e("CastReconnect", "状态查询失败", e)
                    showControlToast("投屏连接异常，请稍后重试")
                }
            }, 300)  // 延迟300ms执行
        }
        castPlayPauseButton?.setImageResource(
            if (isCastPlaying) R.drawable.ic_pause else R.drawable.ic_play
        )
    }

    private fun initCastDialogViews(dialogView: View, actualVideoUrl: String) {
        // 获取视图
        val searchLayout = dialogView.findViewById<LinearLayout>(R.id.device_search_layout)
        val controlLayout = dialogView.findViewById<LinearLayout>(R.id.cast_control_layout)
        searchLayout.visibility = View.VISIBLE
        controlLayout.visibility = View.GONE
        val rvDevices = dialogView.findViewById<RecyclerView>(R.id.rv_devices)
        val btnClose = dialogView.findViewById<ImageButton>(R.id.btn_close)
        val btnRetry = dialogView.findViewById<Button>(R.id.btn_retry)
        val deviceNameText = dialogView.findViewById<TextView>(R.id.castDeviceNameText)
        val switchDeviceBtn = dialogView.findViewById<TextView>(R.id.switchDeviceButton)
        // These fields are overwritten each time a dialog is built, so they always point at the
        // views of the latest dialog.
        castVideoTitle = dialogView.findViewById(R.id.castVideoTitle)
        castModeHintText = dialogView.findViewById(R.id.castModeHintText)
        castPlayPauseButton = dialogView.findViewById(R.id.castPlayPauseButton)
        val rewindBtn = dialogView.findViewById<ImageButton>(R.id.castRewindButton)
        val forwardBtn = dialogView.findViewById<ImageButton>(R.id.castForwardButton)
        castProgressContainer = dialogView.findViewById(R.id.castProgressContainer)
        castProgressPlayed = dialogView.findViewById<View>(R.id.castProgressPlayed)
        castProgressThumb = dialogView.findViewById<View>(R.id.castProgressThumb)
        castCurrentTime = dialogView.findViewById(R.id.castCurrentTime)
        castTotalTime = dialogView.findViewById(R.id.castTotalTime)
        val btnCastClose = dialogView.findViewById<ImageButton>(R.id.btn_cast_close)
        val btnExitCast = dialogView.findViewById<Button>(R.id.btn_exit_cast)

        // 关闭按钮
        btnClose.setOnClickListener { dismissCastDialog() }
        btnRetry.setOnClickListener { startDeviceSearch(dialogView) }
        // 播放/暂停
        castPlayPauseButton?.setOnClickListener {
            // The button is passed in so the handler can switch its icon between play and pause.
            handleCastPlayPause(it as ImageButton)
        }

        // 快退15秒
        rewindBtn.setOnClickListener {
            // Seeks from these buttons go to the cast device, not the local player.
            seekBySeconds(-15, isLocalControl = false)
        }

        // 快进15秒
        forwardBtn.setOnClickListener {
            seekBySeconds(15, isLocalControl = false)
        }
        // 切换设备按钮
        switchDeviceBtn.setOnClickListener {
            searchLayout.visibility = View.VISIBLE
            controlLayout.visibility = View.GONE
            startDeviceSearch(dialogView)
        }

        // 关闭弹窗按钮
        btnCastClose.setOnClickListener {
            dismissCastDialog()
        }

        // 退出整个投屏模式
        btnExitCast.setOnClickListener {
            exitCastingMode()
            // Casting mode is left before the dialog is dismissed so the dismiss logic sees the
            // mode already ended.
            dismissCastDialog()
        }

        // 初始化进度条触摸逻辑
        val container = castProgressContainer
        val progressPlayed = castProgressPlayed
        val progressThumb = castProgressThumb
        val currentTimeText = castCurrentTime

        // The progress bar is wired only when all four views exist in the layout; otherwise
        // dragging is left inactive.
        if (container != null && progressPlayed != null &&
            progressThumb != null && currentTimeText != null) {
            setupCastProgressBar(container, progressPlayed, progressThumb, currentTimeText)
        }
        // 初始化 RecyclerView
        castDeviceAdapter = DeviceAdapter()
        rvDevices.layoutManager = LinearLayoutManager(rvDevices.context)  // 使用 rvDevices.context
        rvDevices.adapter = castDeviceAdapter

        // 设备点击回调
        castDeviceAdapter.setOnItemClickListener { position ->
            val selectedDevice = castDeviceAdapter.getDevice(position)
            // The device is stored before startCasting runs so that later controls and reopened
            // dialogs address the new device.
            currentCastDevice = selectedDevice
            castDeviceAdapter.selection = position

            // 保存选中设备
            DLNADeviceManagerNew.getInstance().setCurrentDevice(selectedDevice)

            // 开始投屏
            startCasting(actualVideoUrl, selectedDevice)

            // 切换布局
            searchLayout.visibility = View.GONE
            controlLayout.visibility = View.VISIBLE
            val deviceName = selectedDevice.friendlyName ?: "未知设备"
            deviceNameText.text = "正在 $deviceName 上投屏···"
            castVideoTitle.text = lastCastTitle
        }
    }

/*
 * This file is one slice of VideoPageRenderer. It covers device discovery for the
 * cast dialog, the draggable floating cast button, and the callbacks that the cast
 * controller uses to report playback state. The members below are declared in other
 * slices of the class and are used here:
 *
 * fun showCastDialog()
 * fun performFatalDisconnect()
 * fun resetCastErrorStateOnSuccess()
 * fun startDurationRequestTimer()
 * fun stopDurationRequestTimer()
 * fun exitCastingMode()
 * fun updateCastProgress(seconds: Int)
 * fun showControlToast(message: String)
 * fun Int.dpToPx(): Int
 * fun Int.dpToPx(context: Context): Int
 * fun updateProgress(progress: Float)
 * fun formatDuration(durationMs: Long): String
 */
    /**
     * 开始搜索设备
     */
    private fun startDeviceSearch(dialogView: View) {
        val loadingView = dialogView.findViewById<View>(R.id.loading_view)
        val emptyView = dialogView.findViewById<View>(R.id.empty_view)
        val recyclerView = dialogView.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_devices)
        val dialogTitle = dialogView.findViewById<TextView>(R.id.dialog_title)

        val manager = DLNADeviceManagerNew.getInstance()
        manager.startDiscovery(object : DLNADeviceManagerNew.MediaRenderDeviceChangeListener {
            // All discovery callbacks post to the UI thread through the Activity. If the context
            // is not an Activity, these updates are silently dropped.
            override fun onStarted() {
                (context as? android.app.Activity)?.runOnUiThread {
                    loadingView.visibility = View.VISIBLE
                    emptyView.visibility = View.GONE
                    recyclerView.visibility = View.GONE
                    dialogTitle.text = "正在搜索设备..."
                }
            }

            override fun onDeviceListChanged(deviceList: List<Device>) {
                (context as? android.app.Activity)?.runOnUiThread {
                    // The adapter gets the full list each time, so it always mirrors the latest
                    // discovery result. An empty list shows the empty view.
                    castDeviceAdapter.list = deviceList

                    loadingView.visibility = View.GONE
                    if (deviceList.isEmpty()) {
                        emptyView.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                        dialogTitle.text = "未找到设备"
                    } else {
                        emptyView.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                        dialogTitle.text = "选择投屏设备"
                    }
                }
            }

            override fun onFinished() {
                (context as? android.app.Activity)?.runOnUiThread {
                    // Only the spinner is hidden when discovery finishes. The list or the empty
                    // state from the last change stays on screen.
                    loadingView.visibility = View.GONE
                }
            }
        })
    }

    /**
     * 关闭弹窗
     */
    private fun dismissCastDialog() {
        // Discovery is stopped whenever the dialog closes, so device callbacks stop updating views
        // of a dismissed dialog.
        DLNADeviceManagerNew.getInstance().stopDiscovery()

        // 投屏仍在继续时显示悬浮按钮
        if (isCastingMode) {
            showFloatingButton()
        } else {
            // 清理
            castPlayPauseButton = null
            castCurrentTime = null
            castTotalTime = null
            castProgressContainer = null
            castProgressPlayed = null
            castProgressThumb = null
        }

        castDialog?.dismiss()
        castDialog = null
    }

    // ==================== 悬浮按钮相关方法 ====================

    /**
     * 显示悬浮按钮
     */
    private fun showFloatingButton() {
        // This guard prevents a second button from being added to the decor view while one is
        // already shown.
        if (isFloatingButtonShowing) return

        (context as? android.app.Activity)?.runOnUiThread {
            // 创建悬浮按钮布局
            castFloatingButton = LayoutInflater.from(context).inflate(
                R.layout.layout_cast_floating_button,
                null
            )

            // 设置悬浮按钮参数
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.END or Gravity.BOTTOM
                marginEnd = 16.dpToPx(context)
                bottomMargin = 100.dpToPx(context)
            }

            castFloatingButton?.apply {
                layoutParams = params
                // 🔑 设置高 z 轴，确保显示在最上层！
                elevation = 10000f
                z = 10000f
                isClickable = true
                isFocusable = true

                // 设置可拖动
                setupDraggableFloatingButton(this, params)

                // 添加到 decorView（屏幕顶层）
                val activity = this@VideoPageRenderer.context as? android.app.Activity
                // The button is attached to the window's decor view rather than to a page layout,
                // so it stays visible when the page view changes.
                val decorView = activity?.window?.decorView as? ViewGroup
                decorView?.addView(this)

                // 🔑 让视图真正显示在最上层
                decorView?.bringChildToFront(this)

                // 启动脉冲动画
                startPulseAnimation(this)

                // The flag is set only after the view is attached. It also keeps the pulse
                // animation looping.
                isFloatingButtonShowing = true
                android.util.Log.d("FloatingButton", "悬浮按钮已添加到 decorView")
            }
        }
    }

    /**
     * 设置悬浮按钮可拖动
     */
    private fun setupDraggableFloatingButton(button: View, params: FrameLayout.LayoutParams) {
        var initialY: Float = 0f
        var initialTouchY: Float = 0f
        var isDragging = false

        button.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    initialY = view.y
                    initialTouchY = event.rawY
                    isDragging = false
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // 判断是否是拖动（移动距离超过 10 像素）
                    if (kotlin.math.abs(event.rawY - initialTouchY) > 10) {
                        isDragging = true
                        // Only the vertical position moves, based on raw screen coordinates
                        // measured from where the touch started.
                        val newY = initialY + (event.rawY - initialTouchY)
                        val decorView = (context as? android.app.Activity)?.window?.decorView
                        // This is the lowest allowed top edge, which keeps the button above its
                        // bottom margin. For example, a 2000 px decor view, a 150 px button and a
                        // 300 px margin give maxY 1550. The screen height is used when there is no
                        // decor view.
                        val maxY = (decorView?.height ?: context.resources.displayMetrics.heightPixels) - view.height - params.bottomMargin
                        view.y = newY.coerceIn(0f, maxY.toFloat())
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // 如果不是拖动，则是点击事件
                    if (!isDragging) {
                        if (isCastingMode) {
                            // 正在投屏，点击显示投屏弹窗
                            hideFloatingButton()
                            showCastDialog()
                            UmengManger.playControlEvent(context, "float_button_click")
                        } else {
                            // 投屏已异常断开，仅提示用户
                            showControlToast("投屏已被异常断开，请重新投屏")
                            hideFloatingButton()
                            // 不要重新投屏，只是提示用户
                        }
                    }
                    isDragging = false
                    true
                }
                else -> false
            }
        }
    }

    /**
     * 隐藏悬浮按钮
     */
    private fun hideFloatingButton() {
        // When no button exists, there is nothing to remove and no UI work is posted.
        val button = castFloatingButton ?: return

        (context as? android.app.Activity)?.runOnUiThread {
            // 清理动画
            button.findViewById<View>(R.id.pulse_circle)?.clearAnimation()

            // 从界面移除
            val activity = context as? android.app.Activity
            val decorView = activity?.window?.decorView as? ViewGroup
            decorView?.removeView(button)
            castFloatingButton = null
            // Clearing this flag also ends the pulse loop after its current cycle.
            isFloatingButtonShowing = false
            android.util.Log.d("FloatingButton", "悬浮按钮已移除")
        }
    }

    /**
     * 启动脉冲动画
     */
    private fun startPulseAnimation(view: View) {
        val pulseCircle = view.findViewById<View>(R.id.pulse_circle)

        val scaleXAnimator = ObjectAnimator.ofFloat(pulseCircle, "scaleX", 1f, 1.3f, 1f)

        val scaleYAnimator = ObjectAnimator.ofFloat(pulseCircle, "scaleY", 1f, 1.3f, 1f)

        val alphaAnimator = ObjectAnimator.ofFloat(pulseCircle, "alpha", 0.3f, 0.1f, 0.3f)

        AnimatorSet().apply {
            playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator)
            duration = 2000
            interpolator = LinearInterpolator()
            // 悬浮按钮仍在显示时循环播放
            addListener(object : android.animation.AnimatorListenerAdapter() {
                // The AnimatorSet has no repeat mode of its own, so it is restarted on each end.
                // The loop stops after the first cycle that ends while isFloatingButtonShowing is
                // false.
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    if (isFloatingButtonShowing) {
                        animation.start()
                    }
                }
            })
            start()
        }
    }

    // ==================== DLNA 投屏功能 ====================

    /**
     * 初始化投屏控制器
     */
    private fun initCastController() {
        // The controller and its monitor are created only once and reused across casting sessions.
        if (castController == null) {
            castController = MultiPointController().apply {
                setPlayMonitor(object : IController.PlayerMonitor {
                    override fun onPlayItemChanged() {
                    }

                    override fun onPreparing() {
                        showControlToast("开始投屏,请等待...")
                    }

                    override fun onPlay() {
                        (context as? android.app.Activity)?.runOnUiThread {
                            showControlToast("投屏正在播放···")
                            // Casting mode starts only once the renderer reports playback, not
                            // when the cast is first requested.
                            isCastingMode = true
                            isCastPlaying = true

                            // 收到 onPlay 说明连接有效，重置错误状态
                            resetCastErrorStateOnSuccess()

                            castPlayPauseButton?.setImageResource(R.drawable.ic_pause)
                            // Duration polling starts with playback and stops once a positive
                            // total arrives.
                            startDurationRequestTimer()
                        }
                    }

                    override fun onPause() {
                        (context as? android.app.Activity)?.runOnUiThread {
                            showControlToast("投屏暂停中···")
                            isCastPlaying = false
                            castPlayPauseButton?.setImageResource(R.drawable.ic_play)
                        }
                    }

                    override fun onStop() {
                        (context as? android.app.Activity)?.runOnUiThread {
                            isCastPlaying = false
                            // The total is cleared so that the next cast session fetches its own
                            // duration instead of reusing this one.
                            castTotalDurationSeconds = 0

                            // 退出投屏模式
                            exitCastingMode()
                        }
                    }
                    override fun onMuteStatusChanged(mute: Boolean) {
                    }
                    override fun onProgressUpdated(currentTimeSeconds: Int) {
                        // This field is written on the callback's thread before the UI post, so
                        // onGetMediaDuration can read the latest position even before this post
                        // runs.
                        currentCastPositionSeconds = currentTimeSeconds

                        (context as? android.app.Activity)?.runOnUiThread {
                            // 更新进度显示
                            updateCastProgress(currentTimeSeconds)

                            // 如果总时长为0，尝试重新获取
                            if (castTotalDurationSeconds == 0 && currentCastDevice != null) {
                                // A duration is requested on every progress tick for as long as
                                // the total is still 0. This keeps retrying until
                                // onGetMediaDuration reports a positive value.
                                try {
                                    castController?.getMediaDuration(currentCastDevice)
                                    android.util.Log.d("CastController", "进度更新时请求时长 ，当前进度: " + currentTimeSeconds + "秒)")
                                } catch (e: Exception) {
                                    android.util.Log.e("CastController", "请求时长失败", e)
                                }
                            }
                        }
                    }

                    override fun onSeekComplete() {
                    }

                    override fun onError() {
                        (context as? android.app.Activity)?.runOnUiThread {
                            // 设置了忽略标志时直接忽略错误回调
                            if (ignoreCastErrors) {
                                android.util.Log.w("CastController", "忽略投屏错误（ignoreCastErrors=true）")
                                return@runOnUiThread
                            }

                            // Errors are counted within a window. A gap of more than 10 s since
                            // the previous error resets the count. Because lastErrorTime starts at
                            // 0, the very first error always resets it. For example, errors at 0
                            // s, 4 s and 9 s reach a count of 3 and disconnect. Errors at 0 s and
                            // then 15 s leave the count at 1.
                            val currentTime = System.currentTimeMillis()
                            val sinceLastError = currentTime - lastErrorTime
                            if (sinceLastError > 10000) {
                                castErrorCount = 0
                            }
                            lastErrorTime = currentTime

                            castErrorCount++
                            val logMessage = """
                            投屏错误回调触发:
                            - 错误次数: $castErrorCount
                            - 距离上次错误: ${sinceLastError}ms
                            - 当前状态: isCastingMode=$isCastingMode
                        """.trimIndent()
                            android.util.Log.d("CastController", logMessage)

                            // The first two errors in a window only retry by querying the
                            // position. The third error in the same window ends casting for good.
                            if (castErrorCount <= 2) {
                                showControlToast("投屏连接不稳，正在重试...")
                                if (currentCastDevice != null) {
                                    // 只查询播放位置，不重新设置媒体地址
                                    try {
                                        // This only asks for the position and never resends the
                                        // media URL, so a retry cannot restart playback from the
                                        // beginning.
                                        castController?.getPositionInfo(currentCastDevice)
                                    } catch (e: Exception) {
                                        android.util.Log.e("CastController", "getPositionInfo 失败", e)
                                    }
                                }
                            } else {
                                showControlToast("投屏连接失败，已退出投屏")
                                // 彻底退出投屏
                                performFatalDisconnect()
                            }
                        }
                    }

                    override fun onGetMediaDuration(totalTimeSeconds: Int) {
                        android.util.Log.d("CastController", "收到投屏总时长: $totalTimeSeconds 秒")
                        // The total is stored even when it is 0. In that case onProgressUpdated
                        // keeps requesting it and the request timer is left running.
                        castTotalDurationSeconds = totalTimeSeconds

                        (context as? android.app.Activity)?.runOnUiThread {
                            if (totalTimeSeconds > 0) {
                                // ✅ 获取到时长，立即停止定时器
                                stopDurationRequestTimer()

                                // Seconds are converted to milliseconds for formatDuration. For
                                // example, 125 s becomes 125000 ms.
                                val totalTimeMs = totalTimeSeconds * 1000L
                                totalTimeText.text = formatDuration(totalTimeMs)
                                android.util.Log.d("CastController", "已设置总时长: ${formatDuration(totalTimeMs)}")

                                // 如果有当前进度，更新进度条
                                if (currentCastPositionSeconds > 0) {
                                    // This is skipped when the position is 0. Otherwise it gives a
                                    // fraction in 0..1, for example 30 s of 120 s gives 0.25.
                                    updateProgress(currentCastPositionSeconds.toFloat() / totalTimeSeconds)
                                }
                            } else {
                                android.util.Log.w("CastController", "投屏返回时长为0")
                            }
                        }
                    }

                    override fun onGetMaxVolume(max: Int) {
                    }

                    override fun onVolumeChanged(volume: Int) {
                    }

                    // Completion only changes the icon. Casting mode and the floating button stay
                    // as they are until onStop.
                    override fun onComplete() {
                        (context as? android.app.Activity)?.runOnUiThread {
                            showControlToast("播放完成")
                            castPlayPauseButton?.setImageResource(R.drawable.ic_play)
                        }
                    }
                })
            }
        }
    }

    private fun queryAndUpdateTransportState() {
        val device = currentCastDevice ?: run {
            Log.w("CastState", "设备为空，跳过状态查询")
            return
        }

        Thread {
            try {
                // If the renderer exposes no AVTransport service or GetTransportInfo action, the
                // query gives up silently and the button keeps its last icon.
                val avTransportService = device.getService("urn:schemas-upnp-org:service:AVTransport:1")
                if (avTransportService == null) {
                    Log.w("CastState", "AVTransport 服务未找到")
                    return@Thread
                }

                val getTransportInfoAction = avTransportService.getAction("GetTransportInfo")
                if (getTransportInfoAction == null) {
                    Log.w("CastState", "GetTransportInfo 动作未找到")
                    return@Thread
                }

                // InstanceID 0 is the default transport instance in the UPnP AVTransport service.
                getTransportInfoAction.setArgumentValue("InstanceID", "0")
                if (getTransportInfoAction.postControlAction()) {
                    val stateString = getTransportInfoAction.getArgumentValue("CurrentTransportState")

                    // The codes 0, 1 and 4 here must match the branches in updateCastPlayStateUI.
                    // Any other code is dropped there without a UI change.
                    val currentState = when (stateString) {
                        "STOPPED" -> 0
                        "PLAYING" -> 1
                        "PAUSED_PLAYBACK" -> 4
                        else -> -1
                    }
                    // The state is written only on a change, and unmapped strings (-1) are
                    // ignored, so a transitional state cannot overwrite the last known one. This
                    // runs on a background thread and is not synchronized with the UI thread.
                    if (currentState != lastTransportState && currentState != -1) {
                        lastTransportState = currentState
                        updateCastPlayStateUI(currentState)
                    }

                }
            } catch (e: Exception) {
                Log.e("CastState", "查询状态失败", e)
            }
        }.start()
    }

    // UI 更新函数
    private fun updateCastPlayStateUI(state: Int) {
        (context as? Activity)?.runOnUiThread {
            when (state) {
                1 -> {  // PLAYING
                    castPlayPauseButton?.setImageResource(R.drawable.ic_pause)
                    Log.d("CastState", "同步状态：播放中")
                }
                4 -> {  // PAUSED_PLAYBACK
                    castPlayPauseButton?.setImageResource(R.drawable.ic_play)
                    Log.d("CastState", "同步状态：已暂停")
                }
                0 -> {  // STOPPED
                    castPlayPauseButton?.setImageResource(R.drawable.ic_play)
                    Log.d("CastState", "同步状态：已停止")
                }
            }
        }
    }

    private fun tryReconnect() {
        // 简单的恢复策略：延迟后再 getPositionInfo
        val dev = currentCastDevice ?: return
        // This is a single retry 1500 ms later on the main thread. Failures are only logged and
        // not counted.
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                castController?.getPositionInfo(dev)
                Log.d("CastController", "尝试恢复投屏控制连接")
            } catch (e: Exception) {
                Log.e("CastController", "恢复连接失败", e)
            }
        }, 1500)
    }

    // 致命错误时断开投屏，停止相关后台工作并恢复 UI
    private fun performFatalDisconnect() {
        // 防重复
        if (ignoreCastErrors) return
        // This flag is set before any teardown, so a second fatal callback returns at once. Only
        // resetCastErrorStateOnSuccess clears it again.
        ignoreCastErrors = true
        // 取消时长请求定时器
        stopDurationRequestTimer()

        // 停止设备发现线程
        try { DLNADeviceManagerNew.getInstance().stopDiscovery() } catch (_: Exception) {}

        // 停止播放
        try {
            // Stop failures are caught and logged so that listener removal, dialog dismissal and
            // the state reset still run.
            currentCastDevice?.let {
                try {
                    castController?.stop(it) // stop
                } catch (e: Exception) { Log.e("CastController","stop fail",e) }
                }
            }
            catch (e: Exception) {
                Log.e("CastController","stop device fail",e)
            }

        // 清除控制器监听
        try { castController?.setPlayMonitor(null) } catch (_: Exception) {}

            // 移除/关闭投屏 UI
        try { dismissCastDialog() } catch (e: Exception) {}
            // 重置投屏状态
            isCastingMode = false
            // The device is cleared here, so the duration timer and tryReconnect do nothing after
            // a disconnect.
            currentCastDevice = null
            castTotalDurationSeconds = 0

            // 重置错误计数
            castErrorCount = 0
            hideFloatingButton()
            // 恢复 UI
            updateCastingUI(false)

        }

    private fun resetCastErrorStateOnSuccess() {
        castErrorCount = 0
        lastErrorTime = 0
        ignoreCastErrors = false
    }
    private fun startDurationRequestTimer() {
        // 先停止已有的定时器
        stopDurationRequestTimer()

        // requestCount is captured by the runnable and starts again at zero on every start. With
        // 10 requests at 3000 ms apart, the timer covers about the first 30 seconds.
        var requestCount = 0
        val maxRequests = 10  // 最大请求10次（覆盖前30秒）
        val interval = 3000L   // 每3秒一次

        durationRequestHandler = Handler(Looper.getMainLooper())
        durationRequestRunnable = object : Runnable {
            override fun run() {
                // 检查是否已经拿到时长
                if (castTotalDurationSeconds > 0 || requestCount >= maxRequests) {
                    // 已经拿到时长或者达到最大次数，停止定时器
                    stopDurationRequestTimer()

                    if (castTotalDurationSeconds > 0) {
                        Log.d("CastController", "成功获取时长${castTotalDurationSeconds}，停止定时器")
                    } else {
                        Log.w("CastController", "请求${maxRequests}次后仍未获取到时长，停止尝试")
                    }
                    return
                }

                // With no device, no request is sent and the count does not grow. The timer then
                // keeps rescheduling until a duration arrives or it is stopped.
                currentCastDevice?.let { device ->
                    requestCount++
                    try {
                        // 请求获取时长
                        castController?.getMediaDuration(device)
                        Log.d("CastController", "定时器第${requestCount}次请求时长")
                    } catch (e: Exception) {
                        Log.e("CastController", "请求时长失败", e)
                    }
                }

                // 继续调度下一次
                durationRequestHandler?.postDelayed(this, interval)
            }
        }

        // The first run is posted at once, not after one interval.
        durationRequestHandler?.post(durationRequestRunnable!!)
    }

    private fun stopDurationRequestTimer() {
        durationRequestRunnable?.let { runnable ->
            durationRequestHandler?.removeCallbacks(runnable)
        }
        // Both fields are cleared, so a runnable that is already running cannot reschedule itself,
        // because durationRequestHandler is null.
        durationRequestRunnable = null
        durationRequestHandler = null
    }

    // 视频/M3U8板块
    private fun isLocalM3U8File(url: String): Boolean {   //判断是否是本地M3U8
        Log.d("CastController","判断是否是本地M3U8的url为 $url")
        // Only URLs that end exactly in ".m3u8" qualify, so a URL with a query string after the
        // extension is treated as online video.
        if (!url.endsWith(".m3u8")) return false

        if (url.startsWith("/") || url.startsWith("file://")) {
            val path = url.replace("file://", "")
            return File(path).exists()
        }

        // HTTP 本地服务器端口
        if (url.contains(":8192")) {
            Log.d("CastController","✅ 识别为本地 HTTP 服务器的 M3U8")
            return true
        }

        return false
    }
    private fun handleLocalM3U8Cast(localPath: String): String {
        val filePath = localPath.replace("file://", "")
        Log.i("M3U8Cast", "检测到本地 m3u8 文件: $filePath")

        // ✅ ① 读取原始 m3u8 内容（排查用）
        try {
            val content = File(filePath).readText()

            Log.i("M3U8Cast", "========== 原始 m3u8 内容 ==========")
            content.lines()
                .take(20) // 防日志太长，只看前20行
                .forEachIndexed { index, line ->
                    Log.i("M3U8Cast", "第${index + 1}行: $line")
                }
            Log.i("M3U8Cast", "====================================")
        } catch (e: Exception) {
            Log.e("M3U8Cast", "读取 m3u8 文件失败", e)
        }

        // ✅ ② 合法性检查
        if (!M3U8Helper.isValidM3U8File(filePath)) {
            Toast.makeText(context, "无效的 m3u8 文件", Toast.LENGTH_SHORT).show()
            // On an invalid playlist the original local path is returned unchanged, and casting
            // still goes on with it.
            return localPath
        }

        if (!M3U8Helper.checkTsFilesExist(filePath)) {
            // Missing segments only warn. Casting goes on with whatever segments exist.
            Toast.makeText(context, "部分 ts 文件缺失", Toast.LENGTH_SHORT).show()
        }

        // ✅ ③ 计算本地播放总时长（用于投屏进度）
        castTotalDurationSeconds = M3U8Helper.getM3U8Duration(filePath)
        Log.d("CastController", "本地投屏总时长: $castTotalDurationSeconds")

        // ✅ 本地 M3U8 → HTTP 服务
        val streamServer = M3U8StreamServer.getInstance()
        streamServer.setM3U8File(filePath)
        val m3u8HttpUrl = streamServer.getM3U8Url()

        Log.i("M3U8Cast", "m3u8 HTTP 地址: $m3u8HttpUrl")

        Toast.makeText(context, "正在启动本地服务器投屏.. .", Toast.LENGTH_SHORT).show()

        // The receiver fetches media over the network, so it needs this HTTP URL, not a device
        // file path.
        return m3u8HttpUrl  // ✅✅✅ 最关键：返回 HTTP，不返回本地路径
    }

    private fun startCasting(videoUrl: String, device: Device) {
        // 处理本地 M3U8
        val finalVideoUrl = if (isLocalM3U8File(videoUrl)) {
            handleLocalM3U8Cast(videoUrl)
        } else {
            videoUrl
        }

//        投屏时,记录当前播放情况
         lastCastVideoUrl = finalVideoUrl
         // The phone player's position is read before the cast starts, in whole seconds (for
         // example 95400 ms becomes 95). A value of 0 skips the delayed seek on the receiver.
         val m3u8lastCastPosition = (getVideoPlayer().getExoPlayer().currentPosition / 1000).toInt()

        // This check runs again on the original URL, not on finalVideoUrl. A served ":8192" URL
        // would also match here.
        if (isLocalM3U8File(videoUrl)) {

            castModeHintText.text = "本地视频投屏时，请保持小夸搜剧app在前台！"

            // ✅ 本地 M3U8 → 使用 M3U8DLNAController
            if (m3u8DlnaController == null) {
                m3u8DlnaController = M3U8DLNAController()
            }

            m3u8DlnaController?.progressListener = object : M3U8DLNAController.ProgressListener {
                override fun onProgressUpdated(currentTimeSeconds: Int) {
                    currentCastPositionSeconds = currentTimeSeconds
                    (context as? Activity)?.runOnUiThread {
                        updateCastProgress(currentTimeSeconds)
                    }
                }

                override fun onDurationReceived(durationSeconds: Int) {
                    // The first positive duration wins. Values from the receiver never replace a
                    // duration already known from the playlist.
                    if (durationSeconds > 0 && castTotalDurationSeconds == 0) {
                        castTotalDurationSeconds = durationSeconds
                    }
                }

                override fun onPlayStateChanged(isPlaying: Boolean) {
                    isCastPlaying = isPlaying
                }
            }

            m3u8DlnaController?.playM3U8(device, finalVideoUrl) { isCasting ->
                (context as? Activity)?.runOnUiThread {
                    if (isCasting) {
                        Log.i("M3U8Cast", "✅ 本地 M3U8 投屏成功")
                        isCastingMode = true
                        isCastPlaying = true
                        lastCastTitle = newTitleInfo
                        showCastingOverlay()
                        // 设置初始按钮状态为暂停图标
                        castPlayPauseButton?.setImageResource(R.drawable.ic_pause)
                        //延迟跳转到投屏前的播放位置
                        if (m3u8lastCastPosition > 0) {
                            // The seek is delayed 2000 ms so the receiver can start playback
                            // first. The online path waits only 1000 ms.
                            Handler(Looper.getMainLooper()).postDelayed({
                                m3u8DlnaController?.seek(device, m3u8lastCastPosition)
                            }, 2000)
                        }
                        // 更新播放时长
                        val totalDurationMs = castTotalDurationSeconds * 1000L
                        // This uses whatever duration is known when casting succeeds. It shows 0
                        // if the playlist gave none and the receiver has not reported one yet.
                        castTotalTime?.text = formatDuration(totalDurationMs)

                    } else {
                        showControlToast("本地视频投屏失败，请重试")
                    }
                }
            }

        } else {
            // ✅ 在线视频 → 原有 DLNAController
            initCastController()
            updateCastProgress(0)
            // The duration is reset so a value from an earlier cast does not carry over.
            castTotalDurationSeconds = 0

            castController?.play(device, finalVideoUrl)

            // 在线投屏时，记录当前视频的名字
            lastCastTitle = newTitleInfo

            // 延迟跳转（基于记忆位置）
            if (m3u8lastCastPosition > 0) {
                Handler(Looper.getMainLooper()).postDelayed({
                    castController?.seek(device, m3u8lastCastPosition)
                }, 1000)
            }

            showCastingOverlay()
        }
    }

// This file shows one part of the VideoPageRenderer class. This part handles casting mode,
// casting progress and seek, play and pause control, and episode switching. The members
// below are declared in other parts of the class and are used here:
//   private fun getVideoPlayer(): VideoPlayer
//   private fun throttledSeek(positionMs: Long)
//   private fun handleEpisodePlay(url: String, title: String)
//   fun showCustomPopupNotification(message: String)
//   private fun scheduleHideControls()
//   private fun showCastingOverlay()
//   private fun hideCastingOverlay()
//   private fun hideFloatingButton()
//   private fun stopDurationRequestTimer()
//   private fun isLocalM3U8File(url: String): Boolean
//   private fun formatDuration(durationMs: Long): String
    private fun handleCastPlayPause(btb: ImageButton) {
        val device = currentCastDevice
        if (device == null) {
            Log.d("CastControl", "❌ 设备已断开,无法控制播放")
            showControlToast("投屏设备已断开")
            exitCastingMode()
            return
        }

        // A missing cast URL is checked as an empty string, so the local-M3U8 path is chosen only
        // when a URL was recorded.
        val isLocalM3u8 = isLocalM3U8File(lastCastVideoUrl ?: "")
        Log.d("CastController", "isLocalM3u8: $isLocalM3u8, isCastPlaying $isCastPlaying")

        // 切换播放/暂停状态
        if (isCastPlaying) {
            // 当前正在播放 → 暂停
            if (isLocalM3u8) {
                // For local M3U8, the playing flag and icon change only in the success callback,
                // so a failed pause leaves the UI showing "playing".
                m3u8DlnaController?.pause(device) { success ->
                    if (success) {
                        isCastPlaying = false
                        btb.setImageResource(R.drawable.ic_play)
                        UmengManger.playControlEvent(context, "cast_pause")
                    }
                }
            } else {
                // For online casting, the state and icon update at once, whatever the device does
                // with the command.
                castController?.pause(device)
                isCastPlaying = false
                btb.setImageResource(R.drawable.ic_play)
                UmengManger.playControlEvent(context, "cast_pause")
            }

        } else {
            // 当前已暂停 → 播放
            if (isLocalM3u8) {
                m3u8DlnaController?.resume(device) { success ->
                    if (success) {
                        isCastPlaying = true
                        btb.setImageResource(R.drawable.ic_pause)
                        UmengManger.playControlEvent(context, "cast_play")
                    }
                }
            } else {
                // Resume passes the last known or last seeked position, so playback continues from
                // there.
                castController?.resume(device, currentCastPositionSeconds)
                isCastPlaying = true
                btb.setImageResource(R.drawable.ic_pause)
                UmengManger.playControlEvent(context, "cast_play")
            }

        }
    }

    private fun handleNormalPlayPause() {
        val exoplayer = getVideoPlayer().getExoPlayer()
        if (exoplayer.isPlaying) {
            exoplayer.pause()
            // 更新UI图标
            playPauseButton.setImageResource(R.drawable.ic_play)
            centerPlayPauseButton.setImageResource(R.drawable.ic_play)
            UmengManger.playControlEvent(context, "pause")
        } else {
            exoplayer.play()
            playPauseButton.setImageResource(R.drawable.ic_pause)
            centerPlayPauseButton.setImageResource(R.drawable.ic_pause)
            UmengManger.playControlEvent(context, "play")
        }
    }

    private fun dpToPx(dp: Int): Int {
        // The density falls back to 1 when the resources are unavailable. For example, 16dp at
        // density 2.5 gives 40px, with the fraction dropped.
        val scale = context.resources?.displayMetrics?.density ?: 1f
        return (dp * scale).toInt()
    }

    fun showControlToast(message: String) {
        showCustomPopupNotification(message)
    }

    /**
     * Order matters. Stop the device first, then clear the cast state, then restore local
     * playback, then refresh the UI.
     */
    private fun exitCastingMode() {
        // 1. 断开设备连接
        currentCastDevice?.let { device ->
            if (isLocalM3U8File(lastCastVideoUrl ?: "")) {
                // 本地 M3U8 投屏停止
                m3u8DlnaController?.stop(device)
                castTotalDurationSeconds = 0 // 重置投屏时长
                try {
                    // A failed server shutdown is only logged, so exiting casting mode always
                    // continues.
                    M3U8StreamServer.getInstance().shutdown()
                    Log.i("M3U8Cast", "✅ HTTP 服务器已停止")
                } catch (e: Exception) {
                    Log.e("M3U8Cast", "❌ 停止服务器失败", e)
                }
            } else {
                // 普通视频投屏停止
                castController?.stop(device)
            }
        }

        // The duration polling stops before the duration is reset to 0.
        stopDurationRequestTimer()

        // 2. 退出投屏模式
        val castVideoUrl = lastCastVideoUrl
        isCastingMode = false
        isCastPlaying = false
        currentCastDevice = null
        lastCastVideoUrl = null
        castTotalDurationSeconds = 0
        hideCastingOverlay()
        hideFloatingButton()
        // 3. 恢复播及进行控制
        val videoData = detectedVideoUrl
        // Local playback resumes only when the video that was cast is still the detected one.
        if (!videoData.isNullOrEmpty() && castVideoUrl == videoData) {
            // The cast position is in seconds and the player uses milliseconds. For example, 95 s
            // becomes 95000 ms.
            val position = currentCastPositionSeconds * 1000L
            playPosition = position
            getVideoPlayer().playVideo(videoData, refererOfUrl)

            // The player needs time after playVideo before a seek works. A player still idle after
            // 1 s gets no seek.
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    val state = getVideoPlayer().getExoPlayer().playbackState
                    if (state != Player.STATE_IDLE) {
                        throttledSeek(position)
                    } else {
                        Log.d("ExitCast", "播放器未准备好，等待...")
                    }
                } catch (e: Exception) {
                    Log.e("ExitCast", "Seek 失败", e)
                }
            }, 1000) // 延迟1秒再seek
            showControlToast("已退出投屏，继续本地播放")
        } else if (!videoData.isNullOrEmpty()) {
            Log.d("VideoPageRenderer","退出投屏不做处理：没有视频URL")
            showControlToast("已退出投屏")
        } else {
            Log.d("VideoPageRenderer","退出投屏：但本地视频地址已失效")
            showControlToast("本地视频地址失效，请重新选择视频播放")
        }

        // 4. 更新UI
        updateCastingUI(false)
    }

    private fun updateCastingUI(isCasting: Boolean) {
        // 显示/隐藏投屏浮层
        (context as? Activity)?.runOnUiThread {
            // The overlay appears only when the cast URL matches the detected video. Any other
            // case hides it and schedules the controls to hide.
            if (isCasting && lastCastVideoUrl == detectedVideoUrl) {
                // 正在投屏当前视频
                showCastingOverlay()
            } else {
                hideCastingOverlay()
                scheduleHideControls()
            }
        }
    }

    private fun handleEpisodeSwitchByScroll(distanceY: Float) {
        Log.d("VideoPageRenderer", "进入垂直滑动方法")
        // The threshold is in the same units as distanceY. A smaller swipe does nothing.
        val scrollThreshold = 200f

        // 切换剧集
        if (abs(distanceY) > scrollThreshold) {
            Log.d("VideoPageRenderer", "滑动距离足够大，判断是否与剧集可以切换")
            // With no video data, or a source index out of range, the swipe is ignored without a
            // message.
            val currentData = currentVideoData ?: return
            val currentSourceIndex = sourceAdapter.getCurrentPosition()
            val currentSource = currentData.sources.getOrNull(currentSourceIndex) ?: return
            val currentEpisodeIndex = episodeAdapter.currentPosition

            // A negative distance means an upward swipe, which moves to the next episode.
            if (distanceY < 0) {
                // 向上滑动 = 下一集
                if (currentEpisodeIndex < currentSource.episodes.size) {
                    val nextIndex = currentEpisodeIndex + 1
                    val nextEp = currentSource.episodes[currentEpisodeIndex]
                    episodeAdapter.currentPosition = nextIndex
                    handleEpisodePlay(nextEp.url, nextEp.title)
                    showControlToast("正在切换至下一集...")
                } else {
                    showControlToast("已经是最后一集!")
                }
            } else {
                // 向下滑动 = 上一集
                if (currentEpisodeIndex > 0) {
                    val prevIndex = currentEpisodeIndex - 2
                    if (prevIndex >= 0) {
                        episodeAdapter.currentPosition = currentEpisodeIndex - 1
                        val prevEp = currentSource.episodes[prevIndex]
                        handleEpisodePlay(prevEp.url, prevEp.title)
                        showControlToast("正在切换至上一集...")
                    } else {
                        showControlToast("已经是第一集!")
                    }
                } else {
                    showControlToast("已经是第一集!")
                }
            }
        }
    }

    /**
     * Nothing happens after the last episode, and playback simply ends.
     */
    private fun handleAutoPlayNext() {
        val currentData = currentVideoData ?: return
        val currentSourceIndex = sourceAdapter.getCurrentPosition()
        val currentSource = currentData.sources.getOrNull(currentSourceIndex) ?: return
        val currentEpisodeIndex = episodeAdapter.currentPosition

        if (currentEpisodeIndex < currentSource.episodes.size) {
            // The next episode is fetched and the adapter position is set before playback starts,
            // so the list highlight follows the new episode. Adapter position p shows
            // episodes[p - 1], because position 0 is the "默认" entry.
            val nextEpisode = currentSource.episodes[currentEpisodeIndex]
            episodeAdapter.currentPosition = currentEpisodeIndex + 1
            handleEpisodePlay(nextEpisode.url, nextEpisode.title)
        }
    }

    private fun setupCastProgressBar(
        container: FrameLayout,
        progressPlayed: View,
        progressThumb: View,
        currentTimeText: TextView
    ) {
        container.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // 仅在投屏模式下响应
                    if (!isCastingMode) return@setOnTouchListener false
                    // 检查视频时长是否已获取
                    if (castTotalDurationSeconds <= 0) {
                        showControlToast("请等待投屏播放后，再操作")
                        return@setOnTouchListener false
                    }
                    // Dragging only moves the bar and the time text. The device is seeked once, on
                    // release.
                    isDragging = true
                    // 实时更新UI (拖动过程中暂不跳转)
                    updateCastProgressFromTouch(
                        event.x,
                        container,
                        progressPlayed,
                        progressThumb,
                        currentTimeText
                    )
                    // This stops the parent from taking over the gesture as a scroll while the bar
                    // is dragged.
                    view.parent.requestDisallowInterceptTouchEvent(true)
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    if (!isCastingMode) return@setOnTouchListener false

                    if (isDragging) {
                        updateCastProgressFromTouch(
                            event.x,
                            container,
                            progressPlayed,
                            progressThumb,
                            currentTimeText
                        )
                        true
                    } else {
                        // A move without a preceding accepted ACTION_DOWN is not consumed.
                        false
                    }
                }

                // ACTION_CANCEL is handled like ACTION_UP, so a cancelled drag still seeks to the
                // last finger position.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (isDragging && isCastingMode) {
                        isDragging = false

                        // 计算目标秒数
                        val thumbWidth = progressThumb.width
                        val containerWidth = container.width
                        // The thumb centre travels over container width minus thumb width. With a
                        // 600px container and 40px thumb, the track is 560px. A release at x=300
                        // gives clickX 280, progress 0.5, and 1800 s for a 3600 s video.
                        // thumbWidth / 2 is integer division.
                        val totalWidth = containerWidth - thumbWidth
                        val clickX = event.x - (thumbWidth / 2)
                        val progress = (clickX.coerceIn(0f, totalWidth.toFloat()) / totalWidth)
                        val targetSeconds = (castTotalDurationSeconds * progress).toInt()

                        // 保存目标位置
                        currentCastPositionSeconds = targetSeconds

                        // 发送跳转指令
                        currentCastDevice?.let { device ->
                            val isLocalM3U8 = isLocalM3U8File(lastCastVideoUrl ?: "")
                            // Local M3U8 seeks report success only through a log. Online seeks are
                            // fire-and-forget.
                            if (isLocalM3U8) {
                                m3u8DlnaController?.seek(device, targetSeconds) { success ->
                                    if (success) {
                                        Log.d(
                                            "CastSeek",
                                            "✅ 本地 M3U8 seek 成功: ${targetSeconds}秒"
                                        )
                                    } else {
                                        Log.e("CastSeek", "❌ 本地 M3U8 seek 失败")
                                    }
                                }
                            } else {
                                castController?.seek(device, targetSeconds)
                                Log.d("CastSeek", "✅ 在线视频 seek: ${targetSeconds}秒")
                            }
                        }
                    }
                    // Parent interception is always allowed again on release, even when no seek
                    // was made.
                    view.parent.requestDisallowInterceptTouchEvent(false)
                    true
                }

                else -> false
            }
        }
    }

    private fun updateCastProgressFromTouch(
        touchX: Float,
        container: FrameLayout,
        progressPlayed: View,
        progressThumb: View,
        currentTimeText: TextView
    ) {
        val thumbWidth = progressThumb.width
        val containerWidth = container.width
        val totalWidth = containerWidth - thumbWidth

        // 计算点击位置对应的进度
        val clickX = touchX - (thumbWidth / 2)
        // Touches outside the track are clamped to the start or the end.
        val newProgress = (clickX.coerceIn(0f, totalWidth.toFloat()) / totalWidth)

        // 更新进度条UI（仅视觉反馈）
        updateCastProgressUI(newProgress, container, progressPlayed, progressThumb)

        // 更新时间文本
        val targetSeconds = (castTotalDurationSeconds * newProgress).toInt()
        // The time text is left unchanged until the total duration is known.
        if (castTotalDurationSeconds > 0) {
            val durationMs = targetSeconds * 1000L
            currentTimeText.text = formatDuration(durationMs)
        }
    }

    /**
     * 基于父容器宽度更新进度UI
     */
    private fun updateCastProgressUI(
        progress: Float,
        container: FrameLayout,
        progressPlayed: View,
        progressThumb: View
    ) {
        val totalWidth = container.width
        val thumbWidth = progressThumb.width
        // Progress is clamped, so a reported position past the duration pins the thumb at the end.
        val validProgress = progress.coerceIn(0f, 1f)
        // The thumb's left edge moves over width minus thumb width. With 600px, a 40px thumb and
        // 0.25 progress, it moves 140px and the played bar is 160px wide, reaching the thumb
        // centre.
        val thumbTranslationX = (totalWidth - thumbWidth) * validProgress
        // 更新已播放进度条宽度
        progressPlayed.layoutParams = progressPlayed.layoutParams.apply {
            width = (thumbTranslationX + thumbWidth / 2f).toInt()
        }
        // Assigning a changed width needs a new layout pass before it is drawn.
        progressPlayed.requestLayout()
        // 更新圆点位置
        progressThumb.translationX = thumbTranslationX
    }

    /**
     * 更新投屏进度
     */
    private fun updateCastProgress(seconds: Int) {
        // 更新时间文本
        val durationMs = seconds * 1000L
        // The current time text updates even when the duration is unknown. Only the bar waits for
        // a duration.
        castCurrentTime?.text = formatDuration(durationMs)
        Log.d("CastProgress", "更新投屏进度: $seconds 秒 / $castTotalDurationSeconds 秒")

        if (castTotalDurationSeconds > 0) {
            // For example, 900 s of 3600 s gives progress 0.25.
            val progress = seconds.toFloat() / castTotalDurationSeconds

            // 使用最新的容器宽度更新进度
            val container = castProgressContainer
            val progressPlayed = castProgressPlayed
            val progressThumb = castProgressThumb

            // The bar views can be absent before the overlay is built. The bar is then skipped,
            // while the text still updates.
            if (container != null && progressPlayed != null && progressThumb != null) {
                updateCastProgressUI(progress, container, progressPlayed, progressThumb)
            }

            // 更新总时间（如果还没有）
            if (castTotalTime?.text.isNullOrEmpty()) {
                castTotalTime?.text = formatDuration(castTotalDurationSeconds * 1000L)
            }
            Log.d("CastProgress", "进度更新完成: ${(progress * 100).toInt()}%")
        } else {
            Log.w("CastProgress", "没有投屏时长数据")
        }
    }

    private fun updateLoadingSpeed() {
        getVideoPlayer().getExoPlayer()

        val currentTime = System.currentTimeMillis()
        val rxBytes = android.net.TrafficStats.getTotalRxBytes()

        // The first call after a reset only records a baseline and shows nothing; completeLoading
        // zeroes lastUpdateTime so the next loading session starts a fresh baseline.
        if (lastUpdateTime > 0) {
            val timeDiff = currentTime - lastUpdateTime
            // Guards against dividing by zero when two calls fall within the same millisecond.
            if (timeDiff > 0) {
                val bytesDiff = rxBytes - lastRxBytes
                // Speed is bytes received across the whole device per second, not just this
                // player: scaled by 1000 because timeDiff is in ms, e.g. 524288 bytes over 500 ms
                // gives 1048576 B/s, shown as "1.0 MB/s".
                val speedBps = (bytesDiff * 1000 / timeDiff) // byte/s

                val speedText = when {
                    speedBps >= 1024 * 1024 -> String.format(Locale.US, "%.1f MB/s", speedBps / (1024.0 * 1024.0))
                    speedBps >= 1024 -> String.format(Locale.US, "%.1f KB/s", speedBps / 1024.0)
                    else -> String.format(Locale.US, "%d B/s", speedBps)
                }

                // 应用渐变效果
                loadingSpeed?.let { textView ->
                    textView.applyLoadingGradient(speedText)
                }
            }
        }

        lastRxBytes = rxBytes
        lastUpdateTime = currentTime
    }

    /**
     * 应用渐变效果到加载提示文本
     */
    internal fun TextView.applyLoadingGradient(text: String) {
        this.text = text
        val paint = this.paint
        val textWidth = paint.measureText(text)
        val textHeight = this.textSize

        // 创建渐变，从白色到橙色
        val gradient = android.graphics.LinearGradient(
            0f, 0f, textWidth, textHeight,
            intArrayOf(
                Color.WHITE, // 白色
                Color.parseColor("#F39B00") // 橙色
            ),
            floatArrayOf(-0.11f, 1.4813f), // 渐变位置
            Shader.TileMode.CLAMP
        )

        paint.shader = gradient
    }
    private fun setupProgressBarAnimation() {
        val progressBar = loadingView?.findViewById<ProgressBar>(R.id.loadingProgressBar)
        // 设置进度条样式（渐变色）
        progressBar?.progressDrawable = ContextCompat.getDrawable(context, R.drawable.progress_bar_background)

        // 创建横向流动光效（流星），使用适中的尺寸
        if (beamView == null) {
            beamView = View(context).apply {
                val desired = 50.dpToPx(context) // 流星光效宽度
                val hGrow = 6.dpToPx(context)

                // 设置布局参数
                layoutParams = FrameLayout.LayoutParams(desired, hGrow)

                // 设置流星背景（有渐变效果和圆角）
                background = ContextCompat.getDrawable(context, R.drawable.progress_loading_beam)
                // These assignments mutate the params object already set on the view, so gravity
                // and margins take effect without reassigning layoutParams.
                val params = layoutParams as FrameLayout.LayoutParams
                params.gravity = Gravity.CENTER_VERTICAL
                params.topMargin = (-1).dpToPx(context)
                params.bottomMargin = (-1).dpToPx(context)
            }
            // 将光珠添加到进度条的父布局中
            (progressBar?.parent as? ViewGroup)?.addView(beamView)
        }

        // 设置流星动画
        beamAnimator?.cancel()
        beamAnimator = ValueAnimator.ofFloat(-1f, 1f).apply {
            duration = 2000 // 动画时长2秒
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            interpolator = LinearInterpolator()
            addUpdateListener { animator ->
                val fraction = animator.animatedValue as Float
                // The beam view may already have been removed by completeLoading while a frame is
                // pending.
                val bv = beamView ?: return@addUpdateListener
                val trackW = progressBar?.width ?: 0
                val beamW = bv.width
                // 让流星贯穿整个进度条，从左到右移动
                bv.translationX = (trackW + beamW) * fraction - beamW
            }
        }
        beamAnimator?.start()
    }

    private fun startLoadingAnimation() {
        // Only start loading animation when not already playing and no animation active
        if (isAnimationActive || getVideoPlayer().getExoPlayer().isPlaying) {
            return
        }

        isAnimationActive = true
        loadingProgress = 0
        isVideoReady = false

        // A new Handler is made per session; completeLoading clears all its callbacks, which stops
        // both the progress and speed runnables.
        loadingHandler = Handler(Looper.getMainLooper())
        // Captured by the progress runnable, so the 5 s wait is measured per loading session from
        // the first tick that finds progress at 95 or above.
        var timeAt95Percent: Long? = null

        // 设置进度条动画
        setupProgressBarAnimation()

        val progressBar = loadingView?.findViewById<ProgressBar>(R.id.loadingProgressBar)

        // 模拟进度条动画
        val progressRunnable = object : Runnable {
            override fun run() {
                // Simulated progress stops climbing at 95; reaching it from 0 takes about 30*0.1 +
                // 30*0.2 + 20*0.3 + 15*0.5 = 22.5 s of delays.
                if (!isVideoReady && loadingProgress < 95) {
                    val increment: Int
                    val delay: Long

                    if (loadingProgress < 30) {
                        // 初始阶段，较快
                        increment = 1; delay = 100
                    } else if (loadingProgress < 60) {
                        // 中间阶段，减慢
                        increment = 1; delay = 200
                    } else if (loadingProgress < 80) {
                        // 后期阶段，进一步减慢
                        increment = 1; delay = 300
                    } else {
                        // 最终阶段，非常慢
                        increment = 1; delay = 500
                    }

                    loadingProgress += increment

                    // 更新进度条，添加安全检查
                    try {
                        progressBar?.progress = loadingProgress

                        // Update loading text with progress percentage
                        loadingText?.let { textView ->
                            // 提示文字：可下载到本地或切换线路
                            val videoUrl = detectedVideoUrl
                            if (videoUrl != null) {
                                // 非本地视频时提示可下载到本地观看
                                if (!isLocalVideo(videoUrl)) {
                                    textView.applyLoadingGradient("视频正在极速加载，请等待片刻或下载到本地观看···${loadingProgress}%")
                                }
                            } else {
                                // Without a detected URL the hint changes with progress: below 80
                                // it is still searching, then it depends on whether the main page
                                // has finished loading.
                                if (loadingProgress < 80) {
                                    textView.applyLoadingGradient("正在查找最佳视频源，请稍等··· ${loadingProgress}%")
                                } else if (!mainWebPageHasFinished) {
                                    textView.applyLoadingGradient("部分网页视频加载较慢，请耐心等待···${loadingProgress}%")
                                } else {
                                    textView.applyLoadingGradient("检测到原网页视频加载较慢，可尝试切换线路观看")
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("VideoPageRenderer", "更新进度条失败", e)
                    }

                    // 继续动画
                    loadingHandler?.postDelayed(this, delay)
                } else if (loadingProgress >= 95 && !isVideoReady && currentVideoData == null) {
                    // 进度达到95%但仍无视频，等待5秒后退出全屏
                    // 记录首次到达 95% 的时间
                    if (timeAt95Percent == null) {
                        timeAt95Percent = System.currentTimeMillis()
                    }
                    val now = System.currentTimeMillis()
                    // After 5 s the runnable is not reposted, so the wait check ends whether or
                    // not fullscreen was exited.
                    if (now - (timeAt95Percent ?: 0) >= 5000 /* 5s */) {
                        try {

                            if (isFullscreen) { exitFullscreen() }

                        } catch (e: Exception) {
                            Log.e("VideoPageRenderer", "显示错误布局失败", e)
                        }
                    } else {
                        loadingHandler?.postDelayed(this, 1000)
                    }
                }
            }
        }

        // 速度更新动画
        val speedRunnable = object : Runnable {
            override fun run() {
                // Stops rescheduling itself once completeLoading clears isAnimationActive.
                if (isAnimationActive) {
                    updateLoadingSpeed()
                    loadingHandler?.postDelayed(this, 1000) // 每秒更新一次
                }
            }
        }

        // 开始进度条和速度动画
        loadingHandler?.post(progressRunnable)
        loadingHandler?.post(speedRunnable)
    }

    private fun completeLoading() {
        // Flags are set before clearing callbacks so any runnable that still runs sees the
        // finished state and does not reschedule.
        isVideoReady = true
        isAnimationActive = false
        // 停止加载动画
        loadingHandler?.removeCallbacksAndMessages(null)
        lastUpdateTime = 0L
        lastRxBytes = 0L

        // 快速完成进度条到100%
        val progressBar = loadingView?.findViewById<ProgressBar>(R.id.loadingProgressBar)

        // 在0.25s内完成进度条动画
        val totalDuration = 250L // 0.25秒
        val steps = 5 // 快速完成，步数较少
        // 250 ms over 5 steps gives 50 ms per step.
        val stepDuration = totalDuration / steps
        val remainingProgress = 100 - loadingProgress
        // Integer division can leave a remainder, e.g. from 47: 53/5 = 10 per step reaches 97, so
        // the final branch sets exactly 100.
        val progressIncrement = remainingProgress / steps

        var stepCount = 0
        val completeRunnable = object : Runnable {
            override fun run() {
                if (stepCount < steps) {
                    loadingProgress += progressIncrement
                    progressBar?.progress = loadingProgress
                    stepCount++

                    // 继续动画直到完成
                    loadingHandler?.postDelayed(this, stepDuration)
                } else {
                    // 确保最终进度为100%
                    loadingProgress = 100
                    progressBar?.progress = 100
                }
            }
        }

        loadingHandler?.post(completeRunnable)

        // 停止流星动画
        beamAnimator?.cancel()
        beamAnimator = null
        // 移除流星视图
        (beamView?.parent as? ViewGroup)?.removeView(beamView)
        beamView = null
    }

    /**
     * 进入全屏模式
     * @param isPortrait 是否为竖屏视频
     */
    private fun enterFullscreen(isPortrait: Boolean, playControl: Boolean = true) {

        // While casting with the overlay shown, fullscreen is refused and no state is changed.
        if (isCastingMode && isCastingOverlayShowing) {
            showControlToast("当前视频正在投屏，竖屏体验更佳")
            return
        }
        isFullscreen = true
        val activity = context as? Activity
        activity?.let { act ->
            // 隐藏所有系统UI元素（状态栏、导航栏等）
            act.window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    )

            // 根据视频方向锁定屏幕方向
            if (isPortrait) {
                act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }

            // 隐藏状态栏/导航栏
            (this.context as? WebViewActivity)?.hideNavigationBars()

            // 让视频容器占满屏
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            videoContainer.layoutParams = params

            // 隐藏控制/推荐布局
            controlToolbar.visibility = View.GONE
            // 隐藏线路与分集列表
            sourceContainer.visibility = View.GONE
            episodeGrid.visibility = View.GONE

            // 根据视频方向动态调整缩放模式
            if (isPortrait) {
                getVideoPlayer().setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL) // 竖屏视频拉伸填满屏幕
            } else {
                getVideoPlayer().setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT) // 横屏视频按比例完整显示
            }

            // 切换按钮图标
            fullscreenButton.setImageResource(R.drawable.ic_fullscreen_exit)
        }
        // The analytics event is sent even when the context is not an Activity and nothing else
        // changed.
        if(playControl) UmengManger.playControlEvent(this.context, "fullscreen")
    }

    /**
     * 动态调整视频缩放模式
     * @param isPortrait 是否为竖屏视频
     */
    private fun adjustVideoSize(isPortrait: Boolean) {
        val videoWidth = getVideoPlayer().player?.videoFormat?.width ?: 0 // 视频宽度
        val videoHeight = getVideoPlayer().player?.videoFormat?.height ?: 0 // 视频高度
        // The format size is unknown before the first frame, and a zero height would make the
        // ratio divide by zero.
        if (videoWidth == 0 || videoHeight == 0) return // 宽高未知时不调整

        val videoAspectRatio = videoWidth.toFloat() / videoHeight.toFloat() // 视频宽高比
        val screenAspectRatio = context.resources.displayMetrics.widthPixels.toFloat() / context.resources.displayMetrics.heightPixels.toFloat() // 屏幕宽高比

        if (isPortrait) {
            // 竖屏视频：全屏时拉伸填满屏幕
            if (videoHeight > videoWidth) { // 判断为竖屏
                getVideoPlayer().setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL) // FILL模式，填满屏幕
            }
        } else {
            // 横屏视频：全屏时智能适配，根据比例差距决定
            if (videoWidth > videoHeight) { // 判断为横屏
                val ratioDiff = kotlin.math.abs(videoAspectRatio - screenAspectRatio) // 计算比例差距
                // Ratios within 0.2, e.g. a 16:9 video (1.78) on a 1.9 screen, are filled with
                // slight cropping; larger gaps are fitted with borders.
                if (ratioDiff < 0.2) { // 比例相近（<0.2），直接FILL填满屏幕
                    getVideoPlayer().setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL)
                } else { // 比例差距大，FIT适配屏幕，上下留边
                    getVideoPlayer().setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT)
                }
            }
        }
    }

    /**
     * 退出全屏模式
     */
    private fun exitFullscreen() {
        isFullscreen = false
        val activity = context as? Activity
        activity?.let { act ->
            // 解除方向锁定
            act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

            // 恢复系统UI
            act.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE

            // 显示状态栏/导航栏
            (this.context as? WebViewActivity)?.showNavigationBars()

            // 恢复播放器大小
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                this.context.resources.getDimensionPixelSize(R.dimen.video_player_height)
            )
            videoContainer.layoutParams = params

            // 根据视频方向恢复缩放模式
            if (getVideoPlayer().isPortraitVideo()) {
                // 竖屏视频恢复适配模式
                getVideoPlayer().setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT)
            }

            // 显示控制/推荐布局
            controlToolbar.visibility = View.VISIBLE
            sourceContainer.visibility = View.VISIBLE
            episodeGrid.visibility = View.VISIBLE

            // 恢复按钮图标
            fullscreenButton.setImageResource(R.drawable.ic_full_screen)

            // 调整Webview大小，以适应有视频播放器的布局
            adjustWebViewLayout(true) // true表示有视频播放器
        }
        // 横屏退出后确保分享板隐藏
        shareBoard.visibility = View.GONE
        UmengManger.playControlEvent(this.context, "window")
    }

    private fun updatePlayPauseButton() {
        val player = getVideoPlayer().getExoPlayer()
        val isPlaying = player.isPlaying

        // 更新底部控制栏的按钮
        playPauseButton.setImageResource(
            if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play
        )

        // 更新中央播放/暂停按钮
        centerPlayPauseButton.setImageResource(
            if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play
        )
    }

    private fun updateDuration() {
        // 从播放器获取视频总时长并更新UI
        val duration = videoPlayer.getExoPlayer().duration
        if (duration > 0) {
            totalTimeText.text = formatDuration(duration)
        }
    }

    // 设置进度条布局和触摸拖动
    private fun setupProgressBar() {
        // 确保进度容器不会裁剪子视图
        progressContainer.apply {
            // Children are not clipped so the thumb, which is centered over the track ends, can
            // draw past the container's bounds.
            clipChildren = false
            clipToPadding = false
        }

        // 设置拖动点
        progressThumb.apply {
            // 明确设置宽度和高度
            val thumbSize = 12.dpToPx(context)
            layoutParams = FrameLayout.LayoutParams(thumbSize, thumbSize).apply {
                gravity = Gravity.CENTER_VERTICAL or Gravity.START
            }

            background = ContextCompat.getDrawable(context, R.drawable.progress_thumb)

            // 设置elevation和Z轴
            elevation = 12f
            // The high z keeps the thumb drawn above the played and background bars, whose
            // elevations are set lower just below.
            z = 1000f  // 确保在所有其他视图之上
            visibility = View.VISIBLE
        }

        // 确保其他重要视图的elevation
        totalTimeText.elevation = 1f
        progressPlayed.elevation = 4f
        progressContainer.findViewById<View>(R.id.progressBackground)?.elevation = 2f

        // 设置触摸监听
        progressContainer.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    val currentPlayer = videoPlayer.getExoPlayer()
                    if (currentPlayer.duration <= 0 || currentPlayer.playbackState == Player.STATE_IDLE) {
                        showControlToast("视频加载中，请稍候...")
                        // Swallowing the touch while duration is unknown or the player is idle
                        // keeps the ratio math below from multiplying a negative or unset
                        // duration, and prevents a drag from starting at all.
                        return@setOnTouchListener true
                    }
                    isDragging = true
                    updateProgressFromTouch(event.x)
                    v.parent.requestDisallowInterceptTouchEvent(true)
                    controlsHideHandler.removeCallbacks(hideControlsRunnable)
                    return@setOnTouchListener true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (isDragging) {
                        updateProgressFromTouch(event.x)
                        scheduleHideControls()
                        return@setOnTouchListener true
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (isDragging) {
                        isDragging = false
                        val thumbWidth = progressThumb.width
                        // Track width excludes the thumb so the thumb's left edge travels from 0
                        // to container minus thumb; touch x is shifted by half a thumb so the
                        // finger sits on the thumb's center. With a 300 px container and 12 px
                        // thumb, x = 156 gives (156 - 6) / 288 ≈ 0.52.
                        val trackWidth = progressContainer.width - thumbWidth // 减去拖动点宽度
                        val position = event.x - (thumbWidth / 2)
                        val progress = position.coerceIn(0f, trackWidth.toFloat()) / trackWidth.toFloat()

                        // The seek target is recomputed from the release position rather than the
                        // last move, so a lift without a final move still lands where the finger
                        // left.
                        throttledSeek((videoPlayer.getExoPlayer().duration * progress).toLong())
                    }
                    // Released on both up and cancel, otherwise a parent scroller would stay
                    // blocked from intercepting after the gesture ends.
                    v.parent.requestDisallowInterceptTouchEvent(false)
                    scheduleHideControls()
                    return@setOnTouchListener true
                }
            }
            false
        }
    }

    // dp转px的扩展函数
    private fun Int.dpToPx(context: Context): Int {
        val density = context.resources.displayMetrics.density
        // Truncates rather than rounds, so 12 dp at density 2.625 gives 31 px, not 32.
        return (this * density).toInt()
    }

    private fun isLocalVideo(url: String?): Boolean {
        return url?.let {
            // Both a file URI and a bare absolute path count as local; null is treated as not
            // local.
            it.startsWith("file://") || it.startsWith("/")
        } ?: false
    }

    private fun updateProgressFromTouch(touchX: Float) {
        val thumbWidth = progressThumb.width
        val trackWidth = progressContainer.width - thumbWidth // 减去拖动点宽度

        // 调整计算以考虑拖动点宽度的一半
        val position = touchX - (thumbWidth / 2)
        val progress = position.coerceIn(0f, trackWidth.toFloat()) / trackWidth.toFloat()

        updateProgress(progress)
        updateCurrentTimeFromProgress(progress)
    }

    private fun updateCurrentTimeFromProgress(progress: Float) {
        val duration = videoPlayer.getExoPlayer().duration
        if (duration > 0) {
            val currentTime = (duration * progress).toLong()
            val timeText = formatDuration(currentTime)
            currentTimeText.text = timeText
            showTimeProgressPopup(timeText)
        }
    }

    private fun updateProgress(progress: Float) {
        Log.d("ProgressUpdate", "开始更新进度 progress=$progress")
        Log.d("ProgressUpdate", """
        容器和拖动点尺寸:
        - containerWidth: ${progressContainer.width}
        - thumbWidth: ${progressThumb.width}
        - progressPlayed 当前宽度: ${progressPlayed.width}
        - progressThumb 当前位置: ${progressThumb.translationX}
    """.trimIndent())

        val availableWidth = progressContainer.width - progressThumb.width
        val adjustedProgress = progress.coerceIn(0f, 1f)
        val progressPosition = (availableWidth * adjustedProgress).coerceIn(0f, availableWidth.toFloat())

        Log.d("ProgressUpdate", """
        进度计算:
        - 可用宽度(availableWidth): $availableWidth
        - 调整后进度(adjustedProgress): $adjustedProgress
        - 计算位置(progressPosition): $progressPosition
    """.trimIndent())

        // 更新已播放进度条宽度
        val layoutParams = progressPlayed.layoutParams.apply {
            // Played bar extends to the thumb's center (position plus half the thumb) so the bar
            // ends under the thumb rather than at its left edge.
            width = (progressPosition + progressThumb.width / 2f).toInt()
        }
        progressPlayed.layoutParams = layoutParams

        // 更新拖动点位置
        progressThumb.translationX = progressPosition

        Log.d("ProgressUpdate", """
        最终更新值:
        - 新设置的进度条宽度: ${layoutParams.width}
        - 拖动点新位置: $progressPosition
        - progressPlayed新宽度: ${progressPlayed.width}
        - progressThumb新位置: ${progressThumb.translationX}
    """.trimIndent())

        // 添加播放器状态日志
        videoPlayer.getExoPlayer().let { player ->
            Log.d("ProgressUpdate", """
            播放器状态:
            - 总时长: ${player.duration}
            - 当前位置: ${player.currentPosition}
            - 实际进度: ${if (player.duration > 0) player.currentPosition.toFloat() / player.duration else 0f}
            - 是否在播放: ${player.isPlaying}
        """.trimIndent())
        }
    }

    private fun updateBufferedProgress() {
        try {
            // 获取播放器实例
            val currentPlayer = videoPlayer.getExoPlayer()

            val duration = currentPlayer.duration.takeIf { it > 0 } ?: return
            val playedMs = currentPlayer.currentPosition.coerceAtLeast(0)
            // Buffered position is floored at the played position, and its ratio at the played
            // ratio, so the buffered bar is never drawn shorter than the played part.
            val bufferedMs = currentPlayer.bufferedPosition.coerceAtLeast(playedMs)

            val playedRatio = (playedMs.toFloat() / duration.toFloat()).coerceIn(0f, 1f)
            val bufferedRatio = (bufferedMs.toFloat() / duration.toFloat()).coerceIn(playedRatio, 1f)

            // 更新缓冲进度条
            val containerWidth = progressContainer.width.takeIf { it > 0 } ?: return
            // Thumb width falls back to 1 and available width is floored at 1 so the width math
            // never goes negative before the thumb is measured.
            val thumbWidth = (progressThumb.width.takeIf { it > 0 } ?: 1)
            val availableWidth = (containerWidth - thumbWidth).coerceAtLeast(1)

            val bufferedWidth = bufferedRatio * availableWidth
            progressBuffered.layoutParams = progressBuffered.layoutParams.apply {
                width = (bufferedWidth + thumbWidth / 2f).toInt()
            }
            progressBuffered.requestLayout()

            // 调试日志
            val playedSec = playedMs / 1000
            val bufferedSec = bufferedMs / 1000
            Log.d("BufferBar", "played=${playedSec}s buffered=${bufferedSec}s playedRatio=${"%.3f".format(playedRatio)} bufferedRatio=${"%.3f".format(bufferedRatio)}")
        } catch (e: Exception) {
            Log.e("BufferBar", "更新缓冲条失败", e)
        }
    }

    // 重置缓冲进度条
    fun resetBufferedProgress() {
        progressBuffered.layoutParams = progressBuffered.layoutParams.apply {
            width = 0
        }
        progressBuffered.requestLayout()
    }

    private fun startProgressUpdates() {
        // Clearing first guarantees a single runnable is ever queued, so repeated starts do not
        // stack multiple one-second loops.
        stopProgressUpdates() // 首先停止现有的更新

        // 确保Context是Activity且未销毁
        if (context !is android.app.Activity || context.isFinishing) {
            return
        }

        progressHandler = Handler(Looper.getMainLooper())
        progressRunnable = object : Runnable {
            override fun run() {
                try {
                    // 检查是否已释放或Activity已结束
                    if (isReleased || context !is android.app.Activity || context.isFinishing) {
                        stopProgressUpdates()
                        return
                    }

                    val currentPlayer = videoPlayer.getExoPlayer()
                    if (currentPlayer.isPlaying) {
                        currentTimeText.text = formatDuration(currentPlayer.currentPosition)
                        // Duration is not checked here, so this ratio can be negative or
                        // non-finite; updateProgress clamps it to 0..1 before using it for layout.
                        val progress = currentPlayer.currentPosition.toFloat() / currentPlayer.duration

                        // While dragging, the player position must not overwrite the thumb, or it
                        // would jump back under the finger each tick.
                        if (!isDragging) {
                            updateProgress(progress)
                        }

                        // 检查广告跳过
                        checkAndShowAdSkipPrompt(currentPlayer.currentPosition)
                    }

                    // 更新缓冲进度
                    updateBufferedProgress()

                    // 安全地重新调度
                    progressHandler?.postDelayed(this, 1000L)
                } catch (e: Exception) {
                    Log.e("VideoPageRenderer", "Progress update error", e)
                    stopProgressUpdates()
                }
            }
        }

        progressHandler?.post(progressRunnable!!)
    }

    private fun stopProgressUpdates() {
        progressRunnable?.let { runnable ->
            progressHandler?.removeCallbacks(runnable)
        }
        progressRunnable = null
        progressHandler = null
    }

    // 格式化时间
    private fun formatDuration(durationMs: Long): String {
        val minutes = TimeUnit.MILLISECONDS.toMinutes(durationMs)
        // Seconds are the remainder after whole minutes; minutes are not wrapped into hours, so
        // 3,725,000 ms formats as "62:05".
        val seconds = TimeUnit.MILLISECONDS.toSeconds(durationMs) -
                TimeUnit.MINUTES.toSeconds(minutes)
        return String.format("%02d:%02d", minutes, seconds)
    }

    /* 设置自定义控制条的监听 */
    private fun setupControlToolbar() {
        val prevEpisode = videoLayout?.findViewById<LinearLayout>(R.id.prevEpisode)
        prevEpisode?.setOnClickListener {
            val videoData = currentVideoData ?: run {
                showControlToast("网页加载较慢，请等待或返回重试")
                return@setOnClickListener
            }
            val sourcePos = sourceAdapter.getCurrentPosition()
            val episodePos = episodeAdapter.currentPosition

            // The episode position is treated as 1-based here: the target episode is read at
            // episodes[newPosition - 1]. For example, position 3 becomes 2, which plays
            // episodes[1]. A position of 1 or less counts as the first episode.
            val source = videoData.sources.getOrNull(sourcePos)
            if (source != null && episodePos > 1) {
                val newPosition = episodePos - 1
                episodeAdapter.currentPosition = newPosition
                val prevEpisode = source.episodes[newPosition - 1]
                showControlToast("正在切换至上一集...")
                handleEpisodePlay(prevEpisode.url, prevEpisode.title)
            } else {
                showControlToast("已经是第一集!")
            }
            // This event is sent on every tap, including taps that only show the first-episode
            // toast.
            UmengManger.playControlEvent(context, "previous")
        }

        val nextEpisode = videoLayout?.findViewById<LinearLayout>(R.id.nextEpisode)
        nextEpisode?.setOnClickListener {
            val videoData = currentVideoData ?: run {
                showControlToast("网页加载较慢，请等待或返回重试")
                return@setOnClickListener
            }
            val sourcePos = sourceAdapter.getCurrentPosition()
            val episodePos = episodeAdapter.currentPosition

            val source = videoData.sources.getOrNull(sourcePos)
            if (source != null && episodePos < source.episodes.size) {
                val newPosition = episodePos + 1
                episodeAdapter.currentPosition = newPosition
                // Reading episodes[episodePos] with the old 1-based position gives the episode at
                // the new position. For example, position 2 becomes 3, which plays episodes[2].
                val nextEpisode = source.episodes[episodePos]
                showControlToast("正在切换至下一集...")
                handleEpisodePlay(nextEpisode.url, nextEpisode.title)
            } else {
                showControlToast("已经是最后一集!")
            }
            UmengManger.playControlEvent(context, "next")
        }
        // 收藏
        val favoriteBtn = videoLayout?.findViewById<LinearLayout>(R.id.favorite)
        favoriteBtn?.setOnClickListener {
            try {
                // Favorites are keyed by this URL. The played URL wins over the page URL, and if
                // both are null the key is the empty string.
                val currentUrl = currentPlayUrl ?: webView.url ?: ""
                if (checkIsFavorited(currentUrl)) {
                    // 取消收藏
                    removeFavorite(currentUrl)
                    showControlToast("已取消收藏")
                    UmengManger.playControlEvent(context, "unbookmark")
                } else {
                    // The position is read before the thumbnail is written, so the saved
                    // playPosition is the moment of the tap.
                    val currentTime = getVideoPlayer().getExoPlayer().currentPosition

                    if (cachedFrameBitmap == null) {
                        showControlToast("请等待视频开始播放后重试")
                    } else {
                        // The millisecond timestamp is both the item id and the thumbnail file
                        // name.
                        val id = System.currentTimeMillis().toString()
                        // The item gets its own copy, so recycling it below leaves
                        // cachedFrameBitmap usable for later favorites.
                        val thumbnail = cachedFrameBitmap?.copy(Bitmap.Config.ARGB_8888, true)
                        if (thumbnail != null && currentVideoData != null) {
                            // 保存缩略图
                            val file = File(
                                File(context.filesDir, "favorite_thumbnails").apply { mkdirs() },
                                "$id.jpg"
                            )

                            FileOutputStream(file).use { out ->
                                thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, out)
                            }

                            val item = FavoriteItem(
                                id = id,
                                title = titleTextView.text.toString(),
                                thumbnailPath = file.absolutePath,
                                pageUrl = currentUrl,
                                playPosition = currentTime,
                                timestamp = System.currentTimeMillis()
                            )
                            Log.d("playPosition", "添加到收藏的playPosition：${currentTime}" )
                            saveFavorite(item)
                            showControlToast("已添加到收藏")
                            UmengManger.playControlEvent(context, "bookmark")
                            updateFavoriteButtonState()
                            thumbnail.recycle()
                        }
                    }
                }
                // This runs on every path, including the toasts that add nothing, so the icon
                // always reflects storage after a tap.
                updateFavoriteButtonState()
            } catch (e: Exception) {
                Log.e("VideoPageRenderer", "添加收藏失败", e)
                showControlToast("链接不合规不支持收藏或稍后重试")
            }
        }
        // 横竖屏切换
        val fullscreenToggle = videoLayout?.findViewById<LinearLayout>(R.id.toolbarFullscreen)
        fullscreenToggle?.setOnClickListener {
            if (isFullscreen) {
                exitFullscreen()
            } else {
                // 确定屏幕方向
                val isPortrait = getVideoPlayer().isPortraitVideo()

                // 进入全屏，但要专门处理控制条显示
                enterFullscreen(isPortrait, false)
                UmengManger.playControlEvent(context, "fullscreen_toolbar")
            }
        }
    }

    /* 收藏-本地存储 */
    private fun saveFavorite(item: FavoriteItem) {
        val sharedPref = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)
        val gson = Gson()

        // 获取现有数据
        val json = sharedPref.getString("favorite_items", "[]")
        val type = object : TypeToken<MutableList<FavoriteItem>>() {}.type
        // If the stored JSON is not a list, this throws. In the click handler that ends in the
        // catch and the "not supported" toast.
        val items: MutableList<FavoriteItem> = gson.fromJson(json, type)

        // 检查是否已存在
        val existingIndex = items.indexOfFirst { it.pageUrl == item.pageUrl }
        // A favorite with the same pageUrl is replaced in place and keeps its list position. Only
        // new URLs go to the front.
        if (existingIndex != -1) {
            // 更新现有项目（包括播放位置）
            items[existingIndex] = item
        } else {
            // 添加新项目
            items.add(0, item)
        }

        // 限制最大数量
        if (items.size > 100) {
            // Thumbnail files of the trimmed items are deleted first, then the items are cut from
            // the list. Newest items sit at the front, so with 101 items only the item at index
            // 100, the oldest, is dropped.
            items.subList(100, items.size).forEach {
                File(it.thumbnailPath).delete()
            }
            // Clearing the subList view removes those entries from items itself.
            items.subList(100, items.size).clear()
        }

        // 保存数据
        sharedPref.edit().putString("favorite_items", gson.toJson(items)).apply()

    }

    private fun removeFavorite(pageUrl: String) {
        val sharedPref = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)
        val gson = Gson()

        // 获取现有数据
        val json = sharedPref.getString("favorite_items", "[]")
        val type = object : TypeToken<MutableList<FavoriteItem>>() {}.type
        val items: MutableList<FavoriteItem> = gson.fromJson(json, type)

        // 查找要删除的项目
        val itemToRemove = items.find { it.pageUrl == pageUrl }

        // 删除对应的缩略图和项目
        itemToRemove?.let {
            // 删除缩略图文件
            File(it.thumbnailPath).delete()
            // 从列表中移除
            items.remove(it)
            // 保存更新后的数据
            sharedPref.edit().putString("favorite_items", gson.toJson(items)).apply()

            // 在删除收藏时，若来源是收藏，需要更新设置
            if (isFromFavorite) {
                // Once a favorite is removed, the icon no longer stays filled just because
                // playback was opened from the favorites list.
                isFromFavorite = false
            }
        }
        updateFavoriteButtonState()
    }

    /**
     * Each call parses the full stored list again, so updateFavoriteButtonState reads preferences
     * twice.
     */
    private fun checkIsFavorited(pageUrl: String): Boolean {
        Log.d("FavoriteCheck", "Checking URL: $pageUrl")
        val sharedPref = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)
        val gson = Gson()

        val json = sharedPref.getString("favorite_items", "[]")
        val type = object : TypeToken<MutableList<FavoriteItem>>() {}.type
        val items: MutableList<FavoriteItem> = gson.fromJson(json, type)

        return items.any { it.pageUrl == pageUrl }
    }

    private fun updateFavoriteButtonState() {
        val currentUrl = currentPlayUrl ?: webView.url ?: ""
        // The icon is filled when playback came from favorites, even if the URL is not stored.
        val favoriteState = isFromFavorite || checkIsFavorited(currentUrl)
        val isInFavorites = checkIsFavorited(currentUrl)
        Log.d("Favorite状态：", "isFromFavorite: $isFromFavorite, 是否在收藏夹: $isInFavorites")
        (context as? Activity)?.runOnUiThread {
            videoLayout?.findViewById<ImageButton>(R.id.favoriteBtn)?.apply {
                setImageResource(if (favoriteState) R.drawable.ic_favorite_filled else R.drawable.ic_favorite)
            }
        }
    }

    private fun initializePlayer() {
        // Resetting this lets a new watch record be created once a newly initialised player
        // reaches READY.
        hasCreatedWatchRecord = false // 播放器初始化时重置标志记录
        val player = getVideoPlayer()

        player.onAdDetectedCallback = { start, end, durationSec ->
            Log.d("AdSkip", "检测到广告:  ${start/1000}s - ${end/1000}s")
            // Segments are only appended here; clearAdSegments empties them when the episode
            // changes.
            adSegments.add(AdSegment(start, end, durationSec))
        }

        player.getExoPlayer().addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Capture waits 500 ms after READY, presumably so a frame has been rendered. It
                // only starts while no frame is cached, but repeated READY states before capture
                // can post it more than once.
                if (state == Player.STATE_READY && cachedFrameBitmap == null) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        Log.d("VideoCapture", "准备获取第一帧")
                        cacheVideoFrame()
                    }, 500)
                }

                // The duration check is started on every READY until hasCreatedWatchRecord is set
                // to true.
                if (state == Player.STATE_READY && !hasCreatedWatchRecord) {
                    Log.d("VideoCapture", "开始更新及时记录检查")
                    startWatchDurationCheck()
                }
            }
        })
    }

    /* 尝试获取缓存，方便收藏 */
    internal fun cacheVideoFrame(retryCount: Int = 0) {
        try {
            // 获取视频帧
            val textureView = TextureView(context).apply {
                // 确保 TextureView 有正确的尺寸
                layout(0, 0, playerView.width, playerView.height)
                Log.d("VideoCapture", "创建 TextureView, 宽度: ${playerView.width}, 高度: ${playerView.height}")
            }

            // 设置透明度为0，使其不可见
            textureView.alpha = 0f
            videoContainer.addView(textureView)

            // 获取播放器实例并设置视频输出
            val player = getVideoPlayer().getExoPlayer()
            // The listener does the actual capture and receives retryCount, so retries can come
            // back through this method.
            textureView.surfaceTextureListener = CacheVideoFrameListener(
                player, textureView, this, retryCount
            )
        } catch (e: Exception) {
            // Any failure here falls back to the default thumbnail instead of leaving the cache
            // empty.
            Log.e("VideoCapture", "缓存视频帧失败", e)
            createDefaultThumbnail()
        }
    }

    /* 保存缓存 */
    internal fun saveCachedFrame(bitmap: Bitmap) {
        try {
            val density = context.resources.displayMetrics.density
            // The frame is scaled to 90×50 dp. For example, at density 3.0 that is 270×150 px.
            cachedFrameBitmap = Bitmap.createScaledBitmap(
                bitmap,
                (90 * density).toInt(),
                (50* density).toInt(),
                true
            )
            Log.d("VideoCapture", "缓存帧已保存")
            // createScaledBitmap can return the same bitmap when the size already matches.
            // Recycling it in that case would invalidate the cache.
            if (bitmap !== cachedFrameBitmap) {
                bitmap.recycle()
            }
        } catch (e: Exception) {
            Log.e("VideoCapture", "保存缓存帧失败", e)
            createDefaultThumbnail()
        }
    }

// This file holds part of the class VideoPageRenderer: the ad-skip prompts, loading of ad
// segments from local storage, the default thumbnail and black-frame check, and the watch record.
// Members declared in other parts that this code uses:
//   private fun getVideoPlayer(): VideoPlayer
//   private fun throttledSeek(positionMs: Long)
//   fun showCustomPopupNotification(message: String)
//   fun showControlToast(message: String)
//   private fun saveWatchRecord(record: WatchHistoryItem)
//   private fun startPeriodicUpdate()
//   private class AdSegment
    /**
     * 检查并显示广告跳过提示
     */
    private fun checkAndShowAdSkipPrompt(currentPositionMs: Long) {
        // Every call visits segments in list order and stops at the first one that seeks or
        // schedules a seek, so the remaining segments are handled on later ticks.
        for (ad in adSegments) {
            // 情况1：播放位置已经过了这个广告区间，重置提示标记
            if (currentPositionMs > ad.endMs + 2000 && ad.hasShownPrompt) {
                ad.hasShownPrompt = false  // 重置，允许下次再提示
                Log.d("AdSkip", "🔄 重置广告标记:  ${ad.startMs/1000}s-${ad.endMs/1000}s")
                continue
            }

            // 情况2：当前正在广告区间内（最高优先级）
            if (currentPositionMs >= ad.startMs &&
                currentPositionMs < ad.endMs &&
                !ad.hasShownPrompt) {

                // The flag is set before seeking, so a failed seek still counts as handled until
                // the position passes endMs + 2000.
                ad.hasShownPrompt = true

                // 立即跳过，不显示提示
                try {
                    val exoPlayer = getVideoPlayer().getExoPlayer()
                    // No seek happens in the idle state, but the flag stays set, so this segment
                    // is not retried in this pass.
                    if (exoPlayer.playbackState != Player.STATE_IDLE) {
                        throttledSeek(ad.endMs)
                        //  跳过后显示通知
                        showCustomPopupNotification("检测到${ad.durationSec}秒广告，正在跳过···")
                        Log.d("AdSkip", "⚡ 立即跳过广告（用户在广告内）:  ${currentPositionMs/1000}s → ${ad.endMs/1000}s")
                    }
                } catch (e: Exception) {
                    Log.e("AdSkip", "❌ 跳过广告失败", e)
                }
                break
            }

            // 情况3：广告即将开始（2~5秒内）且未提示过
            val timeUntilAd = ad.startMs - currentPositionMs
            // The window is exclusive of 2000 ms, so a segment that first comes into view at 2 s
            // or less gets no early notice. It is caught by the in-segment branch once playback
            // reaches startMs.
            if (timeUntilAd in 2001..5000 && !ad.hasShownPrompt) {

                ad.hasShownPrompt = true

                // 不显示弹窗，只显示通知
                showCustomPopupNotification("检测到${ad.durationSec}秒广告，即将自动跳过···")

                // 延迟到广告开始前1秒自动跳过
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        val exoPlayer = getVideoPlayer().getExoPlayer()
                        // Playback can be seeked or paused during the delay. The currentPosition
                        // check keeps the seek from jumping backwards when playback is already
                        // past endMs.
                        if (exoPlayer.playbackState != Player.STATE_IDLE &&
                            exoPlayer.currentPosition < ad.endMs) {

                            throttledSeek(ad.endMs)
                            showCustomPopupNotification("小夸已自动跳过广告")
                            Log.d("AdSkip", "✅ 延迟跳过广告:  ${exoPlayer.currentPosition/1000}s → ${ad.endMs/1000}s")
                        }
                    } catch (e: Exception) {
                        Log.e("AdSkip", "❌ 延迟跳过失败", e)
                    }
                }, (timeUntilAd - 1000).coerceAtLeast(0L))

                Log.d("AdSkip", """
                    ⏰ 提前${timeUntilAd/1000}秒提示:  
                    - 广告位置: ${ad.startMs/1000}s - ${ad.endMs/1000}s
                    - 当前位置: ${currentPositionMs/1000}s
                """.trimIndent())
                break
            }
        }
    }

    /**
     * 显示广告跳过对话框
     */
    private fun showAdSkipDialog(ad: AdSegment) {
        // Only an Activity context can host the popup. Any other context quietly does nothing.
        val activity = context as? Activity ?: return
        if(activity.isFinishing || activity.isDestroyed){
            Log.w("AdSkip","Activity 已销毁")
            return
        }

        activity.runOnUiThread {
            try {
                // 关闭之前的弹窗
                adSkipPopup?.dismiss()
                // 使用 LayoutInflater 加载自定义布局
                val inflater = LayoutInflater.from(context)
                // Inflating with a null root means the layout's root LayoutParams are not applied.
                // The popup size comes from the WRAP_CONTENT values passed below.
                val contentView = inflater.inflate(R.layout.layout_ad_skip_prompt, null)
                // 找到布局中的控件
                val tvMessage = contentView.findViewById<TextView>(R.id.tvAdMessage)
                val btnContinue = contentView.findViewById<Button>(R.id.btnContinue)
                val btnSkip = contentView.findViewById<Button>(R.id.btnSkip)
                // 设置广告时长
                tvMessage.text = "检测到${ad.durationSec}秒广告"
                // 创建 PopupWindow
                adSkipPopup = PopupWindow(
                    contentView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true
                ).apply {
                    // 设置点击外部可关闭
                    isOutsideTouchable = true
                    // 设置焦点
                    isFocusable = true
                    // 设置透明背景
                    setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    // 关键：提高弹窗层级，确保显示在最顶层
                    elevation = 20000.0f
                }
                // 设置按钮点击事件
                btnContinue.setOnClickListener {
                    Log.d("AdSkip", "用户选择继续播放")
                    adSkipPopup?.dismiss()
                    adSkipPopup = null
                }
                btnSkip.setOnClickListener {
                    Log.d("AdSkip", "用户选择跳过广告")
                    // 执行跳过
                    throttledSeek(ad.endMs)
                    // 显示跳过提示
                    showControlToast("已跳过广告")
                    adSkipPopup?.dismiss()
                    adSkipPopup = null
                }
                // 显示弹窗
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            // 使用 decorView 作为 anchor，确保最高层级
                            val decorView = activity.window.decorView as ViewGroup
                            adSkipPopup?.showAtLocation(
                                decorView,
                                Gravity.CENTER,
                                0,
                                0
                            )
                            Log.d("AdSkip", "✅ 弹窗已显示")

                            // 5秒后自动关闭
                            Handler(Looper.getMainLooper()).postDelayed({
                                // The auto-close check tests only adSkipPopup, which may be a
                                // newer popup by then. That newer popup is then closed earlier
                                // than 5 s after it appears.
                                if (adSkipPopup?.isShowing == true) {
                                    Log.d("AdSkip", "自动关闭弹窗")
                                    adSkipPopup?.dismiss()
                                    adSkipPopup = null
                                }
                            }, 5000)
                        }
                    } catch (e: Exception) {
                        Log.e("AdSkip", "显示弹窗失败", e)
                    }
                }, 100)
            } catch (e: Exception) {
                Log.e("AdSkip", "创建弹窗失败", e)
            }
        }
    }

    /**
     * 从本地文件加载广告标记
     */
    private fun loadAdSegmentsFromLocal(localPath: String) {
        try {
            val videoFile = File(localPath)
            val parentDir = videoFile.parentFile ?: run {
                Log.d("AdSegments", "父目录为空，跳过广告标记加载")
                return
            }

            // 提取 downloadId
            val videoNameWithoutExt = videoFile.nameWithoutExtension
            // The id is the digits after the last underscore in the file name. For
            // "movie_1234.mp4" it is "1234", and the markers are read from
            // segments_1234/go_segments.json next to the file.
            val downloadId = videoNameWithoutExt.substringAfterLast("_")

            // A name with no underscore yields the whole name, which passes here only if it is all
            // digits.
            if (downloadId.isEmpty() || !downloadId.all { it.isDigit() }) {
                Log.d("AdSegments", "无法提取 downloadId: $videoNameWithoutExt")
                return
            }

            // 查找 segments 文件夹
            val segmentsDir = File(parentDir, "segments_$downloadId")
            if (!segmentsDir.exists() || !segmentsDir.isDirectory) {
                Log.d("AdSegments", "segments 目录不存在: ${segmentsDir.absolutePath}")
                return
            }

            // 查找广告标记文件
            val adSegmentsFile = File(segmentsDir, "go_segments.json")
            if (!adSegmentsFile.exists()) {
                Log.d("AdSegments", "广告标记文件不存在: ${adSegmentsFile.absolutePath}")
                return
            }

            // 读取 JSON 内容
            val jsonContent = adSegmentsFile.readText()

            // 解析 JSON
            val gson = Gson()
            val type = object : TypeToken<List<Map<String, Long>>>() {}.type
            // Each JSON entry is a map of field name to Long. Missing fields default to 0 below,
            // so an entry with no endMs has endMs 0 and can never match the in-segment check.
            val adList: List<Map<String, Long>> = gson.fromJson(jsonContent, type)

            // 转换为 AdSegment 列表
            for (ad in adList) {
                val startMs = ad["startMs"] ?: 0L
                val endMs = ad["endMs"] ?: 0L
                val durationSec = (ad["durationSec"] ?: 0L).toInt()

                // Segments are appended, not replaced. Loading twice without clearAdSegments
                // duplicates every entry.
                adSegments.add(AdSegment(
                    startMs = startMs,
                    endMs = endMs,
                    durationSec = durationSec,
                    hasShownPrompt = false
                ))
            }

            Log.d("AdSegments", "✅ 已加载本地广告标记: ${adSegments.size} 个")

            // 显示通知
            if (adSegments.isNotEmpty()) {
                showCustomPopupNotification("检测到 ${adSegments.size} 处广告，将为您自动跳过")
            }

        } catch (e: Exception) {
            // Any read or parse failure leaves whatever segments were added before the exception
            // in place.
            Log.e("AdSegments", "❌ 加载本地广告标记失败", e)
        }
    }

    /**
     * 清理广告标记
     */
    private fun clearAdSegments() {
        adSegments.clear()
        adSkipPopup?.dismiss()
        adSkipPopup = null
    }

    /**
     * 创建默认缩略图
     */
    internal fun createDefaultThumbnail() {
        try {
            // The size is 90x50 dp converted to pixels. At density 2.0 this gives 180x100.
            val width = (90 * context.resources.displayMetrics.density).toInt()
            val height = (50 * context.resources.displayMetrics.density).toInt()

            // 创建深灰色背景
            cachedFrameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                eraseColor(Color.parseColor("#1A1A1A")) // 深灰色背景
            }

            Log.d("VideoCapture", "已创建默认缩略图")

        } catch (e: Exception) {
            Log.e("VideoCapture", "创建默认缩略图失败", e)
        }
    }

    /**
     * 黑帧检测
     */
    internal fun isBlackFrame(bitmap: Bitmap): Boolean {
        // 采样多个点检查 RGB 值
        val samplePoints = 9  // 3x3 网格
        // Samples are stored at index x*3 + y. Only the all() check reads them, so the order does
        // not matter.
        val pixels = IntArray(samplePoints)

        val width = bitmap.width
        val height = bitmap.height

        // 采样点位置（避免边缘）
        for (x in 0..2) {
            for (y in 0..2) {
                // Points at 1/4, 2/4 and 3/4 of each dimension stay inside the bitmap for any size
                // of at least 1 pixel. For width 100 they are x = 25, 50 and 75.
                val posX = (x + 1) * width / 4
                val posY = (y + 1) * height / 4
                pixels[x * 3 + y] = bitmap.getPixel(posX, posY)
            }
        }

        // 检查是否所有采样点都是黑色
        return pixels.all { pixel ->
            val red = Color.red(pixel)
            val green = Color.green(pixel)
            val blue = Color.blue(pixel)
            // The frame counts as black only if every sample has all channels below 30. Alpha is
            // ignored, so a fully transparent frame also counts.
            red < 30 && green < 30 && blue < 30
        }
    }

    /**
     * 开始观看时长检测
     */
    private fun startWatchDurationCheck() {
        // In incognito mode polling never starts, and createOrUpdateWatchRecord checks again
        // independently.
        if (isIncognito) return
        // Each retry replaces the handler field with a new Handler, so the field only tracks the
        // most recent one.
        watchDurationCheckHandler = Handler(Looper.getMainLooper())

        // The check re-posts itself every 1 s until playback is running past 3 s. It keeps polling
        // for as long as that condition does not hold.
        watchDurationCheckHandler?.postDelayed({
            // 检查视频播放状态
            val exoPlayer = getVideoPlayer().getExoPlayer()
            if (exoPlayer.isPlaying && exoPlayer.currentPosition > 3000) { // 至少播放3秒
                // 提前创建记录，避免后续元素丢失
                createOrUpdateWatchRecord()
                hasCreatedWatchRecord = true
                // 开始定期更新
                startPeriodicUpdate()
            } else {
                // 继续等待播放
                startWatchDurationCheck()
            }
        }, 1000) // 初始延迟1秒检查
    }

    /**
     * 创建或更新观看记录
     */
    private fun createOrUpdateWatchRecord() {
        try {
            // 【隐私保护】：无痕模式下绝对不创建观看记录
            if (isIncognito) {
                Log.d("VideoPageRenderer", "无痕模式下不创建观看记录")
                // 🔥 不显示提示，避免打扰用户
                return
            }

            if (currentVideoData == null) {
                return
            }

            val currentBitmap = cachedFrameBitmap
            if (currentBitmap == null) {
                Log.d("VideoPageRenderer", "没有可用的视频缩略图，跳过创建观看记录")
                return
            }

            // 生成唯一ID
            val historyId = System.currentTimeMillis().toString()

            // 保存缩略图到文件
            val thumbnailDir = File(context.filesDir, "history_thumbnails")
            thumbnailDir.mkdirs()
            val thumbnailFile = File(thumbnailDir, "$historyId.jpg")

            // 复制 Bitmap 数据，避免被回收后无法使用
            val copiedBitmap = currentBitmap.copy(Bitmap.Config.ARGB_8888, true)
            // Bitmap.copy returns null on failure, for example for a recycled source or out of
            // memory.
            if (copiedBitmap == null) {
                Log.d("VideoPageRenderer", "复制缩略图失败")
                return
            }

            try {
                // 保存缩略图
                FileOutputStream(thumbnailFile).use { out ->
                    copiedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
                }
                val thumbnailPath = thumbnailFile.absolutePath

                // 创建观看记录
                val playUrl = currentPlayUrl ?: webView.url ?: ""
                val watchRecord = WatchHistoryItem(
                    id = historyId,
                    title = newTitleInfo,
                    thumbnailPath = thumbnailPath,
                    pageUrl = playUrl,
                    playPosition = getVideoPlayer().getExoPlayer().currentPosition,
                    timestamp = System.currentTimeMillis()
                )

                // 保存记录
                saveWatchRecord(watchRecord)
                Log.d("VideoPageRenderer", "已创建/更新观看记录: ${watchRecord.title}")

            } catch (e: Exception) {
                Log.e("VideoPageRenderer", "保存观看记录失败", e)
                // The thumbnail is deleted only on failure, so a saved record always points to an
                // existing file.
                thumbnailFile.delete()
            } finally {
                // 关键：一定要回收复制的 Bitmap
                copiedBitmap.recycle()
            }

        } catch (e: Exception) {
            Log.e("VideoPageRenderer", "创建观看记录失败", e)
        }
    }

    private fun saveWatchRecord(record: WatchHistoryItem) {
        val sharedPrefs = context.getSharedPreferences("watch_history", Context.MODE_PRIVATE)

        val gson = com.google.gson.Gson()
        val type = object : TypeToken<MutableList<WatchHistoryItem>>() {}.type
        // This is a read-modify-write of the whole JSON list. A concurrent writer to
        // "history_items" between this read and the apply below would have its change overwritten.
        val records = gson.fromJson<MutableList<WatchHistoryItem>>(
            sharedPrefs.getString("history_items", "[]"),
            type
        )

        val existingIndex = records.indexOfFirst { it.pageUrl == record.pageUrl }
        if (existingIndex != -1) {
            // A replaced record's old thumbnail file is deleted so it is not left on disk once the
            // new record takes the slot.
            records[existingIndex].thumbnailPath.let { File(it).delete() }
            records[existingIndex] = record
        } else {
            // New pages go to the front so the list stays newest-first, which the 100-entry trim
            // relies on.
            records.add(0, record)
        }
        // History is capped at 100 entries; the newest entry sits at index 0, so everything from
        // index 100 onward is the oldest, and its thumbnail files are deleted before the entries
        // are dropped.
        if (records.size > 100) {

            records.subList(100, records.size).forEach { item ->
                File(item.thumbnailPath).delete()
            }
            // Clearing the subList view removes those entries from records itself. The thumbnails
            // must be deleted first, because the entries are gone after this call.
            records.subList(100, records.size).clear()
        }

        sharedPrefs.edit().putString("history_items", gson.toJson(records)).apply()
    }

    // 开始定期更新
    private fun startPeriodicUpdate() {
        Log.d("VideoCapture","开始定期更新")
        // Calling this twice without stopping first would leave two runnables posting to the main
        // looper. Stopping first keeps a single 30-second loop.
        stopPeriodicUpdate() // 确保没有多余的更新任务在运行

        updateHandler = Handler(Looper.getMainLooper())
        updateRunnable = object : Runnable {
            override fun run() {
                try {

                    val player = getVideoPlayer().getExoPlayer()

                    // Progress is only written while playing, so a paused player keeps the last
                    // saved position. The loop still reschedules itself.
                    if (player.isPlaying) {
                        val currentPosition = player.currentPosition
                        // 更新观看进度，而不是创建一个新的记录
                        updateWatchRecordPosition(currentPosition)
                    }

                    // 每30秒更新一次
                    updateHandler?.postDelayed(this, 30000)
                } catch (e: Exception) {
                    Log.e("VideoPageRenderer", "更新观看记录失败", e)
                }
            }
        }

        // 启动定期更新
        updateRunnable?.let { updateHandler?.post(it) }
    }

    // 停止定期更新
    private fun stopPeriodicUpdate() {
        // The handler and runnable are nulled after removal. A runnable already executing then
        // finds updateHandler null and does not repost.
        updateRunnable?.let { updateHandler?.removeCallbacks(it) }
        updateHandler = null
        updateRunnable = null
    }

    // 更新观看记录位置
    private fun updateWatchRecordPosition(position: Long) {

        Log.d("VideoCapture","准备更新播放记录")
        val sharedPrefs = context.getSharedPreferences("watch_history", Context.MODE_PRIVATE)
        val gson = com.google.gson.Gson()

        // The key falls back from the played URL to the WebView URL, then to the empty string, and
        // must equal pageUrl in a saved record. Otherwise nothing is updated, since this method
        // never creates records.
        val currentUrl = currentPlayUrl ?: webView.url ?: ""

        try {
            val type = object : TypeToken<MutableList<WatchHistoryItem>>() {}.type
            val records = gson.fromJson<MutableList<WatchHistoryItem>>(
                sharedPrefs.getString("history_items", "[]"),
                type
            )

            // 查找相同URL的记录并更新
            val existingIndex = records.indexOfFirst { it.pageUrl == currentUrl }
            if (existingIndex != -1) {
                Log.d("VideoCapture","开始更新最新播放进度")
                // 获取现有记录
                val existingRecord = records[existingIndex]

                // 更新记录的观看进度
                val updatedRecord = existingRecord.copy(
                    playPosition = position
                )

                records[existingIndex] = updatedRecord
                sharedPrefs.edit().putString("history_items", gson.toJson(records)).apply()
                Log.d("VideoCapture", "已更新观看进度: $position")

                // 保存当前视频的记录ID和URL
                val videoStateSharedPrefs = context.getSharedPreferences("video_state", Context.MODE_PRIVATE)
                // This is only written when a matching history record exists, so the last-playing
                // state always points at a stored record.
                videoStateSharedPrefs.edit().apply {
                    putString("last_playing_record_id", records[existingIndex].id)
                    putString("last_playing_url", currentUrl)
                    apply()
                }
                Log.d("VideoPageRenderer", "已保存视频状态ID: ${records[existingIndex].id}")
            }
        } catch (e: Exception) {
            Log.e("VideoPageRenderer", "更新观看进度失败", e)
        }
    }

    /**
     * 处理普通网页的视频检测
     */
    fun processVideoPage(url: String) {

        Log.d("VideoPageRenderer", "非搜索结果页，进行视频检测")

        // The referer is computed for every page, not only media URLs, and is passed to the player
        // with the URL.
        refererOfUrl = updateRefererFromUrl(url)

        // This is a plain substring test, so a query string containing ".mp4" also triggers
        // playback.
        if (url.contains(".m3u8") || url.contains(".mp4")) {
            currentPlayUrl = url
            detectedVideoUrl = url

            // 获取WebViewActivity并更新状态
            (context as? WebViewActivity)?.apply {
                hideOnlyNavigation()
                // 设置视频内容状态为true
                hasVideoContent = true
                // 设置进入视频模式状态为true
                isInVideoMode = true
                // 更新按钮状态
                updateAnalyzeButtonState()
            }

            showBasicVideoLayout()

            getVideoPlayer().playVideo(url, refererOfUrl)

            // 创建基本的视频数据（因为直接获得视频链接，没有集数和来源信息）
            val basicVideoData = VideoData(
                title = "极速解析播放",
                sources = listOf(
                    VideoSource(
                        name = "默认线路",
                        episodes = emptyList()
                    )
                )
            )

            // 显示视频内容
            showVideoContent(basicVideoData)
        }
    }

    /**
     * 处理本地视频
     * @param localPath 本地视频路径
     * @param title 视频标题
     */
    fun processLocalVideo(localPath: String, title: String) {
        Log.d("VideoPageRenderer", "开始播放本地视频:  ${localPath}")

        newTitleInfo = title
        currentPlayUrl = localPath
        detectedVideoUrl = localPath
        refererOfUrl = null

        // Segments from the previous video are cleared before loading those stored for this local
        // path.
        clearAdSegments()

        loadAdSegmentsFromLocal(localPath)

        (context as? WebViewActivity)?.apply {
            hideOnlyNavigation()
            hasVideoContent = true
            isInVideoMode = true
            updateAnalyzeButtonState()
        }

        showBasicVideoLayout()
        //这里从收藏夹中和播放历史中分别找出 本地视频中保存的播放时间

        // 获取收藏夹中的项
        val favoriteItems = run {
            val sharedPrefs = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)
            val gson = com.google.gson.Gson()
            val type = object : com.google.gson.reflect.TypeToken<List<FavoriteItem>>() {}.type
            gson.fromJson<List<FavoriteItem>>(
                sharedPrefs.getString("favorite_items", "[]"),
                type
            )
        }.find { it.pageUrl == currentPlayUrl }

        // 获取历史记录中的项
        val historyItems = run {
            val sharedPrefs = context.getSharedPreferences("watch_history", Context.MODE_PRIVATE)
            val gson = com.google.gson.Gson()
            val type = object : TypeToken<List<WatchHistoryItem>>() {}.type
            gson.fromJson<List<WatchHistoryItem>>(
                sharedPrefs.getString("history_items", "[]"),
                type
            )
        }.find { it.pageUrl == currentPlayUrl }

        // 优先使用收藏中的播放时间，其次使用历史记录中的播放时间
        playPosition = when {
            favoriteItems != null -> {
                Log.d("playPosition", "使用收藏夹中的播放时间：${favoriteItems.playPosition}")
                favoriteItems.playPosition
            }
            historyItems != null -> {
                Log.d("playPosition", "使用历史记录中的播放时间：${historyItems.playPosition}")
                historyItems.playPosition
            }
            else -> {
                Log.d("playPosition", "没有找到播放时间记录，使用默认值 0")
                0L
            }
        }

        getVideoPlayer().playLocalVideo(localPath)
        // The seek is issued right after playback starts, using the position chosen above.
        throttledSeek(playPosition)
        // 优先使用历史记录中的标题，否则使用传入的标题
        val historyTitle = historyItems?.title ?: title

        // 创建基本的视频数据（本地视频通常是单个视频，不需要多条线路）
        val basicVideoData = VideoData(
            title = historyTitle,
            sources = listOf(
                VideoSource(
                    name = "本地视频",
                    episodes = emptyList()
                )
            )
        )

        // 显示视频内容
        showVideoContent(basicVideoData)

        // 设置标题并隐藏下载按钮
        (context as? android.app.Activity)?.apply {
            runOnUiThread {
                titleTextView.text = title
                downloadButton.visibility = View.GONE
            }
        }
    }

    /**
     * 从URL中提取baseUrl作为Referer，提取失败时返回原URL
     */
    private fun updateRefererFromUrl(url: String): String {
        return try {
            // 使用正则表达式提取baseUrl
            val regex = "(https?://[^/]+)".toRegex()
            regex.find(url)?.value ?: url
        } catch (e: Exception) {
            Log.e("VideoSourceParser", "提取baseUrl失败", e)
            url
        }
    }

    /**
     * 根据需要显示纯净模式对话框，否则直接执行 onContinue
     */
    private fun showCleanModeDialogIfNeeded(onContinue: () -> Unit) {
        val sharedPrefs = context.getSharedPreferences("clean_mode_prefs", Context.MODE_PRIVATE)
        val isDefaultEnabled = sharedPrefs.getBoolean("clean_mode_default_enabled", false)

        // Once the user has chosen to always enable, no dialog is shown and playback continues
        // immediately.
        if (isDefaultEnabled) {
            onContinue()
            return
        }

        // Any tips dialog already showing is dismissed first, so two dialogs never stack.
        if (isCleanModeTipsShowing) {
            dismissCleanModeTipsDialog()
        }

        // 填充自定义布局
        val dialogView = LayoutInflater.from(context).inflate(R.layout.layout_clean_mode_dialog, null)
        val cleanModeTipsDialog = Dialog(context).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(dialogView)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The dialog is not cancelable. If the checkbox view is missing, no buttons get
            // listeners and the dialog cannot be closed from inside it.
            setCancelable(false)
        }

        // 默认开启选择框，存在时才设置按钮逻辑
        val cbDefaultEnable = dialogView.findViewById<CheckBox>(R.id.cbDefaultEnable)
        cbDefaultEnable?.let { checkbox ->
            // 继续播放按钮逻辑
            dialogView.findViewById<TextView>(R.id.btnContinue)?.setOnClickListener {
                // Both buttons store the checkbox state. Only "continue" runs onContinue, while
                // "visit original" leaves video mode instead.
                sharedPrefs.edit().putBoolean("clean_mode_default_enabled", checkbox.isChecked).apply()
                cleanModeTipsDialog.dismiss()
                onContinue()
            }

            // 访问原页逻辑：仅设置后不继续执行 onContinue()
            dialogView.findViewById<TextView>(R.id.tvVisitOriginal)?.setOnClickListener {
                sharedPrefs.edit().putBoolean("clean_mode_default_enabled", checkbox.isChecked).apply()
                cleanModeTipsDialog.dismiss()
                // 这里不调用 onContinue()
                (context as? WebViewActivity)?.exitVideoMode()
            }
        }

        cleanModeTipsDialog.show()

        UmengManger.onParamsShowEvent(
            context, "pop_show", mutableMapOf(
                "popid" to "clearmode_open"
            )
        )
    }

    private fun showBasicVideoLayout() {

        // 禁用 WebView 的下拉刷新功能
        val parent = rootView.parent
        // Pull-to-refresh is turned off so swipes on the player do not reload the page underneath.
        if (parent is SwipeRefreshLayout) {
            parent.isEnabled = false
        }

        // 停止所有视频播放
        (context as? WebViewActivity)?.stopAllVideoPlayback()

        // 隐藏重新搜索按钮
        if (retrySearchButton.visibility == View.VISIBLE) {
            retrySearchButton.visibility = View.GONE
        }

        // 显示视频内容，并确保它显示在最上层
        (context as? Activity)?.runOnUiThread {
            // 明确重置WebView的Z轴位置
            webView.apply {
                elevation = 0f
                translationZ = 0f
            }

            // 确保视频布局添加到容器
            if (videoLayout?.parent == null) {
                rootView.addView(videoLayout)
            }

            // 确保控件可见并置顶
            videoLayout?.apply {
                visibility = View.VISIBLE
                // Maximum elevation and translationZ keep these views drawn above the WebView,
                // whose values were reset to 0 just above.
                elevation = Float.MAX_VALUE
                translationZ = Float.MAX_VALUE
                bringToFront()
            }

            // 确保视频容器可见并置顶
            videoContainer.apply {
                visibility = View.VISIBLE
                elevation = Float.MAX_VALUE
                translationZ = Float.MAX_VALUE
                bringToFront()
            }

            // 确保播放器视图可见并置顶
            playerView.apply {
                visibility = View.VISIBLE
                elevation = Float.MAX_VALUE
                translationZ = Float.MAX_VALUE
                bringToFront()
            }

            // 确保加载动画可见并置顶
            loadingView?.apply {
                visibility = View.VISIBLE
                elevation = Float.MAX_VALUE
                translationZ = Float.MAX_VALUE
                bringToFront()
                // 启动加载动画
                startLoadingAnimation()
            }

            // 加载错误视图置顶，但初始状态为隐藏
            loadingErrorView?.apply {
                // The error view is stacked on top in advance but starts hidden, so showing it
                // later needs only a visibility change.
                visibility = View.GONE
                elevation = Float.MAX_VALUE
                translationZ = Float.MAX_VALUE
                bringToFront()
            }

            // 重新显示控制工具栏
            controlToolbar.visibility = View.VISIBLE
            titleTextView.visibility = View.VISIBLE
            titleTextView.text = "正在加载中···"
            updateFavoriteButtonState()
            sourceContainer.visibility = View.GONE
            episodeGrid.visibility = View.GONE

            adjustWebViewLayout(true)

            // 触发层级更新
            rootView.requestLayout()
            rootView.invalidate()

            // Local videos skip the clean mode dialog, and only online playback asks.
            if (isLocalVideo(detectedVideoUrl)){
                return@runOnUiThread
            }

            showCleanModeDialogIfNeeded(onContinue = {
            })
        }
    }

    fun getVideoPlayer(): VideoPlayer = videoPlayer

    /**
     * 当前视频数据的标题；尚未解析到视频时为 null，网页标题优先由调用方决定
     */
    fun getVideoTitle(): String? = currentVideoData?.title?.takeIf { it.isNotEmpty() }

    /**
     * 网页检测到视频内容时提示用户可进入纯净播放
     */
    fun showVideoTips() {
        showCustomPopupNotification("已发现视频内容，点击解析按钮即可观看")
    }

    /**
     * Pauses first, so the position returned is where playback stopped.
     */
    fun getPositionAndPause():Long{
        getVideoPlayer().getExoPlayer().pause()
        return getVideoPlayer().getExoPlayer().currentPosition
    }
    /**
     * Stores the URL that the URL poll in showVideoUI reads on its next check.
     */
    fun setDetectedVideo(url: String, referer:String) {
        detectedVideoUrl = url
        Log.d("设置referer","此时的视频url为："+url)
        if(url.contains("douyinvod")){
            refererOfUrl=url
        }else{
            refererOfUrl=referer
        }
    }

    /**
     * Each call resets the load timer and cancels any pending polls from an earlier call before
     * starting new ones, so only the latest page's checks run.
     */
    fun showVideoUI(isFromEpisodeClick: Boolean = false) {
        startLoadDetailTime=System.currentTimeMillis()
        if (videoLayout?.visibility != View.VISIBLE) {
            showBasicVideoLayout()
        }

        // 获取播放记录
        val gson = com.google.gson.Gson()

        // 从 favorites SharedPreferences 中获取
        val favoritesPrefs = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)
        val favoritesJson = favoritesPrefs.getString("favorite_items", "[]")
        val favoriteItems = gson.fromJson(favoritesJson, object : com.google.gson.reflect.TypeToken<List<FavoriteItem>>() {}.type) as List<FavoriteItem>
        val favoriteItem = favoriteItems.find { it.pageUrl == currentPlayUrl }

        // 从 watch_history SharedPreferences 中获取
        val historyPrefs = context.getSharedPreferences("watch_history", Context.MODE_PRIVATE)
        val historyJson = historyPrefs.getString("history_items", "[]")
        val historyItems = gson.fromJson(historyJson, object : com.google.gson.reflect.TypeToken<List<WatchHistoryItem>>() {}.type) as List<WatchHistoryItem>
        val historyItem = historyItems.find { it.pageUrl == currentPlayUrl }
        // 添加调试日志
        Log.d("HistoryDebug", "History list size: ${historyItems.size}")
        Log.d("HistoryDebug", "Current play URL: $currentPlayUrl")
        historyItems.forEachIndexed { index, item ->
            Log.d("HistoryDebug", "History item $index - URL: ${item.pageUrl}")
        }
        // A favorite's saved position wins over the history entry for the same pageUrl; if neither
        // has one, playback starts at 0. Both lookups match on currentPlayUrl, so a null
        // currentPlayUrl only matches entries whose pageUrl is null.
        playPosition = when {
            // 优先使用收藏夹里的播放时间
            favoriteItem?.playPosition != null -> {
                Log.d("playPosition", "使用收藏夹中的播放时间：${favoriteItem.playPosition}")
                favoriteItem.playPosition!!
            }
            // 如果没有收藏，使用历史记录里的播放时间
            historyItem?.playPosition != null -> {
                Log.d("playPosition", "使用历史记录中的播放时间：${historyItem.playPosition}")
                historyItem.playPosition!!
            }
            else -> {
                Log.d("playPosition", "没有找到播放时间记录，使用默认值 0")
                0L
            }
        }
        // The time labels and progress are cleared only when there is no history entry and no
        // video URL has been detected yet; otherwise the previous values stay until the player
        // updates them.
        if (historyItem == null) {
            if(detectedVideoUrl.isNullOrEmpty()){
                currentTimeText.text = null
                totalTimeText.text = null
                updateProgress(0f)
            }
        }
        // 开始轮询检查视频地址或者视频数据
        var videoInfoCheckCount = 0
        var videoDataCheckCount = 0
        // With a 500 ms delay between checks, 120 checks give about 60 seconds of waiting. Each
        // poller keeps its own counter against this limit.
        val MAX_CHECK_COUNT = 120 // 最多检查次数 (1分钟)
        // Cancels every pending check on the old handler before it is replaced. Without this, a
        // second call would leave the earlier pollers running alongside the new ones.
        dataObserverHandler?.removeCallbacksAndMessages(null)
        dataObserverHandler = Handler(Looper.getMainLooper())
        val videoUrlChecker = object : Runnable {
            override fun run() {
                // Playback and the seek to the saved position happen once, on the first check that
                // sees a non-empty URL, and that check does not reschedule itself.
                val videoUrl = detectedVideoUrl
                if (!videoUrl.isNullOrEmpty()) {
                    if (isCastingMode) {  // 只有在投屏模式下才显示提示
                        showControlToast("点击 TV 按钮，可一键切换投屏");
                        // 当投屏模式开启时，如果浮层正显示，则隐藏它
                        if (isCastingOverlayShowing) {
                            castingOverlay.visibility = View.GONE
                        }
                    }
                    // The referer passed here was chosen in setDetectedVideo: for "douyinvod" URLs
                    // it is the video URL itself, otherwise the referer supplied by the caller.
                    getVideoPlayer().playVideo(videoUrl, refererOfUrl)
                    throttledSeek(playPosition)
                } else {
                    if (videoInfoCheckCount < MAX_CHECK_COUNT) {
                        Log.d("VideoPageRenderer", "等待视频地址，检查次数: ${++videoInfoCheckCount}")
                        dataObserverHandler?.postDelayed(this, 500)
                    } else {
                        Log.d("VideoPageRenderer", "等待视频地址超时")
                    }
                }
            }
        }
        // The first URL check runs on the next main-loop pass rather than synchronously inside
        // this call.
        dataObserverHandler?.post(videoUrlChecker)
        // 在主线程更新标题
        (context as? Activity)?.runOnUiThread {
            titleTextView.text = newTitleInfo
        }
        // 如果是从剧集点击进入的,不需要updateVideoContent
        if (isFromEpisodeClick) {
            // 如果是从剧集点击进, 不需要更新清爽页面剧集内容
            Log.d("VideoPageRenderer", "剧集点击，不需要再次更新清爽页面剧集内容")
        } else {
            // 非剧集点击,等待视频数据
            val videoDataChecker = object : Runnable {
                override fun run() {
                    val videoData = currentVideoData
                    // Polling waits for data that has episodes. If the limit is reached, whatever
                    // data is present at that point is still shown, even without episodes; if
                    // there is none, nothing is shown.
                    if (videoData?.hasEpisodes == true) {
                        Log.d("VideoPageRenderer", "检测到完整的视频数据，更新UI")
                        showVideoContent(videoData)
                    } else {
                        if (videoDataCheckCount < MAX_CHECK_COUNT) {
                            Log.d("VideoPageRenderer", "等待剧集数据，检查次数: ${++videoDataCheckCount}")
                            dataObserverHandler?.postDelayed(this, 500)
                        } else {
                            val latestVideoData = currentVideoData
                            if (latestVideoData != null) {
                                showVideoContent(latestVideoData)
                            }
                            Log.d("VideoPageRenderer", "等待剧集数据超时")
                        }
                    }
                }
            }
            dataObserverHandler?.post(videoDataChecker)
        }
    }

    /**
     * 显示具体的视频内容，包括标题，剧集列表，视频源等
     */
    private fun showVideoContent(videoData: VideoData) {
        Log.d("VideoPageRenderer", "开始显示具体视频内容: ${videoData.title}")
        try {
            (context as? Activity)?.runOnUiThread {
                // Saved inside the UI-thread block, so currentVideoData only changes on the main
                // thread.
                currentVideoData = videoData // 保存完整的视频数据
                // 标题随视频数据更新（收藏、观看记录、分享都使用它）
                if (videoData.title.isNotEmpty()) newTitleInfo = videoData.title
                titleTextView.text = newTitleInfo

                // 更新剧集总数
                episodeCount.text = "共${videoData.totalEpisodes}集"
                sourceAdapter.updateSources(videoData.sources)
                // 初始化时隐藏容器
                sourceContainer.visibility = View.GONE
                episodeGrid.visibility = View.GONE

                // isEpisodesZero is computed but never read; the empty-state choice uses
                // hasEpisodes and isLocalVideo instead.
                val isEpisodesZero = videoData.sources.all { source -> source.episodes.isEmpty() }

                // 判断是否应该显示空状态
                val shouldShowEmpty = !currentVideoData!!.hasEpisodes &&
                        !isLocalVideo(currentPlayUrl)  // 使用 currentPlayUrl 来判断是否本地视频

                if (shouldShowEmpty) {
                    // 隐藏剧集网格，显示空状态
                    episodeGrid.visibility = View.GONE
                    episodeEmptyView.visibility = View.VISIBLE
                } else {
                    // 显示剧集网格
                    episodeGrid.visibility = View.VISIBLE
                    episodeEmptyView.visibility = View.GONE

                    // 更新剧集列表
                    videoData.sources.firstOrNull()?.let { firstSource ->
                        episodeAdapter.updateEpisodes(firstSource.episodes)
                        // The click count restarts whenever the episode list is replaced from the
                        // first source.
                        episodeClickCount = 0  // 重置点击计数
                    }
                }

                // 确保容器可见性和层级
                sourceContainer.apply {
                    // This block runs after the empty-state branch and sets both lists to VISIBLE,
                    // so the episode grid is shown here even when the empty view was just made
                    // visible.
                    visibility = View.VISIBLE
                    elevation = 2f // 确保源列表在剧集列表上方
                    bringToFront()
                }

                episodeGrid.apply {
                    visibility = View.VISIBLE
                    elevation = 1f
                }

                // 确保容器可见性正确设置
                rootView.post {
                    sourceContainer.requestLayout()
                    episodeGrid.requestLayout()
                    rootView.invalidate()
                }
            }
        } catch (e: Exception) {
            Log.e("VideoPageRenderer", "显示视频内容时出错", e)
            hideVideoLayout()
        }
    }

    fun retryParseVideoSources(url:String) {
        // A re-parse runs only when there are no sources yet; existing sources are never replaced
        // by this call.
        if (currentVideoData?.sources.isNullOrEmpty()) {
            Log.d("VideoPageRenderer", "视频源为空，开始重新解析")
            videoSourceParser.parseVideoSources(webView, url) { videoSourceData ->
                (context as? Activity)?.runOnUiThread {
                    // Replaces the whole VideoData, keeping the URL detected so far as
                    // detectedUrl.
                    currentVideoData = VideoData(
                        title = videoSourceData.title,
                        sources = videoSourceData.sources,
                        detectedUrl = detectedVideoUrl
                    )

                    Log.d("VideoPageRenderer", "重试解析视频源完成")
                    if (currentVideoData?.hasEpisodes == true) {
                        // 从 .html 文件获取 url
                        val episodeUrl = currentVideoData?.sources
                            ?.firstOrNull()
                            ?.episodes
                            ?.find { it.url.endsWith(".html", ignoreCase = true) }
                            ?.url
                        if (episodeUrl.isNullOrEmpty()) {
                            Log.d("VideoPageRenderer", "无法获取视频URL：未找到.html文件")
                        } else {
                            // 检查是否需要加载新URL
                            if (episodeUrl != lastLoadedEpisodeUrl && !hasFindVideo) {  // 如果URL不同于上次加载的，才执行加载
                                webView.loadUrl(episodeUrl)
                                lastLoadedEpisodeUrl = episodeUrl  // 更新上次加载的URL
                                Log.d("VideoPageRenderer", "加载视频URL: $episodeUrl")

                                // 通知 WebViewActivity 进入视频模式
                                (context as? WebViewActivity)?.apply {
                                    enterByEpisodeDetected = true
                                    enterVideoMode()
                                }
                            } else {
                                Log.d("VideoPageRenderer", "URL相同，跳过重复加载: $episodeUrl")
                            }
                        }
                    }
                }
            }
        }
    }

    // 添加内部类来处理JavaScript接口
    private inner class VideoJsInterface {
        @JavascriptInterface
        fun onEpisodeClick(episodeInfo: String) {
            // 确保在UI线程执行
            if (context is Activity) {
                (context as Activity).runOnUiThread {
                    try {
                        val jsonObject = JSONObject(episodeInfo)
                        val url = jsonObject.getString("url")
                        // The episode is played from the "url" field; a missing "url" throws and
                        // is caught and logged below, while a missing title falls back to a
                        // default.
                        val httpsUrl = jsonObject.getString("url")
                        val title = jsonObject.optString("title", "未知剧集")
                        handleEpisodePlay(httpsUrl, title)
                        Log.d("VideoPageRenderer", "剧集被点击监听")
                    } catch (e: Exception) {
                        Log.e("VideoPageRenderer", "处理剧集点击失败", e)
                    }
                }
            }
        }
    }

    // 清理方法
    fun hideVideoLayout() {
        (rootView.parent as? SwipeRefreshLayout)?.isEnabled = true

        // 获取当前播放进度
        val playPosition = getVideoPlayer().getExoPlayer().currentPosition

        // 更新历史记录的播放进度
        if (currentVideoData != null) {
            // The history list is stored as one JSON array under "history_items"; a missing key
            // falls back to "[]", so the find below simply matches nothing.
            val prefs = context.getSharedPreferences("watch_history", Context.MODE_PRIVATE)
            val gson = Gson()
            val type = object : TypeToken<MutableList<WatchHistoryItem>>() {}.type
            val items = gson.fromJson<MutableList<WatchHistoryItem>>(
                prefs.getString("history_items", "[]"), type
            )

            // 找到当前的历史记录项并更新播放进度
            items.find { it.pageUrl == currentPlayUrl }?.let {
                it.playPosition = playPosition

                // 保存更新后的历史记录
                prefs.edit().putString("history_items", gson.toJson(items)).apply()
            }
        }
        // 暂停当前视频
        getVideoPlayer().getExoPlayer().apply {
            // The player is stopped before its media items are cleared, so nothing keeps buffering
            // while the page is hidden.
            stop()
            pause()
            clearMediaItems()
        }
        // 获取 Context 对象
        val activity = context as? Activity
        // 确保在UI线程执行
        activity?.runOnUiThread {
            // 隐藏视频播放的布局容器
            videoLayout?.visibility = View.GONE
            // 隐藏自定义视频容器
            videoContainer.visibility = View.GONE
            // 隐藏Android原生视频播放器
            playerView.visibility = View.GONE
            // 调整WebView布局，移除顶部间距
            adjustWebViewLayout(false)
        }
    }
    // 清理方法
    fun clearVideo() {
        // 暂停当前视频
        getVideoPlayer().getExoPlayer().apply {
            stop()
            pause()
            clearMediaItems()
        }
    }
    // 动态调整WebView布局
    private fun adjustWebViewLayout(hasVideoPlayer: Boolean) {
        // 获取WebView的布局参数
        val params = webView.layoutParams as ViewGroup.MarginLayoutParams

        if (hasVideoPlayer) {
            // 当有视频播放器时，添加顶部边距
            val videoHeight = videoLayout?.height ?: 0
            Log.d("VideoPageRenderer", "调整WebView边距，视频高度: $videoHeight")
            // The top margin equals the player's current height; if the layout has not been
            // measured yet this is 0 and the WebView is not pushed down.
            params.topMargin = videoHeight
        } else {
            // 当没有视频播放器时，移除顶部边距
            params.topMargin = 0
        }

        // 应用新的布局参数
        webView.layoutParams = params
    }

    // 添加方法来重置视频数据
    fun resetVideoData() {
        // Only the parsed video data is cleared; the player and flags are left as they are.
        currentVideoData = null

    }

    // 清理资源的方法
    fun resetVideoPageValue() {
        // 停止定期更新数据
        dataObserverHandler?.removeCallbacksAndMessages(null)
        //清空广告片段
        clearAdSegments()
        // 重置状态标志
        detectedVideoUrl = null
        hasFindVideo = false
        isLoadingContent = false
        isProcessingUrls = false
        isAnimationActive = false
        Log.d("VideoPageRenderer", "已停止视频监听并清理资源")
    }

    fun isCleanModeTipsDialogShowing(): Boolean {
        return isCleanModeTipsShowing
    }

    fun isEpisodeUserClick(): Boolean {
        return episodeUserClick
    }
    // 添加关闭对话框的方法
    private fun dismissCleanModeTipsDialog() {
        cleanModeTipsDialog?.dismiss()
        isCleanModeTipsShowing = false
    }

    fun showCleanModeTipsDialog(activity: Activity,shouldVirtualLoad:Boolean = false) {
        // 防止重复弹出多个弹窗
        if (isCleanModeTipsShowing) return
        isCleanModeTipsShowing = true

        // 1. 使用 Dialog，设置全屏主题
        val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)

        // 2. 加载布局文件
        dialog.setContentView(R.layout.layout_clean_mode_tips)

        // 3. 设置弹窗不可取消
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        // 4. 设置 Dialog 铺满全屏
        val window = dialog.window
        window?.apply {
            // 设置宽高为填充父容器
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            // 先设为不可获取焦点
            setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            )

            // 系统 UI 不再全屏时，恢复窗口获取焦点
            decorView.setOnSystemUiVisibilityChangeListener { visibility ->
                if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                }
            }
        }

        // 5. 绑定按钮点击事件

        // 我知道了
        dialog.findViewById<Button>(R.id.btn_known).setOnClickListener {
            dialog.dismiss()
        }

        // 立即进入
        dialog.findViewById<Button>(R.id.btn_open_now).setOnClickListener {
            dialog.dismiss()
            if(activity is WebViewActivity)
            {
                activity.enterVideoMode()   //告诉wbactivity开启视频模式
            }

            // For a virtual load the page of the second episode of the first source is opened;
            // with fewer than two episodes only an error is logged.
            if(shouldVirtualLoad)
            {
                // 加载第一个播放源的第二集
                currentVideoData?.sources?.firstOrNull()?.episodes
                    ?.getOrNull(1)?.url?.let { videoUrl ->
                        webView.loadUrl(videoUrl)
                    Log.d("VideoPageRenderer", "加载视频URL: $videoUrl")
                } ?: Log.e("VideoPageRenderer", "无法获取视频URL：数据为空")
            }
        }

        // 6. 设置关闭时的标记重置
        dialog.setOnDismissListener {
            // Every way of closing the dialog ends here, so the showing flag and the stored
            // reference are always cleared together.
            isCleanModeTipsShowing = false
            cleanModeTipsDialog = null
        }

        // 7. 显示弹窗
        cleanModeTipsDialog = dialog
        cleanModeTipsDialog?.show()
    }
    // 添加返回按钮处理方法
    fun onBackPressed(): Boolean {

        Log.d("VideoPageRenderer", "返回时是否时全屏"+isFullscreen)
        if (isFullscreen) {
            // 本地视频交给 Activity 处理，其余情况退出全屏
            if(isLocalVideo(detectedVideoUrl ))
            {
                return false
            }
            exitFullscreen()
            return true
        }
        return false
    }

    //退到后台处理
    fun onPause()
    {
        // 通知播放器已进入后台
        getVideoPlayer().onAppBackgrounded()
        Log.d("qiantaihoutai","进入后台,视频停止")
        // 退到后台后，只暂停播放
        getVideoPlayer().getExoPlayer().playWhenReady = false
    }
    //后台返回前台处理
    fun onResume()
    {
        // 通知播放器已返回前台
        getVideoPlayer().onAppForegrounded()
        Log.d("qiantaihoutai","恢复前台")
    }

    // 释放资源
    fun release() {
        try {
            //取消广告
            clearAdSegments()
            try {
                // 移除未执行的跳转任务
                seekRunnable?.let { seekHandler?.removeCallbacks(it) }

                seekRunnable = null
                pendingSeekPosition = null
                lastSeekTime = 0

                // 关闭时间显示 PopupWindow
                currentTimePopupWindow?.dismiss()
                currentTimePopupWindow = null

                // 清理取消显示的任务
                dismissTimeRunnable?.let { dismissTimeHandler?.removeCallbacks(it) }
                dismissTimeRunnable = null
            } catch (e: Exception) {
                Log.e("VideoPageRenderer", "清理 PopupWindow 失败", e)
            }
            // ========== 判断是否保持投屏 ==========
            if (isCastingMode) {
                // 投屏模式：保持连接，只清理本地播放和 UI
                Log.d("VideoPageRenderer", "App 退出，保持投屏连接")
                hideFloatingButton()

                // 不清理：castController, m3u8DlnaController, currentCastDevice
            } else {
                // 本地播放模式：清理所有投屏资源
                dismissCastDialog()
                isCastingOverlayShowing = false
                isCastPlaying = false
                lastTransportState = -1
                castController = null
                currentCastDevice = null
                lastCastVideoUrl = null

                m3u8DlnaController?.release()
                m3u8DlnaController = null

                // 只在非投屏模式关闭 HTTP 服务器
                try {
                    // The HTTP stream server is shut down only when not casting, because a cast
                    // device may still be pulling the stream from it.
                    val server = M3U8StreamServer.getInstance()
                    server.shutdown()
                    Log.i("VideoPageRenderer", "✅ HTTP 服务器已释放")
                } catch (e: Exception) {
                    Log.e("VideoPageRenderer", "❌ 释放服务器失败", e)
                }
            }

            stopDurationRequestTimer()
            // The cached frame is recycled only if still alive; recycling twice would throw.
            cachedFrameBitmap?.let {
                if (!it.isRecycled) it.recycle()
                cachedFrameBitmap = null
            }

            // Set before the early return below, so the renderer counts as released even when the
            // player itself was not released.
            isReleased = true
            // 清理引用
            loadingView = null
            loadingErrorView = null

            // 清空状态
            isProcessingVideo = false
            lastProcessedUrl = null
            // 清理加载页面的资源
            loadingHandler?.removeCallbacksAndMessages(null)
            loadingHandler = null
            loadingProgress = 0
            isVideoReady = false

            // 停止所有正在进行的操作
            seekHandler?.removeCallbacksAndMessages(null)
            dataObserverHandler?.removeCallbacksAndMessages(null)
            dataObserverHandler = null
            urlProcessingHandler?.removeCallbacksAndMessages(null)
            urlProcessingHandler = null
            isProcessingUrls = false

            // 停止数据更新和监听
            resetVideoPageValue()

            stopProgressUpdates()
            // 直接释放资源
            val parent = (context as? Activity)
            // Past this point the player and views are torn down only while the activity is alive
            // and not finishing; the steps above always run.
            if (parent == null || parent.isFinishing) {
                return
            }
            progressHandler?.removeCallbacksAndMessages(null)
            progressHandler = null
            // 清理视频播放器
            try {
                // 清理数据
                currentVideoData = null

                getVideoPlayer().release()
                getVideoPlayer().getExoPlayer().playWhenReady = false
                stopPeriodicUpdate()
            } catch (e: Exception) {
                Log.e("VideoPageRenderer", "Error releasing video player", e)
            }
            try {
                // The layout is detached on the UI thread; videoLayout is set to null right away,
                // but the posted block still holds the captured layout.
                videoLayout?.let { layout ->
                    parent.runOnUiThread {
                        try {
                            (layout.parent as? ViewGroup)?.removeView(layout)
                        } catch (e: Exception) {
                            Log.e("VideoPageRenderer", "Error removing video layout", e)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("VideoPageRenderer", "Error handling video layout", e)
            }
            videoLayout = null
        } catch (e: Exception) {
            Log.e("VideoPageRenderer", "Error in release()", e)
        }
    }

    /**
     * 提交详情成功/失败事件
     */
    private fun loadDetailEvent(result: String = "", time: String = "") {
        val params = mutableMapOf<String, String>()
        // Empty values are left out of the event map instead of being sent as empty strings.
        if (!TextUtils.isEmpty(result)) params["result"] = result
        if (!TextUtils.isEmpty(time)) params["time"] = time
        UmengManger.onParamsShowEvent(context, "load_details", params)
    }

    // 广告片段数据类
    private data class AdSegment(
        val startMs: Long,  // 开始时间(毫秒)
        val endMs: Long,    // 结束时间(毫秒)
        val durationSec: Int,  // 广告时长(秒)
        var hasShownPrompt: Boolean = false  // 是否已显示提示
    )
}
