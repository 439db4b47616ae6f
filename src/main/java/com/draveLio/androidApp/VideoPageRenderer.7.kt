package com.draveLio.androidApp

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.haotsang.dlna_lib.control.IController
import com.haotsang.dlna_lib.control.MultiPointController
import com.draveLio.androidApp.dlna.DLNADeviceManagerNew
import com.draveLio.androidApp.umeng.UmengManger
import org.cybergarage.upnp.Device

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
class VideoPageRenderer(private val context: Context) {

    private lateinit var totalTimeText: TextView

    // === DLNA 投屏状态管理 ===

    /** DLNA 控制器 */
    private var castController: MultiPointController? = null

    /** 当前投屏设备 */
    private var currentCastDevice: Device? = null

    /** 投屏弹窗 */
    private var castDialog: Dialog? = null

    /** 投屏设备列表适配器 */
    private lateinit var castDeviceAdapter: com.draveLio.androidApp.dlna.DeviceAdapter

    /** 是否处于投屏状态 */
    private var isCastingMode: Boolean = false

    /** 投屏控制 UI 组件 */
    private var castPlayPauseButton: ImageButton? = null
    private var castCurrentTime: TextView? = null
    private var castTotalTime: TextView? = null

    /** 投屏进度条组件 */
    private var castProgressContainer: FrameLayout? = null
    private var castProgressPlayed: View? = null
    private var castProgressThumb: View? = null

    /** 投屏播放状态 */
    private var isCastPlaying: Boolean = false

    /** 投屏进度更新变量 */
    private var castTotalDurationSeconds: Int = 0
    private var currentCastPositionSeconds: Int = 0

    /** 悬浮按钮相关 */
    private var castFloatingButton: View? = null
    private var isFloatingButtonShowing: Boolean = false


    /** 投屏错误计数（用于判断是否稳定退出） */
    private var castErrorCount: Int = 0
    private var lastErrorTime: Long = 0

    /** 是否忽略投屏错误回调 */
    private var ignoreCastErrors: Boolean = false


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
                    castDeviceAdapter.setList(deviceList)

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
}
