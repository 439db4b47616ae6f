package com.draveLio.androidApp

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.haotsang.dlna_lib.control.MultiPointController
import com.draveLio.androidApp.dlna.DLNADeviceManagerNew
import com.draveLio.androidApp.dlna.M3U8DLNAController
import com.draveLio.androidApp.dlna.M3U8Helper
import com.draveLio.androidApp.dlna.M3U8StreamServer
import java.io.File
import org.cybergarage.upnp.Device

class VideoPageRenderer(private val context: Context) {
    private var newTitleInfo: String?=null

    private var ignoreCastErrors = false    // 发生致命错误后将忽略后续回调
    private var castErrorCount = 0          // 连接错误计数
    private var lastErrorTime = 0L          // 上次错误时间

    // 正在投屏的url

    private var lastCastVideoUrl: String? = null

    private var lastCastTitle: String?=null

    private var m3u8DlnaController: M3U8DLNAController? = null
//投屏标志
    private var isCastingMode = false
    private var castPlayPauseButton :ImageButton? = null

    // 控制栏视图
    private var castTotalTime: TextView? = null
    private var castController: MultiPointController? = null
    private var currentCastPositionSeconds = 0  // 当前投屏进度（秒）
    private var castTotalDurationSeconds = 0          // 视频总时长（秒），未知则为0
    private var isCastPlaying = false           // 当前投屏播放状态
    private var currentCastDevice: Device? = null  // 当前投屏设备引用
    private var lastTransportState: Int = -1   // 记录上次已同步的状态（用于判断变化）

    private lateinit var castModeHintText:TextView


    private var durationRequestHandler: Handler? = null
    private var durationRequestRunnable: Runnable? = null


    private fun queryAndUpdateTransportState() {
        val device = currentCastDevice ?: run {
            Log.w("CastState", "设备为空，跳过状态查询")
            return
        }

        Thread {
            try {
                // If the renderer exposes no AVTransport service or GetTransportInfo action, the
                // query gives up silently and the button keeps its last icon.
                val avTransportService = device.getService("urn:schemas-upnp-org:service:AVTransport:1")
                if (avTransportService == null) {
                    Log.w("CastState", "AVTransport 服务未找到")
                    return@Thread
                }

                val getTransportInfoAction = avTransportService.getAction("GetTransportInfo")
                if (getTransportInfoAction == null) {
                    Log.w("CastState", "GetTransportInfo 动作未找到")
                    return@Thread
                }

                // InstanceID 0 is the default transport instance in the UPnP AVTransport service.
                getTransportInfoAction.setArgumentValue("InstanceID", "0")
                if (getTransportInfoAction.postControlAction()) {
                    val stateString = getTransportInfoAction.getArgumentValue("CurrentTransportState")

                    // The codes 0, 1 and 4 here must match the branches in updateCastPlayStateUI.
                    // Any other code is dropped there without a UI change.
                    val currentState = when (stateString) {
                        "STOPPED" -> 0
                        "PLAYING" -> 1
                        "PAUSED_PLAYBACK" -> 4
                        else -> -1
                    }
                    // The state is written only on a change, and unmapped strings (-1) are
                    // ignored, so a transitional state cannot overwrite the last known one. This
                    // runs on a background thread and is not synchronized with the UI thread.
                    if (currentState != lastTransportState && currentState != -1) {
                        lastTransportState = currentState
                        updateCastPlayStateUI(currentState)
                    }

                }
            } catch (e: Exception) {
                Log.e("CastState", "查询状态失败", e)
            }
        }.start()
    }

    // UI 更新函数
    private fun updateCastPlayStateUI(state: Int) {
        (context as? Activity)?.runOnUiThread {
            when (state) {
                1 -> {  // PLAYING
                    castPlayPauseButton?.setImageResource(R.drawable.ic_pause)
                    Log.d("CastState", "同步状态：播放中")
                }
                4 -> {  // PAUSED_PLAYBACK
                    castPlayPauseButton?.setImageResource(R.drawable.ic_play)
                    Log.d("CastState", "同步状态：已暂停")
                }
                0 -> {  // STOPPED
                    castPlayPauseButton?.setImageResource(R.drawable.ic_play)
                    Log.d("CastState", "同步状态：已停止")
                }
            }
        }
    }


