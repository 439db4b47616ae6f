package com.draveLio.androidApp

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.draveLio.androidApp.umeng.UmengManger
import java.util.Locale

class VideoPageRenderer @JvmOverloads constructor(
    private val context: Context,
    private val onVideoDetected: ((VideoData) -> Unit)? = null,
    private val onFinishActivity: (() -> Unit)? = null,
    private val onNextEpisode: (() -> Unit)? = null,
    private val onPrevEpisode: (() -> Unit)? = null
) {
    // UI components
    lateinit var videoContainer: FrameLayout
        private set
    private var loadingView: View? = null
    private var loadingText: TextView? = null
    private var loadingSpeed: TextView? = null
    private var loadingHandler: Handler? = null
    private var loadingProgress = 0
    private lateinit var controlToolbar: LinearLayout
    private lateinit var fullscreenButton: ImageButton
    private lateinit var playPauseButton: ImageButton
    private lateinit var shareBoard: LinearLayout
    private lateinit var episodeGrid: RecyclerView
    // State
    private var isVideoReady = false
    private var isAnimationActive = false
    // 加载速度相关变量

    private var lastUpdateTime: Long = 0
    private var lastRxBytes: Long = 0

    // 横向滚动进度条相关变量
    private var beamAnimator: ValueAnimator? = null
    private var beamView: View? = null

    private var isFullscreen = false

    // 播放/暂停按钮控制

    private lateinit var centerPlayPauseButton: ImageButton



    // 线路列表

    private lateinit var sourceContainer: RecyclerView

    private val joyVipManager: JoyVipManager = JoyVipManager(context)
    private val initialAds: List<String> = context.resources.getStringArray(R.array.ad_urls).toList()

    // 投屏状态
    private var isCastingOverlayShowing: Boolean = false
    private var isCastingMode: Boolean = false

    private fun updateLoadingSpeed() {
        getVideoPlayer().exoPlayer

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
        if (isAnimationActive || getVideoPlayer().exoPlayer.isPlaying) {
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
                            val videoUrl = getDetectedVideoUrl()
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
                                } else if (!getMainWebPageHasFinished()) {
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
                } else if (loadingProgress >= 95 && !isVideoReady && getCurrentVideoData() == null) {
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
        val player = getVideoPlayer().exoPlayer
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

}
