package com.draveLio.androidApp

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.TimeUnit
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlin.text.trimIndent

class VideoPageRenderer(private val context: android.content.Context) {
    // 播放控制相关变量
    private var isDragging = false
    private var progressHandler: Handler? = null
    private var progressRunnable: Runnable? = null


    // UI组件
    private lateinit var progressBuffered: View
    private lateinit var progressPlayed: View
    private lateinit var progressThumb: View
    private lateinit var progressContainer: FrameLayout
    private lateinit var totalTimeText: TextView
    private lateinit var currentTimeText: TextView

    private var isReleased = false

    private fun updateDuration() {
        // 从播放器获取视频总时长并更新UI
        val duration = videoPlayer.exoPlayer.duration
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
                    val currentPlayer = videoPlayer.exoPlayer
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
                        throttledSeek((videoPlayer.exoPlayer.duration * progress).toLong())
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
        val duration = videoPlayer.exoPlayer.duration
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
        videoPlayer.exoPlayer.let { player ->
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
            val currentPlayer = videoPlayer.exoPlayer
            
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

                    val currentPlayer = videoPlayer.exoPlayer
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

}