    private fun tryReconnect() {
        // 简单的恢复策略：延迟后再 getPositionInfo
        val dev = currentCastDevice ?: return
        // This is a single retry 1500 ms later on the main thread. Failures are only logged and
        // not counted.
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                castController?.getPositionInfo(dev)
                Log.d("CastController", "尝试恢复投屏控制连接")
            } catch (e: Exception) {
                Log.e("CastController", "恢复连接失败", e)
            }
        }, 1500)
    }

    // 致命错误时断开投屏，停止相关后台工作并恢复 UI
    private fun performFatalDisconnect() {
        // 防重复
        if (ignoreCastErrors) return
        // This flag is set before any teardown, so a second fatal callback returns at once. Only
        // resetCastErrorStateOnSuccess clears it again.
        ignoreCastErrors = true
        // 取消时长请求定时器
        stopDurationRequestTimer()

        // 停止设备发现线程
        try { DLNADeviceManagerNew.getInstance().stopDiscovery() } catch (_: Exception) {}

        // 停止播放
        try {
            // Stop failures are caught and logged so that listener removal, dialog dismissal and
            // the state reset still run.
            currentCastDevice?.let {
                try {
                    castController?.stop(it) // stop
                } catch (e: Exception) { Log.e("CastController","stop fail",e) }
                }
            }
            catch (e: Exception) {
                Log.e("CastController","stop device fail",e)
            }

        // 清除控制器监听
        try { castController?.setPlayMonitor(null) } catch (_: Exception) {}

            // 移除/关闭投屏 UI
        try { dismissCastDialog() } catch (e: Exception) {}
            // 重置投屏状态
            isCastingMode = false
            // The device is cleared here, so the duration timer and tryReconnect do nothing after
            // a disconnect.
            currentCastDevice = null
            castTotalDurationSeconds = 0

            // 重置错误计数
            castErrorCount = 0
            hideFloatingButton()
            // 恢复 UI
            updateCastingUI(false)

        }



    private fun resetCastErrorStateOnSuccess() {
        castErrorCount = 0
        lastErrorTime = 0
        ignoreCastErrors = false
    }
    private fun startDurationRequestTimer() {
        // 先停止已有的定时器
        stopDurationRequestTimer()

        // requestCount is captured by the runnable and starts again at zero on every start. With
        // 10 requests at 3000 ms apart, the timer covers about the first 30 seconds.
        var requestCount = 0
        val maxRequests = 10  // 最大请求10次（覆盖前30秒）
        val interval = 3000L   // 每3秒一次

        durationRequestHandler = Handler(Looper.getMainLooper())
        durationRequestRunnable = object : Runnable {
            override fun run() {
                // 检查是否已经拿到时长
                if (castTotalDurationSeconds > 0 || requestCount >= maxRequests) {
                    // 已经拿到时长或者达到最大次数，停止定时器
                    stopDurationRequestTimer()

                    if (castTotalDurationSeconds > 0) {
                        Log.d("CastController", "成功获取时长${castTotalDurationSeconds}，停止定时器")
                    } else {
                        Log.w("CastController", "请求${maxRequests}次后仍未获取到时长，停止尝试")
                    }
                    return
                }

                // With no device, no request is sent and the count does not grow. The timer then
                // keeps rescheduling until a duration arrives or it is stopped.
                currentCastDevice?.let { device ->
                    requestCount++
                    try {
                        // 请求获取时长
                        castController?.getMediaDuration(device)
                        Log.d("CastController", "定时器第${requestCount}次请求时长")
                    } catch (e: Exception) {
                        Log.e("CastController", "请求时长失败", e)
                    }
                }

                // 继续调度下一次
                durationRequestHandler?.postDelayed(this, interval)
            }
        }

        // The first run is posted at once, not after one interval.
        durationRequestHandler?.post(durationRequestRunnable!!)
    }

    private fun stopDurationRequestTimer() {
        durationRequestRunnable?.let { runnable ->
            durationRequestHandler?.removeCallbacks(runnable)
        }
        // Both fields are cleared, so a runnable that is already running cannot reschedule itself,
        // because durationRequestHandler is null.
        durationRequestRunnable = null
        durationRequestHandler = null
    }

    // 视频/M3U8板块
    private fun isLocalM3U8File(url: String): Boolean {   //判断是否是本地M3U8
        Log.d("CastController","判断是否是本地M3U8的url为 $url")
        // Only URLs that end exactly in ".m3u8" qualify, so a URL with a query string after the
        // extension is treated as online video.
        if (!url.endsWith(".m3u8")) return false

        if (url.startsWith("/") || url.startsWith("file://")) {
            val path = url.replace("file://", "")
            return File(path).exists()
        }

        // HTTP 本地服务器端口
        if (url.contains(":8192")) {
            Log.d("CastController","✅ 识别为本地 HTTP 服务器的 M3U8")
            return true
        }

        return false
    }
    private fun handleLocalM3U8Cast(localPath: String): String {
        val filePath = localPath.replace("file://", "")
        Log.i("M3U8Cast", "检测到本地 m3u8 文件: $filePath")

        // ✅ ① 读取原始 m3u8 内容（排查用）
        try {
            val content = File(filePath).readText()

            Log.i("M3U8Cast", "========== 原始 m3u8 内容 ==========")
            content.lines()
                .take(20) // 防日志太长，只看前20行
                .forEachIndexed { index, line ->
                    Log.i("M3U8Cast", "第${index + 1}行: $line")
                }
            Log.i("M3U8Cast", "====================================")
        } catch (e: Exception) {
            Log.e("M3U8Cast", "读取 m3u8 文件失败", e)
        }

        // ✅ ② 合法性检查
        if (!M3U8Helper.isValidM3U8File(filePath)) {
            Toast.makeText(context, "无效的 m3u8 文件", Toast.LENGTH_SHORT).show()
            // On an invalid playlist the original local path is returned unchanged, and casting
            // still goes on with it.
            return localPath
        }

        if (!M3U8Helper.checkTsFilesExist(filePath)) {
            // Missing segments only warn. Casting goes on with whatever segments exist.
            Toast.makeText(context, "部分 ts 文件缺失", Toast.LENGTH_SHORT).show()
        }

        // ✅ ③ 计算本地播放总时长（用于投屏进度）
        castTotalDurationSeconds = M3U8Helper.getM3U8Duration(filePath)
        Log.d("CastController", "本地投屏总时长: $castTotalDurationSeconds")

        // ✅ 本地 M3U8 → HTTP 服务
        val streamServer = M3U8StreamServer.getInstance()
        streamServer.setM3U8File(filePath)
        val m3u8HttpUrl = streamServer.getM3U8Url()

        Log.i("M3U8Cast", "m3u8 HTTP 地址: $m3u8HttpUrl")

        Toast.makeText(context, "正在启动本地服务器投屏.. .", Toast.LENGTH_SHORT).show()

        // The receiver fetches media over the network, so it needs this HTTP URL, not a device
        // file path.
        return m3u8HttpUrl  // ✅✅✅ 最关键：返回 HTTP，不返回本地路径
    }

    private fun startCasting(videoUrl: String, device: Device) {
        // 处理本地 M3U8
        val finalVideoUrl = if (isLocalM3U8File(videoUrl)) {
            handleLocalM3U8Cast(videoUrl)
        } else {
            videoUrl
        }

//        投屏时,记录当前播放情况
         lastCastVideoUrl = finalVideoUrl
         // The phone player's position is read before the cast starts, in whole seconds (for
         // example 95400 ms becomes 95). A value of 0 skips the delayed seek on the receiver.
         val m3u8lastCastPosition = (getVideoPlayer().exoPlayer.currentPosition / 1000).toInt()


        // This check runs again on the original URL, not on finalVideoUrl. A served ":8192" URL
        // would also match here.
        if (isLocalM3U8File(videoUrl)) {

            castModeHintText.text = "本地视频投屏时，请保持小夸搜剧app在前台！"

            // ✅ 本地 M3U8 → 使用 M3U8DLNAController
            if (m3u8DlnaController == null) {
                m3u8DlnaController = M3U8DLNAController()
            }

            m3u8DlnaController?.setProgressListener(object : M3U8DLNAController.ProgressListener {
                override fun onProgressUpdated(currentTimeSeconds: Int) {
                    currentCastPositionSeconds = currentTimeSeconds
                    (context as? Activity)?.runOnUiThread {
                        updateCastProgress(currentTimeSeconds)
                    }
                }

                override fun onDurationReceived(durationSeconds: Int) {
                    // The first positive duration wins. Values from the receiver never replace a
                    // duration already known from the playlist.
                    if (durationSeconds > 0 && castTotalDurationSeconds == 0) {
                        castTotalDurationSeconds = durationSeconds
                    }
                }

                override fun onPlayStateChanged(isPlaying: Boolean) {
                    isCastPlaying = isPlaying
                }
            })

            m3u8DlnaController?.playM3U8(device, finalVideoUrl) { isCasting ->
                (context as? Activity)?.runOnUiThread {
                    if (isCasting) {
                        Log.i("M3U8Cast", "✅ 本地 M3U8 投屏成功")
                        isCastingMode = true
                        isCastPlaying = true
                        lastCastTitle = newTitleInfo
                        showCastingOverlay()
                        // 设置初始按钮状态为暂停图标
                        castPlayPauseButton?.setImageResource(R.drawable.ic_pause)
                        //延迟跳转到投屏前的播放位置
                        if (m3u8lastCastPosition > 0) {
                            // The seek is delayed 2000 ms so the receiver can start playback
                            // first. The online path waits only 1000 ms.
                            Handler(Looper.getMainLooper()).postDelayed({
                                m3u8DlnaController?.seek(device, m3u8lastCastPosition)
                            }, 2000)
                        }
                        // 更新播放时长
                        val totalDurationMs = castTotalDurationSeconds * 1000L
                        // This uses whatever duration is known when casting succeeds. It shows 0
                        // if the playlist gave none and the receiver has not reported one yet.
                        castTotalTime?.text = formatDuration(totalDurationMs)

                    } else {
                        showControlToast("本地视频投屏失败，请重试")
                    }
                }
            }

        } else {
            // ✅ 在线视频 → 原有 DLNAController
            initCastController()
            updateCastProgress(0)
            // The duration is reset so a value from an earlier cast does not carry over.
            castTotalDurationSeconds = 0

            castController?.play(device, finalVideoUrl)

            // 在线投屏时，记录当前视频的名字
            lastCastTitle = newTitleInfo

            // 延迟跳转（基于记忆位置）
            if (m3u8lastCastPosition > 0) {
                Handler(Looper.getMainLooper()).postDelayed({
                    castController?.seek(device, m3u8lastCastPosition)
                }, 1000)
            }

            showCastingOverlay()
        }
    }

}
