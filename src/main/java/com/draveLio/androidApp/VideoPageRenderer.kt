package com.draveLio.androidApp

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.haotsang.dlna_lib.control.MultiPointController
import com.draveLio.androidApp.adapter.VideoEpisodeAdapter
import com.draveLio.androidApp.adapter.VideoSourceAdapter
import com.draveLio.androidApp.dlna.DeviceAdapter
import com.draveLio.androidApp.dlna.M3U8DLNAController
import com.draveLio.androidApp.util.BrightnessHelper
import com.draveLio.androidApp.util.VolumeHelper
import org.cybergarage.upnp.Device

class VideoPageRenderer(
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

    private val videoPlayer by lazy { VideoPlayer(context) }
    var newTitleInfo = "正在加载中···"
    var mainWebPageHasFinished = false // 记录主网页加载完成状态

    var currentPlayUrl: String? = null
    private var episodeClickCount = 0

    private var currentSeekPosition: Long = 0 // 保存当前播放位置
    private var needToSeekAfterReady = false // 是否需要在播放器就绪后 seek
    private var lastSeekTime: Long = 0 // 上次 seek 时间戳
    private var seekRunnable: Runnable? = null // Seek 定时器
    /**
     * Bound to the main looper, so deferred seeks run on the thread the player is used from.
     */
    private var seekHandler: Handler = Handler(Looper.getMainLooper())
    private val seekThrottleMs = 800L // seek 节流时间：800ms
    private var pendingSeekPosition: Long? = null // 待执行的 seek 位置

    private var controlsHideHandler: Handler = Handler(Looper.getMainLooper())
    private var hideControlsRunnable: Runnable = Runnable {
        hideControls()
    }
    private var castingOverlay: LinearLayout? = null
    private var isCastingOverlayShowing = false

    private var shareBoard: LinearLayout? = null

    private lateinit var currentTimeText: TextView  // 当前播放时间
    private lateinit var totalTimeText: TextView    // 总时长
    private var titleTextView: TextView? = null              // 视频标题
    private var progressContainer: FrameLayout? = null       // 进度条容器
    private var progressPlayed: View? = null                // 已播放进度
    private var progressBuffered: View? = null              // 缓冲进度
    private var progressThumb: View? = null                 // 进度滑块

    private var controlToolbar: LinearLayout? = null
    private var centerPlayPauseButton: ImageButton? = null
    private var playPauseButton: ImageButton? = null
    private var castToTV: ImageButton? = null
    var backButtonOnPlayer: ImageButton? = null
    private var rewindButton: ImageButton? = null
    private var forwardButton: ImageButton? = null
    private var downloadButton: ImageButton? = null
    private var downloadNewBadge: TextView? = null  // 下载新功能提示标签
    var fullscreenButton: ImageButton? = null
    var shareBtn: ImageButton? = null
    private var retrySearchButton: Button? = null
    private var sourceContainer: RecyclerView? = null
    private var episodeGrid: RecyclerView? = null
    private var isFullscreen = false
    private var playerRootLayout: View? = null
    private var videoLayout: View? = null
    var playerView: PlayerView? = null
    var videoContainer: FrameLayout? = null
    private var speedButton: TextView? = null
    /**
     * An index into speedOptions. Starting at 0 means playback starts at 1.0x.
     */
    private var currentSpeedIndex = 0
    private var controllerView: View? = null
    var loadingView: View? = null
    var loadingText: TextView? = null
    var loadingSpeed: TextView? = null
    var loadingProgress: Int = 0
    private var loadingErrorView: View? = null
    private var castDialog: Dialog? = null
    private var currentCastDevice: Device? = null
    private var castDeviceAdapter: DeviceAdapter? = null
    private var castVideoTitle: TextView? = null
    private var castProgressContainer: FrameLayout? = null
    private var castProgressPlayed: View? = null
    private var castProgressThumb: View? = null
    private var castCurrentTime: TextView? = null
    private var castTotalTime: TextView? = null
    private var castModeHintText: TextView? = null
    private var castPlayPauseButton: ImageButton? = null

    private var castController: MultiPointController? = null
    private var isCastPlaying = false

    private var m3u8DlnaController: M3U8DLNAController? = null
    private var castErrorCount = 0
    private var ignoreCastErrors = false
    private var lastErrorTime = 0L

    var storagePermissionTipWindow: PopupWindow? = null
    var notificationPermissionTipWindow: PopupWindow? = null

    private var episodeCount: TextView? = null
    private var episodeEmptyView: TextView? = null
    var episodeUserClick = false

    private var playPosition = 0L
    private var lastRxBytes = 0L
    private var lastUpdateTime = 0L
    private var loadingHandler: Handler? = null
    private var beamView: View? = null
    private var beamAnimator: ValueAnimator? = null

    private var progressHandler: Handler? = null
    private var progressRunnable: Runnable? = null

    var detectedVideoUrl: String? = null
    private var isProcessingVideo = false
    private var refererOfUrl: String? = null // 记录视频链接的 Referer
    private var originalPlaybackSpeed = 1.0f // 保存原始播放速度
    /**
     * Ordered from slowest to fastest, indexed by currentSpeedIndex.
     */
    private val speedOptions = listOf(1.0f, 1.2f, 1.5f, 2.0f, 2.5f, 3.0f)
    private var updateHandler: Handler? = null
    private var updateRunnable: Runnable? = null

    var startLoadDetailTime: Long = 0
    private var endLoadDetailTime: Long = 0

    private var urlProcessingHandler: Handler? = null
    private var isProcessingUrls = false
    private var lastProcessedUrl: String? = null
    private var cachedFrameBitmap: Bitmap? = null

    private val adSegments = mutableListOf<AdSegment>()
    private var adSkipPopup: PopupWindow? = null

    private var cleanModeTipsDialog: Dialog? = null
    var isCleanModeTipsShowing = false

    private val CastHandlerTimeoutMs: Long = 15000
    private val CastHanlderIntervalMs: Long = 200
    private var castTotalDurationSeconds = 0
    private var currentCastPositionSeconds = 0

    private var isDragging = false

    private var dismissTimeRunnable: Runnable? = null
    private var isCastingMode = false
    private var castFloatingButton: View? = null
    private var isFloatingButtonShowing = false
    private var lastCastVideoUrl: String? = null
    private var dismissTimeHandler: Handler = Handler(Looper.getMainLooper())

    var currentVideoData: VideoData? = null
        private set
    private var dataObserverHandler: Handler? = null
    private val videoSourceParser = VideoSourceParser()
    private val sourceAdapter: VideoSourceAdapter
    private val episodeAdapter: VideoEpisodeAdapter

    private var lastLoadedEpisodeUrl: String? = null
    private var isVideoReady = false

    private var durationRequestHandler: Handler? = null
    private var durationRequestRunnable: Runnable? = null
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
    private var isReleased = false

    private var hasCreatedWatchRecord = false
    private var scrollSwitchedEpisode = false  // 记录当前拖动是否已经切换过剧集

    init {
        // Page scripts reach VideoJsInterface through the global name "android". That name must
        // match what injected JavaScript calls.
        webView.addJavascriptInterface(VideoJsInterface(), "android")
        initializeLayout()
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
            val player = videoPlayer.exoPlayer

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
        val currentSourceIndex = sourceAdapter.currentPosition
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
            videoPlayer.exoPlayer.apply {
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

}
