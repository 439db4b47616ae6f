package com.draveLio.androidApp

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.haotsang.dlna_lib.control.MultiPointController
import com.draveLio.androidApp.dlna.M3U8DLNAController
import com.draveLio.androidApp.util.BrightnessHelper
import com.draveLio.androidApp.util.VolumeHelper
import org.cybergarage.upnp.Device
import kotlin.math.abs
import kotlin.math.absoluteValue

class VideoPageRenderer(
    private val context: Context,
    private var controlsHideHandler: Handler,
    private var hideControlsRunnable: Runnable,
    private val MIN_HORIZONTAL_SCROLL: Float,
    private val MIN_VERTICAL_SCROLL: Float,
) {

    lateinit var playerView: PlayerView
    private lateinit var currentTimeText: TextView
    private lateinit var shareBoard: LinearLayout
    private var isFullscreen = false
    private var brightnessHelper: BrightnessHelper? = null
    private var volumeHelper: VolumeHelper? = null
    private var castController: MultiPointController? = null
    private var m3u8DlnaController: M3U8DLNAController? = null
    private var lastCastVideoUrl: String? = null
    private var currentCastPositionSeconds: Int = 0
    private var castTotalDurationSeconds: Int = 0
    private var currentCastDevice: Device? = null
    private var initialX = 0f
    private var initialY = 0f
    private var isHorizontalScroll = false
    private var initialBrightness: Float = 0f
    private var initialVolume: Int = 0
    private var currentSeekPosition: Long = 0
    private var scrollSwitchedEpisode = false
    private var originalPlaybackSpeed = 1f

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
                val player = getVideoPlayer().exoPlayer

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
                val player = getVideoPlayer().exoPlayer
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
                    currentSeekPosition = getVideoPlayer().exoPlayer.currentPosition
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
                        getVideoPlayer().exoPlayer.setPlaybackSpeed(originalPlaybackSpeed)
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
        if (videoPlayer.isPortraitVideo && isFullscreen) {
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
        val player = getVideoPlayer().exoPlayer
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
            val player = getVideoPlayer().exoPlayer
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

    private var currentTimePopupWindow: PopupWindow? = null
    private var dismissTimeRunnable: Runnable? = null
    private var dismissTimeHandler = Handler(Looper.getMainLooper())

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
}
