/*
 * Plays an m3u8 URL on a DLNA renderer through its AVTransport service and then pauses, resumes,
 * stops or seeks it. Each control action is a blocking call, so it runs in an IO coroutine scope.
 * Callbacks and listener events are switched back to the main thread. After a successful play, a
 * main-looper Handler runs a runnable once a second. Each run launches a GetPositionInfo query and
 * reports the parsed seconds to progressListener. stop and release end the polling, and release
 * also cancels the scope, after which nothing new is launched.
 */
package com.draveLio.androidApp.dlna

import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.cybergarage.upnp.Device

/**
 * 🎬 M3U8 DLNA 播放控制工具类
 *
 * 提供完整的 M3U8 视频 DLNA 控制功能：
 * - 播放控制：播放、暂停、停止、恢复
 * - 进度轮询：实时获取播放进度和总时长
 */
class M3U8DLNAController {

    companion object {
        private const val TAG = "M3U8DLNAController"
        /**
         * Service type passed to getService by every action in this class; each request uses
         * InstanceID "0".
         */
        private const val AVTransport1 = "urn:schemas-upnp-org:service:AVTransport:1"
        /**
         * The runnable re-posts itself after this delay without waiting for the query it launched
         * to finish.
         */
        private const val PROGRESS_INTERVAL_MS = 1000L  // 进度轮询间隔
    }

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others or the scope
     * itself; only release cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // 进度回调
    var progressListener: ProgressListener? = null

    // 当前使用的设备
    private var currentDevice: Device? = null

    // 进度轮询相关
    private var progressHandler: Handler? = null
    private var progressRunnable: Runnable? = null
    /**
     * Checked at the start of each tick and before each re-post, so clearing it stops the chain
     * even if a tick is already running.
     */
    private var isPolling = false

    /**
     * 进度监听器接口
     */
    interface ProgressListener {
        /**
         * All three methods are called on the main thread through withContext(Dispatchers.Main).
         */
        fun onProgressUpdated(currentTimeSeconds: Int)
        fun onDurationReceived(durationSeconds: Int)
        fun onPlayStateChanged(isPlaying: Boolean)
    }

    /**
     * 🎬 发送 m3u8 到设备播放
     */
    fun playM3U8(
        device: Device,
        m3u8Url: String,
        callback: ((Boolean) -> Unit)? = null
    ) {
        Log.i(TAG, "========================================")
        Log.i(TAG, "开始播放 m3u8")
        Log.i(TAG, "URL: $m3u8Url")
        Log.i(TAG, "设备: ${device.friendlyName}")
        Log.i(TAG, "========================================")

        currentDevice = device

        // performPlay makes blocking network requests, so it runs off the main thread; an
        // exception counts as failure.
        scope.launch {
            val success = try {
                performPlay(device, m3u8Url)
            } catch (e: Exception) {
                Log.e(TAG, "❌ 播放异常", e)
                false
            }

            // The caller's callback runs before polling starts, and polling starts only when play
            // succeeded.
            withContext(Dispatchers.Main) {
                callback?.invoke(success)

                if (success) {
                    // 开始进度轮询
                    startProgressPolling(device)
                }
            }
        }
    }

    /**
     * Returns false at once if the service or either action is missing. Otherwise the first
     * protocolInfo for which both SetAVTransportURI and Play succeed returns true.
     */
    private fun performPlay(device: Device, m3u8Url: String): Boolean {
        val service = device.getService(AVTransport1) ?: run {
            Log.e(TAG, "❌ 找不到 AVTransport 服务")
            return false
        }

        val setURIAction = service.getAction("SetAVTransportURI") ?: return false
        val playAction = service.getAction("Play") ?: return false

        // 尝试多种格式
        val protocols = listOf(
            "http-get:*:*:*",
            "http-get:*:application/x-mpegURL:*",
            "http-get:*:application/vnd.apple.mpegurl:*"
        )

        // URL 放入 DIDL-Lite 前做 XML 转义
        val escapedUrl = m3u8Url.replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;")

        // Example: if the renderer rejects "http-get:*:*:*", the application/x-mpegURL variant is
        // sent next. If SetAVTransportURI succeeds but Play fails, the next protocol sends
        // SetAVTransportURI again before retrying Play.
        for (protocol in protocols) {
            val metadata = """
                <DIDL-Lite xmlns="urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:upnp="urn:schemas-upnp-org:metadata-1-0/upnp/">
                    <item id="0" parentID="-1" restricted="1">
                        <dc:title>Video</dc:title>
                        <res protocolInfo="$protocol">$escapedUrl</res>
                        <upnp:class>object.item.videoItem</upnp:class>
                    </item>
                </DIDL-Lite>
            """.trimIndent()

            // The same action objects are reused on each pass, so every argument is set again and
            // overwrites the last attempt.
            setURIAction.setArgumentValue("InstanceID", "0")
            // The raw URL goes here; only the copy placed inside the DIDL-Lite text is escaped.
            setURIAction.setArgumentValue("CurrentURI", m3u8Url)
            setURIAction.setArgumentValue("CurrentURIMetaData", metadata)

            if (setURIAction.postControlAction()) {
                playAction.setArgumentValue("InstanceID", "0")
                playAction.setArgumentValue("Speed", "1")

                if (playAction.postControlAction()) {
                    Log.i(TAG, "✅ Play 成功")
                    return true
                }
            }
        }
        // Reached only when no protocol variant got both actions accepted.
        return false
    }

