package com.draveLio.androidApp

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.PopupWindow
import androidx.media3.ui.PlayerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.haotsang.dlna_lib.control.MultiPointController
import com.draveLio.androidApp.dlna.M3U8DLNAController
import com.draveLio.androidApp.dlna.M3U8StreamServer
import com.draveLio.androidApp.model.WatchHistoryItem
import com.draveLio.androidApp.umeng.UmengManger
import org.cybergarage.upnp.Device
import org.json.JSONObject

class VideoPageRenderer {
    companion object

    private var videoLayout: View? = null
    lateinit var playerView: PlayerView
    var loadingView: View? = null
    private var loadingErrorView: View? = null
    private lateinit var webView: WebView
    var loadingHandler: Handler? = null
    var loadingProgress = 0

    var currentPlayUrl: String? = null
    // 已上报「加载成功」的 pageUrl，避免同一集多次 链接→获取/加载 成功
    private var loggedDetailSuccessUrl: String? = null
    private var detectedVideoUrl: String? = null
    private var currentVideoData: VideoData? = null

    // 标记是否没有找到视频
    private var hasFindVideo = false

    // 添加新的成员变量
    private var dataObserverHandler: android.os.Handler? = null

    // 添加容器视图成员变量
    lateinit var videoContainer: FrameLayout

    // 添加内部类来处理JavaScript接口
    private inner class VideoJsInterface {
        @JavascriptInterface
        fun onEpisodeClick(episodeInfo: String) {
            // 确保在UI线程执行
            if (context is Activity) {
                (context as Activity).runOnUiThread {
                    try {
                        val jsonObject = JSONObject(episodeInfo)
                        val url = jsonObject.getString("url")
                        // The episode is played from the "url" field; a missing "url" throws and
                        // is caught and logged below, while a missing title falls back to a
                        // default.
                        val httpsUrl = jsonObject.getString("url")
                        val title = jsonObject.optString("title", "未知剧集")
                        handleEpisodePlay(httpsUrl, title)
                        Log.d("VideoPageRenderer", "剧集被点击监听")
                    } catch (e: Exception) {
                        Log.e("VideoPageRenderer", "处理剧集点击失败", e)
                    }
                }
            }
        }
    }

    // 清理方法
    fun hideVideoLayout() {
        (rootView.parent as? SwipeRefreshLayout)?.isEnabled = true

        // 获取当前播放进度
        val playPosition = getVideoPlayer().exoPlayer.currentPosition

        // 更新历史记录的播放进度
        if (currentVideoData != null) {
            // The history list is stored as one JSON array under "history_items"; a missing key
            // falls back to "[]", so the find below simply matches nothing.
            val prefs = context.getSharedPreferences("watch_history", Context.MODE_PRIVATE)
            val gson = Gson()
            val type = object : TypeToken<MutableList<WatchHistoryItem>>() {}.type
            val items = gson.fromJson<MutableList<WatchHistoryItem>>(
                prefs.getString("history_items", "[]"), type
            )

            // 找到当前的历史记录项并更新播放进度
            items.find { it.pageUrl == currentPlayUrl }?.let {
                it.playPosition = playPosition

                // 保存更新后的历史记录
                prefs.edit().putString("history_items", gson.toJson(items)).apply()
            }
        }
        // 暂停当前视频
        getVideoPlayer().exoPlayer.apply {
            // The player is stopped before its media items are cleared, so nothing keeps buffering
            // while the page is hidden.
            stop()
            pause()
            clearMediaItems()
        }
        // 获取 Context 对象
        val activity = context as? Activity
        // 确保在UI线程执行
        activity?.runOnUiThread {
            // 隐藏视频播放的布局容器
            videoLayout?.visibility = View.GONE
            // 隐藏自定义视频容器
            videoContainer.visibility = View.GONE
            // 隐藏Android原生视频播放器
            playerView.visibility = View.GONE
            // 调整WebView布局，移除顶部间距
            adjustWebViewLayout(false)
        }
    }
    // 清理方法
    fun clearVideo() {
        // 暂停当前视频
        getVideoPlayer().exoPlayer.apply {
            stop()
            pause()
            clearMediaItems()
        }
    }
    // 动态调整WebView布局
    private fun adjustWebViewLayout(hasVideoPlayer: Boolean) {
        // 获取WebView的布局参数
        val params = webView.layoutParams as ViewGroup.MarginLayoutParams

        if (hasVideoPlayer) {
            // 当有视频播放器时，添加顶部边距
            val videoHeight = videoLayout?.height ?: 0
            Log.d("VideoPageRenderer", "调整WebView边距，视频高度: $videoHeight")
            // The top margin equals the player's current height; if the layout has not been
            // measured yet this is 0 and the WebView is not pushed down.
            params.topMargin = videoHeight
        } else {
            // 当没有视频播放器时，移除顶部边距
            params.topMargin = 0
        }

        // 应用新的布局参数
        webView.layoutParams = params
    }


