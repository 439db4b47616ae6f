/*
 * Wraps a Media3 ExoPlayer bound to a PlayerView found in a caller-supplied container, and plays
 * remote or local video through it. initializePlayer must run first: it builds the data source
 * factory, the ad detector and the player, then wires the view and the player listener. playVideo
 * scans new m3u8 URLs for ads, resolves a best source off the main thread, and plays it through a
 * per-call media source that carries the referer, while playLocalVideo prefers a sibling .m3u8
 * file. Failures go to handlePlaybackError, which may rebuild the player through
 * reinitializePlayer, and release tears down the player, listeners, coroutines and the shared
 * VideoCache.
 */
package com.draveLio.androidApp

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.draveLio.androidApp.accelerator.SmartSourceSelector
import com.draveLio.androidApp.cache.VideoCache
import com.draveLio.androidApp.config.PlayerConfig
import com.draveLio.androidApp.config.VideoConfig
import com.draveLio.androidApp.factory.DataSourceFactory
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds one player at a time in player. playVideoInternal runs on Dispatchers.Main, and ExoPlayer
 * must be used from the thread whose looper it was built on, so initializePlayer should be called
 * on the main thread.
 */
@OptIn(UnstableApi::class)
class VideoPlayer(
    private val context: Context,
    private val config: PlayerConfig = PlayerConfig()
) {
    // ExoPlayer 实例（非延迟加载，在 initializePlayer 中初始化）
    var player: ExoPlayer? = null
    /**
     * Taken from the container by R.id.playerView; release clears it, and only reinitializePlayer
     * puts it back.
     */
    private var playerView: PlayerView? = null
    
    /**
     * Assigned in initializePlayer and read by playVideoInternal and reinitializePlayer, so both
     * depend on initializePlayer having run at least once.
     */
    private lateinit var dataSourceFactory: DataSourceFactory
    /**
     * Set before the player is touched, so reinitializePlayer can replay the URL or path even when
     * that playback attempt failed.
     */
    private var currentPlayUrl: String? = null
    /**
     * Written in onAppBackgrounded and read in onAppForegrounded; nothing else resets it.
     */
    private var wasPlayingBeforeBackground = false  // 记录后台前的播放状态
    
    // M3U8 广告检测器
    private var m3u8AdDetector: M3U8AdDetector? = null
    /**
     * Receives the detector's three values (seconds, size, ad count) unchanged. The detector's
     * lambda reads this property at call time, so it can be set after initializePlayer.
     */
    var onAdDetectedCallback: ((Long, Long, Int) -> Unit)? = null
    /**
     * Lets playVideo skip a rescan when the same m3u8 URL is started twice in a row; release
     * clears it, so the next call scans again.
     */
    private var lastDetectedM3u8Url: String? = null  // 记录上次检测的 m3u8 URL
    
    // 视频格式监听器
    private var videoFormatListener: VideoFormatListener? = null
    
    // 控制面板显示/隐藏监听器
    private var controllerVisibilityListener: ControllerVisibilityListener? = null
    /**
     * Mirrors the last visibility reported by the PlayerView; release resets it to false.
     */
    private var isControllerVisible = false
    
    // 保存容器引用，用于自动重新初始化
    private var lastContainer: ViewGroup? = null

    // 视频格式状态
    private var videoWidth: Int = 0
    /**
     * Both dimensions stay 0 until the first non-zero VideoSize arrives, and return to 0 in
     * resetVideoFormat.
     */
    private var videoHeight: Int = 0
    private var isPortraitVideo: Boolean = false
    private var aspectRatioFrameLayout: AspectRatioFrameLayout? = null

    // 协程作用域
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    
    companion object {
        private val trustedDomains = mutableSetOf<String>()  // 空列表，不添加默认域名
    }

    // 智能源选择器（延迟创建）
    private val sourceSelector by lazy { SmartSourceSelector(VideoConfig.cloudflareConfig) }

    /**
     * Called from handleVideoSizeChanged each time the player reports a size with non-zero width
     * and height.
     */
    interface VideoFormatListener {
        fun onVideoFormatDetected(isPortrait: Boolean, width: Int, height: Int)
    }
    
    /**
     * Receives the controller visibility as a boolean: VISIBLE maps to true, and GONE or INVISIBLE
     * map to false.
     */
    interface ControllerVisibilityListener {
        fun onControllerVisibilityChanged(isVisible: Boolean)
    }

    /**
     * 初始化播放器（根据 PlayerConfig 配置）
     */
    @OptIn(UnstableApi::class)
    fun initializePlayer(container: ViewGroup) {
        // getExoPlayer also calls this when player is null. Each call builds a new detector, data
        // source factory and player and assigns them over the old references.
        Log.d("VideoPlayer", "初始化播放器")

        // 保存容器引用，用于后续自动重新初始化
        this.lastContainer = container

        // 初始化 M3U8 广告检测器
        m3u8AdDetector = M3U8AdDetector(context) { seconds, size, adCount ->
            onAdDetectedCallback?.invoke(seconds, size, adCount)
        }

        // 初始化 DataSourceFactory
        dataSourceFactory = DataSourceFactory(context, config)

        // 初始化 PlayerView
        playerView = container.findViewById(R.id.playerView)

        // 创建播放器
        player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(context).apply {
                    // No referer is passed here. Items handed straight to the player, as in
                    // preloadNextVideo and playLocalVideo, use this factory, while
                    // playVideoInternal builds its own per call.
                    setDataSourceFactory(dataSourceFactory.createDataSourceFactory())
                }
            )
            .setRenderersFactory(
                DefaultRenderersFactory(context).apply {
                    // PREFER gives extension decoders bundled with the app precedence over
                    // platform decoders when both can handle a format.
                    setExtensionRendererMode(
                        DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                    )
                }
            )
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                        config.minBufferMs,
                        config.maxBufferMs,
                        config.bufferForPlaybackMs,
                        config.bufferForPlaybackAfterRebufferMs
                    )
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .setBackBuffer(30000, true)
                    .setTargetBufferBytes(C.LENGTH_UNSET)
                    .build()
            )
            .setBandwidthMeter(
                DefaultBandwidthMeter.Builder(context)
                    .setInitialBitrateEstimate(2_000_000L)  // 默认预估 2Mbps
                    .build()
            )
            .build()
            .apply {
                // 设置播放器配置
                playWhenReady = true
                // The load control above keeps 30 s of back buffer. With the byte target unset and
                // time prioritised, buffering is sized by the PlayerConfig durations alone.
                // REPEAT_MODE_OFF stops at STATE_ENDED after the last playlist item.
                repeatMode = Player.REPEAT_MODE_OFF
                videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
            }

        // 设置 PlayerView
        setupPlayerView(container)
        
        // 添加播放器监听器
        setupPlayerListeners()
    }
    
    /**
     * Does anything only when the container held a view with R.id.playerView; otherwise the player
     * runs with no surface attached.
     */
    private fun setupPlayerView(container: ViewGroup) {
        playerView?.apply {
            player = this@VideoPlayer.player
            useController = true
            controllerAutoShow = true
            // A touch does not hide the controller; it goes away only after the 8-second timeout.
            controllerHideOnTouch = false
            setUseArtwork(false)
            setShutterBackgroundColor(Color.BLACK)
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            controllerShowTimeoutMs = 8000  // 8秒后隐藏控制栏
            
            // 监听控制栏显示/隐藏
            setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
                val isVisible = visibility == View.VISIBLE
                this@VideoPlayer.isControllerVisible = isVisible
                controllerVisibilityListener?.onControllerVisibilityChanged(isVisible)
            })
        }
    }
    
    /**
     * Adds a fresh listener to the current player. Both initializePlayer and reinitializePlayer
     * call it once per new player instance.
     */
    private fun setupPlayerListeners() {
        player?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                val stateStr = when (playbackState) {
                    Player.STATE_IDLE -> "IDLE"
                    Player.STATE_BUFFERING -> "BUFFERING"
                    Player.STATE_READY -> "READY"
                    Player.STATE_ENDED -> "ENDED"
                    else -> "UNKNOWN"
                }
                Log.d("VideoPlayer", "播放器状态变化: $stateStr ($playbackState)")

                when (playbackState) {
                    Player.STATE_IDLE -> { }
                    Player.STATE_BUFFERING -> {
                        Log.d("VideoPlayer", "缓冲信息:")
                        Log.d("VideoPlayer", "- 缓冲位置: ${player?.bufferedPosition}")
                        Log.d("VideoPlayer", "- 总时长: ${player?.duration}")
                        Log.d("VideoPlayer", "- 当前位置: ${player?.currentPosition}")
                    }
                    // On READY play() is only called while playWhenReady is still set, so a pause
                    // made while buffering or seeking holds.
                    Player.STATE_READY -> {
                        Log.d("VideoPlayer", "播放器就绪")
                        if (player?.playWhenReady == true) player?.play()
                    }
                }
            }

            // Every player-reported error is logged and passed on; handlePlaybackError acts only
            // on BEHIND_LIVE_WINDOW among these codes.
            override fun onPlayerError(error: PlaybackException) {
                Log.d("VideoPlayer", "============ 播放错误 ============")
                Log.d("VideoPlayer", "错误类型: ${error::class.java.simpleName}")
                Log.d("VideoPlayer", "错误代码: ${error.errorCode}")
                Log.d("VideoPlayer", "错误信息: ${error.message}")
                Log.d("VideoPlayer", "原始错误: ${error.cause}")
                handlePlaybackError(error)
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                handleVideoSizeChanged(videoSize)
            }
            
            override fun onRenderedFirstFrame() {
                // 视频第一帧渲染完成
                Log.d("VideoPlayer", "渲染第一帧")
            }
        })
    }

    /**
     * VideoSize.UNKNOWN (0x0) is ignored, so the stored dimensions and the listener keep the last
     * real size. Example: 1080x1920 sets isPortraitVideo to true and an aspect ratio of 0.5625.
     */
    private fun handleVideoSizeChanged(videoSize: VideoSize) {
        if (videoSize.width <= 0 || videoSize.height <= 0) {
            return
        }

        videoWidth = videoSize.width
        videoHeight = videoSize.height
        // A square video counts as landscape because the comparison is strictly greater.
        isPortraitVideo = videoHeight > videoWidth

        // 通知视频格式变化
        videoFormatListener?.onVideoFormatDetected(isPortraitVideo, videoWidth, videoHeight)

        updateAspectRatio(videoSize)
    }

    /**
     * Finds the content frame inside the PlayerView by the Media3 UI id exo_content_frame; if the
     * layout has none, nothing changes.
     */
    private fun updateAspectRatio(videoSize: VideoSize) {
        playerView?.let { view ->
            val frameLayout = view.findViewById<AspectRatioFrameLayout>(
                androidx.media3.ui.R.id.exo_content_frame
            )
            frameLayout?.let {
                // handleVideoSizeChanged has already rejected zero heights, so the ratio is
                // finite; for example, 1920x1080 sets about 1.78.
                it.setAspectRatio(
                    videoSize.width.toFloat() / videoSize.height.toFloat()
                )
                it.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
        }
    }

    /**
     * 播放视频
     */
    fun playVideo(url: String, referer: String? = null) {
        Log.d("VideoPlayer", "============ 开始播放视频 ============")
        Log.d("VideoPlayer", "原始 URL: $url")
        Log.d("VideoPlayer", "Referer: ${referer ?: "未设置"}")

        // 如果是 m3u8 格式，启动广告检测（仅在新 URL 时）
        if (url.contains(".m3u8", ignoreCase = true)) {
            if (url != lastDetectedM3u8Url) {
                Log.d("VideoPlayer", "🔍 检测到新的 m3u8 格式，启动广告检测")
                // Detection starts before source selection, so it scans the URL as given, not the
                // one finally played.
                m3u8AdDetector?.detectAds(url, referer)
                lastDetectedM3u8Url = url
            } else {
                Log.d("VideoPlayer", "⏭️ 相同 m3u8 URL，跳过广告检测")
            }
        }

        // Source selection runs on IO and playback continues on Main. If release cancels this
        // child while selection is pending, withContext ends with CancellationException instead of
        // reaching the player.
        scope.launch {
            try {
                // 使用智能源选择器找到最佳源
                val finalUrl = withContext(Dispatchers.IO) {
                    sourceSelector.selectBestSource(url, referer)
                }
                
                Log.d("VideoPlayer", "🎯 最终播放 URL: $finalUrl")
                playVideoInternal(finalUrl, referer)
            } catch (e: CancellationException) {
                // Rethrown so that cancellation from release is not treated as a selection failure
                // and does not start the fallback.
                throw e
            } catch (e: Exception) {
                Log.e("VideoPlayer", "智能源选择失败，降级到原始 URL", e)
                // 降级到原始 URL
                playVideoInternal(url, referer)
            }
        }
    }
    
    /**
     * Exceptions are not rethrown. They go to handlePlaybackError, where the IllegalStateException
     * for a missing player leads to reinitializePlayer and a fresh playVideo.
     */
    private fun playVideoInternal(url: String, referer: String?) {
        try {
            currentPlayUrl = url

            player?.let { player ->
                Log.d("VideoPlayer", "播放器状态检查 - isPlaying: ${player.isPlaying}, playbackState: ${player.playbackState}")

                // 停止当前播放
                Log.d("VideoPlayer", "停止当前播放")
                // stop and clearMediaItems drop the current item and any preloaded ones before the
                // new source is set.
                player.stop()

                // 清除媒体项
                Log.d("VideoPlayer", "清除媒体项")
                player.clearMediaItems()

                // 配置 MediaSourceFactory
                Log.d("VideoPlayer", "开始配置 MediaSourceFactory")
                // A new factory is made per call, so this call's referer is used, which the
                // player-level factory from initializePlayer lacks.
                val dataSourceFactory = dataSourceFactory.createDataSourceFactory(referer)
                Log.d("VideoPlayer", "DataSource配置完成 - Referer: ${referer ?: "未设置"}")

                val mediaSourceFactory = DefaultMediaSourceFactory(context)
                    .setDataSourceFactory(dataSourceFactory)
                Log.d("VideoPlayer", "MediaSourceFactory配置完成")

                // 创建媒体项
                Log.d("VideoPlayer", "开始创建 MediaItem")
                val mediaItem = createMediaItem(url)
                Log.d("VideoPlayer", "MediaItem创建完成 - URI: ${mediaItem.mediaId}")

                // 创建并设置 MediaSource
                Log.d("VideoPlayer", "开始创建 MediaSource")
                // This inner try only logs and rethrows, so a creation failure still reaches the
                // outer catch and handlePlaybackError.
                val mediaSource: MediaSource = try {
                    mediaSourceFactory.createMediaSource(mediaItem).also {
                        Log.d("VideoPlayer", "MediaSource创建成功")
                    }
                } catch (e: Exception) {
                    Log.e("VideoPlayer", "MediaSource创建失败", e)
                    throw e
                }

                Log.d("VideoPlayer", "开始设置 MediaSource")
                // setMediaSource bypasses the player's own media source factory, which is why the
                // referer-aware factory above takes effect.
                player.setMediaSource(mediaSource)
                Log.d("VideoPlayer", "MediaSource设置完成")

                // 准备播放
                Log.d("VideoPlayer", "开始准备播放器")
                // prepare comes after setMediaSource, so loading starts for the new source rather
                // than an empty playlist.
                player.prepare()
                Log.d("VideoPlayer", "设置播放状态")
                player.playWhenReady = true
                Log.d("VideoPlayer", "播放器配置完成")

            } ?: run {
                Log.e("VideoPlayer", "错误：播放器未初始化")
                throw IllegalStateException("播放器未初始化")
            }

        } catch (e: Exception) {
            Log.e("VideoPlayer", "播放视频失败", e)
            handlePlaybackError(e)
        } finally {
            Log.d("VideoPlayer", "============ 播放初始化结束 ============")
        }
    }

    /**
     * 播放本地视频
     * 如果存在对应的 .m3u8 文件，优先使用 M3U8 格式播放
     */
    fun playLocalVideo(filePath: String) {
        // Skips ad detection, source selection and the referer; the item is loaded through the
        // player's default factory.
        Log.d("VideoPlayer", "============ 开始播放本地视频 ============")
        Log.d("VideoPlayer", "文件路径: $filePath")

        try {
            currentPlayUrl = filePath

            player?.let { player ->
                player.stop()
                player.clearMediaItems()

                // 尝试找到对应的 M3U8 文件
                val m3u8Path = when {
                    filePath.endsWith(".ts") -> {
                        filePath.replace(".ts", ".m3u8")
                    }
                    filePath.endsWith(".m3u8") -> {
                        filePath
                    }
                    else -> {
                        "$filePath.m3u8"
                    }
                }
                
                // Only the playlist's existence is checked; its contents are left to the HLS
                // parser.
                val m3u8File = File(m3u8Path)
                val (uri, mimeType) = if (m3u8File.exists()) {
                    Log.d("VideoPlayer", "✅ 找到本地 M3U8 文件，使用 M3U8 播放")
                    Log.d("VideoPlayer", "M3U8 路径: $m3u8Path")
                    "file://$m3u8Path" to MimeTypes.APPLICATION_M3U8
                } else {
                    Log.d("VideoPlayer", "⚠️ 未找到本地 M3U8，直接播放原文件")
                    val fileUri = if (filePath.startsWith("file://")) filePath else "file://$filePath"
                    // Extensions other than .ts and .mp4 get no MIME type, and the player works
                    // out the container itself.
                    val fileMimeType = when {
                        filePath.endsWith(".ts", true) -> MimeTypes.VIDEO_MP2T
                        filePath.endsWith(".mp4", true) -> MimeTypes.VIDEO_MP4
                        else -> null
                    }
                    fileUri to fileMimeType
                }

                Log.d("VideoPlayer", "最终播放 URI: $uri")
                Log.d("VideoPlayer", "MIME 类型: $mimeType")
                
                val mediaItemBuilder = MediaItem.Builder()
                    .setUri(uri)
                
                mimeType?.let { mediaItemBuilder.setMimeType(it) }
                
                val mediaItem = mediaItemBuilder.build()
                // setMediaItem goes through the player's own media source factory, which was built
                // without a referer.
                player.setMediaItem(mediaItem)
                player.prepare()
                player.playWhenReady = true

                Log.d("VideoPlayer", "本地视频播放器配置完成")
            } ?: throw IllegalStateException("播放器未初始化")
        } catch (e: Exception) {
            Log.e("VideoPlayer", "播放本地视频失败", e)
            handlePlaybackError(e)
        }
    }

    /**
     * 预加载下一个视频
     */
    fun preloadNextVideo(url: String) {
        // Appends after the current item, so the player moves to it when the current one ends. The
        // next playVideo or playLocalVideo clears it.
        try {
            player?.apply {
                addMediaItem(createMediaItem(url))
            }
        } catch (e: Exception) {
            Log.e("VideoPlayer", "预加载失败: ${e.message}")
        }
    }

    /**
     * Uses the URL as both URI and media id. Example: .../a.M3U8 gets APPLICATION_M3U8 because
     * matching ignores case, while .../a.m3u8?x=1 matches no suffix and gets no type.
     */
    private fun createMediaItem(url: String): MediaItem {
        Log.d("VideoPlayer", "开始创建 MediaItem - URL: $url")
        
        // 根据 URL 后缀自动识别 MIME 类型
        val mimeType = when {
            url.endsWith(".m3u8", ignoreCase = true) -> {
                Log.d("VideoPlayer", "检测到 m3u8 格式")
                MimeTypes.APPLICATION_M3U8
            }
            url.endsWith(".mp4", ignoreCase = true) -> MimeTypes.VIDEO_MP4
            url.endsWith(".flv", ignoreCase = true) -> "video/x-flv"
            url.endsWith(".webm", ignoreCase = true) -> "video/webm"
            url.endsWith(".ts", ignoreCase = true) -> MimeTypes.VIDEO_MP2T
            else -> null  // 自动检测
        }
        
        Log.d("VideoPlayer", "使用的 MimeType: ${mimeType ?: "auto-detect"}")
        
        // 创建 MediaItem Builder
        val builder = MediaItem.Builder()
        builder.setUri(url)
        Log.d("VideoPlayer", "设置 URL: $url")
        
        mimeType?.let { 
            builder.setMimeType(it)
            Log.d("VideoPlayer", "设置 MimeType: $it")
        }
        
        // 添加媒体ID
        builder.setMediaId(url)
        
        val mediaItem = builder.build()
        Log.d("VideoPlayer", "MediaItem 创建完成 - URI: ${mediaItem.mediaId}")
        Log.d("VideoPlayer", "MediaItem 详情: ${mediaItem.localConfiguration}")
        
        return mediaItem
    }

    /**
     * PlaybackException codes other than BEHIND_LIVE_WINDOW are only logged, as are exceptions
     * that fall into the else branch.
     */
    private fun handlePlaybackError(error: Exception) {
        Log.d("VideoPlayer", "播放错误: ${error.message}")

        when (error) {
            is PlaybackException -> {
                when (error.errorCode) {
                    PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW -> {
                        // 重新同步到最新位置
                        player?.seekToDefaultPosition()
                        player?.prepare()
                    }
                }
            }
            is IllegalStateException -> {
                // 处理播放器状态错误
                Log.d("VideoPlayer", "播放器状态错误")
                // 重新初始化播放器
                reinitializePlayer()
            }
            else -> {
                // 处理其他类型的错误
                Log.d("VideoPlayer", "未知错误", error)
            }
        }
    }

    /**
     * Calls release(), which cancels running coroutines and drops the ad detector and the format
     * and controller listeners. The current URL and playerView are kept across release(), so the
     * new player is attached to the view, gets its player listeners, and the URL is replayed.
     */
    private fun reinitializePlayer() {
        val lastUrl = currentPlayUrl
        val lastView = playerView
        // 释放现有播放器
        release()
        playerView = lastView

        // 重新创建播放器
        player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(context).apply {
                    // The rebuilt player uses ExoPlayer's default renderers, load control and
                    // bandwidth meter; only a media source factory from the existing
                    // dataSourceFactory is carried over.
                    setDataSourceFactory(dataSourceFactory.createDataSourceFactory())
                }
            )
            .build()
            .apply {
                playWhenReady = true
                videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
            }

        // 更新 PlayerView
        playerView?.player = player
        setupPlayerListeners()

        // 如果之前有播放URL，重新播放
        lastUrl?.let { url ->
            playVideo(url)
        }
    }

    /**
     * Reflects the last non-zero VideoSize and reads false after release.
     */
    fun isPortraitVideo(): Boolean {
        return isPortraitVideo
    }

    fun getVideoWidth(): Int {
        return videoWidth
    }

    fun getVideoHeight(): Int {
        return videoHeight
    }

    /**
     * 获取 ExoPlayer 实例，如果未初始化则尝试自动重新初始化
     */
    fun getExoPlayer(): ExoPlayer {
        // 如果 player 为空且有保存的容器，尝试自动重新初始化
        if (player == null && lastContainer != null) {
            // release does not clear lastContainer, so after release this rebuilds a full player
            // from the same container.
            Log.w("VideoPlayer", "ExoPlayer not available, attempting auto-reinitialization...")
            try {
                initializePlayer(lastContainer!!)
            } catch (e: Exception) {
                Log.e("VideoPlayer", "Auto-initialization failed", e)
                // Only the cause's message is kept in the thrown exception; its stack trace
                // appears in the log line above.
                throw IllegalStateException("ExoPlayer auto-initialization failed: ${e.message}")
            }
        }
        
        return player ?: throw IllegalStateException("ExoPlayer not initialized and auto-initialization not possible")
    }

    fun isPlaying(): Boolean {
        return player?.isPlaying == true
    }

    fun getCurrentPosition(): Long {
        return player?.currentPosition ?: 0L
    }

    /**
     * Returns 0 without a player; with one, it passes through C.TIME_UNSET while the length is
     * still unknown.
     */
    fun getDuration(): Long {
        return player?.duration ?: 0L
    }

    fun setVideoFormatListener(listener: VideoFormatListener) {
        videoFormatListener = listener
    }

    fun setControllerVisibilityListener(listener: ControllerVisibilityListener) {
        controllerVisibilityListener = listener
    }

    /**
     * The PlayerView forwards this to its content frame, which updateAspectRatio sets back to
     * RESIZE_MODE_FIT on the next size change.
     */
    fun setResizeMode(resizeMode: Int) {
        playerView?.resizeMode = resizeMode
    }

    /**
     * Takes a C.VIDEO_SCALING_MODE_* value; initializePlayer starts the player with SCALE_TO_FIT.
     */
    fun setVideoScalingMode(scalingMode: Int) {
        player?.videoScalingMode = scalingMode
    }

    /**
     * 暂停播放
     */
    fun pause() {
        Log.d("VideoPlayer", "暂停播放")
        player?.pause()
    }

    /**
     * 恢复播放
     */
    fun resume() {
        Log.d("VideoPlayer", "恢复播放")
        player?.play()
    }

    /**
     * 跳转到指定位置
     */
    fun seekTo(positionMs: Long) {
        // Seeks within the current media item; it does nothing when there is no player.
        player?.seekTo(positionMs)
    }

    /**
     * 释放资源
     */
    fun release() {
        // lastContainer and wasPlayingBeforeBackground survive release, which lets getExoPlayer
        // rebuild later.
        Log.d("VideoPlayer", "释放播放器资源")
        // 取消协程
        scope.coroutineContext.cancelChildren()
        // 重置视频格式状态
        resetVideoFormat()
        // 清理监听器
        videoFormatListener = null
        controllerVisibilityListener = null
        isControllerVisible = false
        // 释放广告检测器
        m3u8AdDetector?.release()
        m3u8AdDetector = null
        onAdDetectedCallback = null
        lastDetectedM3u8Url = null  // 清除记录的 URL
        // 释放播放器资源
        player?.apply {
            stop()
            release()
        }
        player = null
        playerView = null
        // The VideoCache release below also runs when release is reached through
        // reinitializePlayer.
        currentPlayUrl = null
        // 释放视频缓存
        VideoCache.release()
    }

    private fun resetVideoFormat() {
        isPortraitVideo = false
        videoWidth = 0
        videoHeight = 0
    }
    
    /**
     * 暂停播放器（应用进入后台时调用）
     */
    fun onAppBackgrounded() {
        Log.d("VideoPlayer", "应用进入后台，暂停播放")
        // Read before pause, because pausing makes isPlaying false.
        wasPlayingBeforeBackground = player?.isPlaying == true
        pause()
        // 同时停止播放器，防止后台继续运行
        player?.playWhenReady = false
    }
    
    /**
     * 恢复播放器（应用回到前台时调用）
     */
    fun onAppForegrounded() {
        Log.d("VideoPlayer", "应用回到前台")
        // 只有如果之前在播放才恢复
        if (wasPlayingBeforeBackground) {
            // Playback resumes only if it was running when the app went to the background, so a
            // user's pause survives the round trip.
            resume()
            player?.playWhenReady = true
        }
    }
    
}