    /**
     * 🔄 开始进度轮询
     */
    private fun startProgressPolling(device: Device) {
        // Clears any earlier chain first, so a second play does not leave two runnables polling at
        // once.
        stopProgressPolling()
        isPolling = true
        progressHandler = Handler(Looper.getMainLooper())

        progressRunnable = object : Runnable {
            override fun run() {
                if (!isPolling) return

                scope.launch {
                    try {
                        // Runs the blocking query on IO; a null result skips this tick silently.
                        val result = getPositionInfoSync(device)
                        if (result != null) {
                            val (currentSec, totalSec) = result

                            withContext(Dispatchers.Main) {
                                progressListener?.onProgressUpdated(currentSec)
                                // A missing or unknown TrackDuration parses to 0, so a duration is
                                // only reported when it is positive.
                                if (totalSec > 0) {
                                    progressListener?.onDurationReceived(totalSec)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "查询进度失败", e)
                    }
                }

                // The re-post happens right after the launch, so ticks stay about one second apart
                // however slow the query is.
                if (isPolling) {
                    progressHandler?.postDelayed(this, PROGRESS_INTERVAL_MS)
                }
            }
        }

        // The first tick runs at once, not after one interval.
        progressHandler?.post(progressRunnable!!)
        Log.d(TAG, "✅ 开始进度轮询")
    }

    /**
     * ⏹ 停止进度轮询
     */
    private fun stopProgressPolling() {
        isPolling = false
        // Removes only the pending re-post. A query coroutine already launched is not cancelled
        // and may still deliver one update.
        progressRunnable?.let { progressHandler?.removeCallbacks(it) }
        progressRunnable = null
        progressHandler = null
        Log.d(TAG, "⏹ 停止进度轮询")
    }

    /**
     * 📊 同步获取位置信息
     */
    private fun getPositionInfoSync(device: Device): Pair<Int, Int>? {
        // Returns null when the service or action is missing, the post fails or an exception is
        // thrown.
        return try {
            val service = device.getService(AVTransport1) ?: return null
            val action = service.getAction("GetPositionInfo") ?: return null

            action.setArgumentValue("InstanceID", "0")

            if (!action.postControlAction()) {
                return null
            }

            // Missing values default to zero time, which parses to 0 seconds.
            val relTime = action.getArgumentValue("RelTime") ?: "00:00:00"
            val trackDuration = action.getArgumentValue("TrackDuration") ?: "00:00:00"

            val currentSec = parseTimeToSeconds(relTime)
            val totalSec = parseTimeToSeconds(trackDuration)

            Log.d(TAG, "进度: $relTime ($currentSec s) / $trackDuration ($totalSec s)")
            Pair(currentSec, totalSec)
        } catch (e: Exception) {
            Log.e(TAG, "获取位置信息失败", e)
            null
        }
    }

    /**
     * 时间解析
     */
    private fun parseTimeToSeconds(timeStr: String): Int {
        return try {
            // Example: "01:02:03.500" gives 3600 + 120 + 3 = 3723, with the fraction dropped.
            // "1:02" has two parts and gives 0, and a non-numeric field counts as 0.
            val parts = timeStr.split(":")
            if (parts.size == 3) {
                val hour = parts[0].toIntOrNull() ?: 0
                val minute = parts[1].toIntOrNull() ?: 0
                val second = parts[2].split(".")[0].toIntOrNull() ?: 0
                hour * 3600 + minute * 60 + second
            } else 0
        } catch (e: Exception) { 0 }
    }

    /**
     * ⏸ 暂停播放
     */
    fun pause(device: Device, callback: ((Boolean) -> Unit)? = null) {
        scope.launch {
            val success = try {
                val service = device.getService(AVTransport1) ?: return@launch
                val action = service.getAction("Pause") ?: return@launch

                action.setArgumentValue("InstanceID", "0")
                // The listener hears about the paused state before the callback runs. Polling
                // keeps running while paused.
                action.postControlAction().also {
                    if (it) {
                        withContext(Dispatchers.Main) { progressListener?.onPlayStateChanged(false) }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "暂停失败", e)
                false
            }

            withContext(Dispatchers.Main) { callback?.invoke(success) }
        }
    }

    /**
     * ▶ 恢复播放
     */
    fun resume(device: Device, callback: ((Boolean) -> Unit)? = null) {
        scope.launch {
            val success = try {
                val service = device.getService(AVTransport1) ?: return@launch
                val action = service.getAction("Play") ?: return@launch

                action.setArgumentValue("InstanceID", "0")
                action.setArgumentValue("Speed", "1")
                // Resuming sends Play with Speed "1", the same as performPlay, but does not set
                // the URI again.
                action.postControlAction().also {
                    if (it) {
                        withContext(Dispatchers.Main) { progressListener?.onPlayStateChanged(true) }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "恢复播放失败", e)
                false
            }

            withContext(Dispatchers.Main) { callback?.invoke(success) }
        }
    }

    /**
     * ⏹ 停止播放
     */
    fun stop(device: Device, callback: ((Boolean) -> Unit)? = null) {
        // Polling stops and the device is cleared synchronously, before the Stop request is sent,
        // whatever its result.
        stopProgressPolling()
        currentDevice = null

        scope.launch {
            val success = try {
                val service = device.getService(AVTransport1) ?: return@launch
                val action = service.getAction("Stop") ?: return@launch

                action.setArgumentValue("InstanceID", "0")
                action.postControlAction()
            } catch (e: Exception) {
                Log.e(TAG, "停止失败", e)
                false
            }

            withContext(Dispatchers.Main) { callback?.invoke(success) }
        }
    }

    /**
     * ⏭ 跳转到
     * @param positionSeconds 目标时间（秒）
     */
    fun seek(device: Device, positionSeconds: Int, callback: ((Boolean) -> Unit)? = null) {
        scope.launch(Dispatchers.IO) {
            var success = false
            try {
                val service = device.getService(AVTransport1)
                val action = service?.getAction("Seek")

                if (action != null) {
                    // 1. 格式化时间 (00:00:00)
                    val h = positionSeconds / 3600
                    val m = (positionSeconds % 3600) / 60
                    val s = positionSeconds % 60
                    val targetTime = String.format("%02d:%02d:%02d", h, m, s)

                    // 2. 尝试第一种方式：绝对时间 (ABS_TIME)
                    action.setArgumentValue("InstanceID", "0")
                    action.setArgumentValue("Unit", "ABS_TIME")
                    action.setArgumentValue("Target", targetTime)

                    // The same action is reused for the fallback below, with only Unit and Target
                    // overwritten.
                    success = action.postControlAction()

                    // 3. 兜底：如果第一种失败，尝试相对时间 (REL_TIME)
                    if (!success) {
                        Log.w(TAG, "Seek: ABS_TIME 失败，尝试 REL_TIME")
                        action.setArgumentValue("Unit", "REL_TIME")
                        action.setArgumentValue("Target", targetTime)

                        success = action.postControlAction()
                    }

                    if (success) {
                        Log.d(TAG, "Seek 成功: $targetTime")
                    } else {
                        Log.e(TAG, "Seek 最终失败: 设备不支持 ABS_TIME 或 REL_TIME")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Seek 发生异常", e)
                success = false
            }

            withContext(Dispatchers.Main) {
                callback?.invoke(success)
            }
        }
    }

    /**
     * 🧹 释放资源
     */
    fun release() {
        stopProgressPolling()
        currentDevice = null
        progressListener = null
        // Cancelling the scope means later play, pause, resume, stop or seek calls launch nothing
        // and their callbacks never run. For that reason this should be the last call on the
        // instance.
        scope.cancel()
    }
}
