package com.draveLio.androidApp

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.media3.ui.PlayerView
import com.draveLio.androidApp.umeng.UmengManger
import com.draveLio.androidApp.util.AddDownloadResult
import com.draveLio.androidApp.util.DownloadManager

class VideoPageRenderer(private val context: Context) {
    private var isControlsVisible = true

    internal lateinit var playerView: PlayerView
    private lateinit var controllerView: View

    private lateinit var speedButton: TextView // 播放速度按钮
    private lateinit var castingOverlay: LinearLayout // 投屏状态覆盖层

    private lateinit var downloadNewBadge: TextView // 下载新标识 Badge
    // 播放速度控制相关数据
    private lateinit var speedOptions: List<Float>
    private var currentSpeedIndex = 2

    private var isCastingOverlayShowing = false
    private var isHorizontalScroll: Boolean = false
    private var isDragging: Boolean = false // 是否正在拖动进度条
    private var storagePermissionTipWindow: PopupWindow? = null
    private var notificationPermissionTipWindow: PopupWindow? = null
    private var detectedVideoUrl: String? = null
    private var refererOfUrl: String? = null
    // 去广段列表
    private lateinit var adSegments: List<AdSegment>
    // 资源标题
    private var newTitleInfo: String? = null
    // Handler for hiding controls
    private lateinit var controlsHideHandler: Handler
    private lateinit var hideControlsRunnable: Runnable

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
        // Fails if adSegments was never assigned, because it is lateinit.
        return adSegments.map {
            mapOf(
                "startMs" to it.startMs,
                "endMs" to it.endMs,
                "durationSec" to it.durationSec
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
}
