package com.draveLio.androidApp

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.draveLio.androidApp.util.BrightnessHelper
import com.draveLio.androidApp.util.VolumeHelper

class VideoPageRenderer(
    private val context: Context,
    private val rootView: ViewGroup
) {
    // 视频播放相关视图
    lateinit var playerView: PlayerView
    private lateinit var playPauseButton: ImageButton
    private lateinit var castToTV: ImageButton
    private lateinit var castingOverlay: LinearLayout

    private lateinit var rewindButton: ImageButton
    private lateinit var forwardButton: ImageButton
    private lateinit var centerPlayPauseButton: ImageButton
    private lateinit var downloadButton: ImageButton
    private lateinit var speedButton: TextView
    private lateinit var fullscreenButton: ImageButton
    private lateinit var backButtonOnPlayer: ImageButton
    private lateinit var retrySearchButton: Button

    // 加载中视图和加载失败视图
    var loadingView: View? = null
    private var loadingErrorView: View? = null

    private lateinit var volumeHelper: VolumeHelper
    private lateinit var brightnessHelper: BrightnessHelper


    // 状态变量
    private var isFullscreen = false

    // 检测到的视频地址
    var detectedVideoUrl: String? = null
        private set

    // 视频就绪后是否需要跳转到指定播放位置
    private var needToSeekAfterReady = false
    private var playPosition = 0L

    // 详情加载结束时间
    private var endLoadDetailTime = 0L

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
                                // getStartLoadDetailTime() and ready gives 4.5.
                                val duration = (endLoadDetailTime-getStartLoadDetailTime())/1000.0f

                                Log.d("VideoPageRenderer","等待时间duration=$duration")
                                loadDetailEvent(duration = duration.toString())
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

}
