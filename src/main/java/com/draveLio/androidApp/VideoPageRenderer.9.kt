package com.draveLio.androidApp

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.media3.common.Player
import com.haotsang.dlna_lib.control.MultiPointController
import com.draveLio.androidApp.adapter.VideoEpisodeAdapter
import com.draveLio.androidApp.adapter.VideoSourceAdapter
import com.draveLio.androidApp.dlna.M3U8DLNAController
import com.draveLio.androidApp.dlna.M3U8StreamServer
import com.draveLio.androidApp.umeng.UmengManger
import org.cybergarage.upnp.Device
import kotlin.math.abs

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
class VideoPageRenderer(private val context: Context) {

    companion object

    private lateinit var centerPlayPauseButton: ImageButton
    private lateinit var playPauseButton: ImageButton
    private val sourceAdapter: VideoSourceAdapter
    private val episodeAdapter: VideoEpisodeAdapter

    // 投屏相关
    private var castController: MultiPointController? = null
    private var m3u8DlnaController: M3U8DLNAController? = null
    private var isCastPlaying = false
    private var currentCastDevice: Device? = null
    private var currentCastPositionSeconds = 0
    private var lastCastVideoUrl: String? = null
    private var currentVideoData: VideoData? = null
    private var playPosition = 0L

    // 投屏进度条相关
    private var castTotalDurationSeconds = 0  // 投屏视频总时长(秒)
    private var isCastingMode = false // 投屏模式标识
    private var isDragging = false // 是否正在拖动进度条

    // 投屏浮层相关
    private var castProgressContainer: FrameLayout? = null
    private var castProgressPlayed: View? = null
    private var castProgressThumb: View? = null
    private var castCurrentTime: TextView? = null
    private var castTotalTime: TextView? = null
    private var detectedVideoUrl: String? = null // 当前嗅探到的视频地址

    private var refererOfUrl: String? = null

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
        val exoplayer = getVideoPlayer().exoPlayer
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
                    val state = getVideoPlayer().exoPlayer.playbackState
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
            val currentSourceIndex = sourceAdapter.currentPosition
            val currentSource = currentData.sources.getOrNull(currentSourceIndex) ?: return
            val currentEpisodeIndex = episodeAdapter.currentPosition

            // A negative distance means an upward swipe, which moves to the next episode.
            if (distanceY < 0) {
                // 向上滑动 = 下一集
                if (currentEpisodeIndex < currentSource.episodes.size - 1) {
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
        val currentSourceIndex = sourceAdapter.currentPosition
        val currentSource = currentData.sources.getOrNull(currentSourceIndex) ?: return
        val currentEpisodeIndex = episodeAdapter.currentPosition

        if (currentEpisodeIndex < currentSource.episodes.size - 1) {
            // The next episode is fetched and the adapter position is set before playback starts,
            // so the list highlight follows the new episode.
            val nextEpisode = currentSource.episodes[currentEpisodeIndex + 1]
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


}
