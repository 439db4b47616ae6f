package com.draveLio.androidApp

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.edit
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.haotsang.dlna_lib.control.MultiPointController
import com.draveLio.androidApp.dlna.DLNADeviceManagerNew
import com.draveLio.androidApp.dlna.DeviceAdapter
import com.draveLio.androidApp.tt.RewardVideoManager
import com.draveLio.androidApp.umeng.UmengManger
import org.cybergarage.upnp.Device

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
class VideoPageRenderer(private val context: Context) {

    private var storagePermissionTipWindow: PopupWindow? = null

    private var castController: MultiPointController? = null
    private var castCurrentTime: TextView? = null
    private lateinit var castDeviceAdapter: DeviceAdapter
    private var castDialog: Dialog? = null
    private var castModeHintText: TextView? = null
    private var castPlayPauseButton: ImageButton? = null
    private var castProgressContainer: FrameLayout? = null
    private var castProgressPlayed: View? = null
    private var castProgressThumb: View? = null
    private var castTotalDurationSeconds: Int = 0
    private var castTotalTime: TextView? = null
    private lateinit var castVideoTitle: TextView
    private var currentCastDevice: Device? = null
    private var detectedVideoUrl: String? = null
    private var isCastPlaying: Boolean = false
    private var isCastingMode: Boolean = false
    private var isFloatingButtonShowing: Boolean = false
    private var newTitleInfo: String = ""
    private var lastCastTitle: String = ""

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
            override fun onReward(amount: String) {
                progressDialog.dismiss()
                enableSpeedUpFor24Hours()
                showControlToast("24小时跳跳加速已开启")
                // An empty URL means the reward only turns the boost on and no download is
                // started.
                if (videoUrl.isNotEmpty()) {
                    startActualDownload(videoUrl)
                }
            }

            override fun onError(code: Int, message: String) {
                progressDialog.dismiss()
                showControlToast("广告加载失败：$message，请重试")
            }

            // onClose only reports a cancelled boost while the progress dialog is still up; after
            // onReward or onError has already dismissed it, closing the ad shows no second toast.
            override fun onClose() {
                if (progressDialog.isShowing) {
                    progressDialog.dismiss()
                    showControlToast("广告被关闭，未开启跳加速")
                }
            }

            override fun onSkip() {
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
            castDeviceAdapter.setSelection(position)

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
}