    // 在类成员变量中添加引用
    private lateinit var context: Context
    private lateinit var rootView: ViewGroup


    // 添加方法来重置视频数据
    fun resetVideoData() {
        // Only the parsed video data is cleared; the player and flags are left as they are.
        currentVideoData = null

    }

    // 清理资源的方法
    fun resetVideoPageValue() {
        // 停止定期更新数据
        dataObserverHandler?.removeCallbacksAndMessages(null)
        //清空广告片段
        clearAdSegments()
        // 重置状态标志
        detectedVideoUrl = null
        hasFindVideo = false
        isLoadingContent = false
        isProcessingUrls = false
        isAnimationActive = false
        Log.d("VideoPageRenderer", "已停止视频监听并清理资源")
    }

    // 在 VideoPageRenderer 类中添加标记变量
    private var isCleanModeTipsShowing = false
    
    // 声明一个全局变量
    private var cleanModeTipsDialog: Dialog? = null
    fun isCleanModeTipsDialogShowing(): Boolean {
        return isCleanModeTipsShowing
    }

    /**
     * Public and mutable, so callers can set it before episode navigation and read it back through
     * isEpisodeUserClick.
     */
    var episodeUserClick: Boolean = false
    fun isEpisodeUserClick(): Boolean {
        return episodeUserClick
    }
    // 添加关闭对话框的方法
    private fun dismissCleanModeTipsDialog() {
        cleanModeTipsDialog?.dismiss()
        isCleanModeTipsShowing = false
    }

    fun showCleanModeTipsDialog(activity: Activity,shouldVirtualLoad:Boolean = false) {
        // 防止重复弹出多个弹窗
        if (isCleanModeTipsShowing) return
        isCleanModeTipsShowing = true

        // 1. 使用 Dialog，设置全屏主题
        val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)

        // 2. 加载布局文件
        dialog.setContentView(R.layout.layout_clean_mode_tips)

        // 3. 设置弹窗不可取消
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        // 4. 设置 Dialog 铺满全屏
        val window = dialog.window
        window?.apply {
            // 设置宽高为填充父容器
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            // 先设为不可获取焦点
            setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            )

            // 系统 UI 不再全屏时，恢复窗口获取焦点
            decorView.setOnSystemUiVisibilityChangeListener { visibility ->
                if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                }
            }
        }

        // 5. 绑定按钮点击事件

        // 我知道了
        dialog.findViewById<Button>(R.id.btn_known).setOnClickListener {
            dialog.dismiss()
        }

        // 立即进入
        dialog.findViewById<Button>(R.id.btn_open_now).setOnClickListener {
            dialog.dismiss()
            if(activity is WebViewActivity)
            {
                activity.enterVideoMode()   //告诉wbactivity开启视频模式
            }
            
            // For a virtual load the page of the second episode of the first source is opened;
            // with fewer than two episodes only an error is logged.
            if(shouldVirtualLoad)
            {
                // 加载第一个播放源的第二集
                currentVideoData?.sources?.firstOrNull()?.episodes
                    ?.getOrNull(1)?.url?.let { videoUrl ->
                        webView.loadUrl(videoUrl)
                    Log.d("VideoPageRenderer", "加载视频URL: $videoUrl")
                } ?: Log.e("VideoPageRenderer", "无法获取视频URL：数据为空")
            }
        }

        // 6. 设置关闭时的标记重置
        dialog.setOnDismissListener {
            // Every way of closing the dialog ends here, so the showing flag and the stored
            // reference are always cleared together.
            isCleanModeTipsShowing = false
            cleanModeTipsDialog = null
        }

        // 7. 显示弹窗
        cleanModeTipsDialog = dialog
        cleanModeTipsDialog?.show()
    }
    // 添加全屏状态变量
    private var isFullscreen = false
    // 添加返回按钮处理方法
    fun onBackPressed(): Boolean {

        Log.d("VideoPageRenderer", "返回时是否时全屏"+isFullscreen)
        if (isFullscreen) {
            // 本地视频交给 Activity 处理，其余情况退出全屏
            if(isLocalVideo(detectedVideoUrl ))
            {
                return false
            }
            exitFullscreen()
            return true
        }
        return false
    }

    //退到后台处理
    fun onPause()
    {
        // 通知播放器已进入后台
        getVideoPlayer().onAppBackgrounded()
        Log.d("qiantaihoutai","进入后台,视频停止")
        // 退到后台后，只暂停播放
        getVideoPlayer().exoPlayer.playWhenReady = false
    }
    //后台返回前台处理
    fun onResume()
    {
        // 通知播放器已返回前台
        getVideoPlayer().onAppForegrounded()
        Log.d("qiantaihoutai","恢复前台")
    }
    // 是否已释放
    private var isReleased = false

    // 释放资源
    fun release() {
        try {
            //取消广告
            clearAdSegments()
            try {
                // 移除未执行的跳转任务
                seekRunnable?.let { seekHandler?.removeCallbacks(it) }

                seekRunnable = null
                pendingSeekPosition = null
                lastSeekTime = 0


                // 关闭时间显示 PopupWindow
                currentTimePopupWindow?.dismiss()
                currentTimePopupWindow = null

                // 清理取消显示的任务
                dismissTimeRunnable?.let { dismissTimeHandler?.removeCallbacks(it) }
                dismissTimeRunnable = null
            } catch (e: Exception) {
                Log.e("VideoPageRenderer", "清理 PopupWindow 失败", e)
            }
            // ========== 判断是否保持投屏 ==========
            if (isCastingMode) {
                // 投屏模式：保持连接，只清理本地播放和 UI
                Log.d("VideoPageRenderer", "App 退出，保持投屏连接")
                hideFloatingButton()

                // 不清理：castController, m3u8DlnaController, currentCastDevice
            } else {
                // 本地播放模式：清理所有投屏资源
                dismissCastDialog()
                isCastingOverlayShowing = false
                isCastPlaying = false
                lastTransportState = -1
                castController = null
                currentCastDevice = null
                lastCastVideoUrl = null

                m3u8DlnaController?.release()
                m3u8DlnaController = null

                // 只在非投屏模式关闭 HTTP 服务器
                try {
                    // The HTTP stream server is shut down only when not casting, because a cast
                    // device may still be pulling the stream from it.
                    val server = M3U8StreamServer.getInstance()
                    server.shutdown()
                    Log.i("VideoPageRenderer", "✅ HTTP 服务器已释放")
                } catch (e: Exception) {
                    Log.e("VideoPageRenderer", "❌ 释放服务器失败", e)
                }
            }

            stopDurationRequestTimer()
            // The cached frame is recycled only if still alive; recycling twice would throw.
            cachedFrameBitmap?.let {
                if (!it.isRecycled) it.recycle()
                cachedFrameBitmap = null
            }

            // Set before the early return below, so the renderer counts as released even when the
            // player itself was not released.
            isReleased = true
            // 清理引用
            loadingView = null
            loadingErrorView = null


            // 清空状态
            isProcessingVideo = false
            lastProcessedUrl = null
            // 清理加载页面的资源
            loadingHandler?.removeCallbacksAndMessages(null)
            loadingHandler = null
            loadingProgress = 0
            isVideoReady = false

            // 停止所有正在进行的操作
            seekHandler?.removeCallbacksAndMessages(null)
            dataObserverHandler?.removeCallbacksAndMessages(null)
            dataObserverHandler = null
            urlProcessingHandler?.removeCallbacksAndMessages(null)
            urlProcessingHandler = null
            isProcessingUrls = false


            // 停止数据更新和监听
            resetVideoPageValue()

            stopProgressUpdates()
            // 直接释放资源
            val parent = (context as? Activity)
            // Past this point the player and views are torn down only while the activity is alive
            // and not finishing; the steps above always run.
            if (parent == null || parent.isFinishing) {
                return
            }
            progressHandler?.removeCallbacksAndMessages(null)
            progressHandler = null
            // 清理视频播放器
            try {
                // 清理数据
                currentVideoData = null

                getVideoPlayer().release()
                getVideoPlayer().exoPlayer.playWhenReady = false
                stopPeriodicUpdate()
            } catch (e: Exception) {
                Log.e("VideoPageRenderer", "Error releasing video player", e)
            }
            try {
                // The layout is detached on the UI thread; videoLayout is set to null right away,
                // but the posted block still holds the captured layout.
                videoLayout?.let { layout ->
                    parent.runOnUiThread {
                        try {
                            (layout.parent as? ViewGroup)?.removeView(layout)
                        } catch (e: Exception) {
                            Log.e("VideoPageRenderer", "Error removing video layout", e)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("VideoPageRenderer", "Error handling video layout", e)
            }
            videoLayout = null
        } catch (e: Exception) {
            Log.e("VideoPageRenderer", "Error in release()", e)
        }
    }

    /**
     * 提交详情成功/失败事件
     */
    private fun loadDetailEvent(result: String = "", time: String = "") {
        val params = mutableMapOf<String, String>()
        // Empty values are left out of the event map instead of being sent as empty strings.
        if (!TextUtils.isEmpty(result)) params["result"] = result
        if (!TextUtils.isEmpty(time)) params["time"] = time
        UmengManger.onParamsShowEvent(context, "load_details", params)
    }

    // 广告片段数据类
    private data class AdSegment(
        val startMs: Long,  // 开始时间(毫秒)
        val endMs: Long,    // 结束时间(毫秒)
        val durationSec: Int,  // 广告时长(秒)
        var hasShownPrompt: Boolean = false  // 是否已显示提示
    )


}
