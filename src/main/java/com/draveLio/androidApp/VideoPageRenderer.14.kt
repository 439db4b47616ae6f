package com.draveLio.androidApp

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.reflect.TypeToken
import com.draveLio.androidApp.model.FavoriteItem
import com.draveLio.androidApp.model.WatchHistoryItem
import com.draveLio.androidApp.umeng.UmengManger
import java.io.File

class VideoPageRenderer(
    private val context: Context,
    private val rootView: ViewGroup,
    private val webView: WebView
) {
    // 视频播放相关
    private var currentPlayUrl: String? = null
    private var newTitleInfo: String? = null
    private var playPosition: Long = 0

    private lateinit var controlToolbar: LinearLayout
    internal var loadingView: View? = null
    private var loadingErrorView: View? = null
    private var videoLayout: View? = null
    internal lateinit var videoContainer: FrameLayout
    internal lateinit var playerView: PlayerView
    private var isCleanModeTipsShowing = false
    private lateinit var titleTextView: TextView
    private lateinit var retrySearchButton: Button
    private lateinit var sourceContainer: RecyclerView
    private lateinit var episodeGrid: RecyclerView

    private var detectedVideoUrl: String? = null
    private var refererOfUrl: String? = null
    private lateinit var downloadButton: ImageButton

    // 定期更新相关
    private var updateRunnable: Runnable? = null
    private var updateHandler: Handler? = null

    private fun saveWatchRecord(record: WatchHistoryItem) {
        val sharedPrefs = context.getSharedPreferences("watch_history", Context.MODE_PRIVATE)

        val gson = com.google.gson.Gson()
        val type = object : TypeToken<MutableList<WatchHistoryItem>>() {}.type
        // This is a read-modify-write of the whole JSON list. A concurrent writer to
        // "history_items" between this read and the apply below would have its change overwritten.
        val records = gson.fromJson<MutableList<WatchHistoryItem>>(
            sharedPrefs.getString("history_items", "[]"),
            type
        )

        val existingIndex = records.indexOfFirst { it.pageUrl == record.pageUrl }
        if (existingIndex != -1) {
            // A replaced record's old thumbnail file is deleted so it is not left on disk once the
            // new record takes the slot.
            records[existingIndex].thumbnailPath.let { File(it).delete() }
            records[existingIndex] = record
        } else {
            // New pages go to the front so the list stays newest-first, which the 100-entry trim
            // relies on.
            records.add(0, record)
        }
        // History is capped at 100 entries; the newest entry sits at index 0, so everything from
        // index 100 onward is the oldest, and its thumbnail files are deleted before the entries
        // are dropped.
        if (records.size > 100) {

            records.subList(100, records.size).forEach { item ->
                File(item.thumbnailPath).delete()
            }
            // Clearing the subList view removes those entries from records itself. The thumbnails
            // must be deleted first, because the entries are gone after this call.
            records.subList(100, records.size).clear()
        }

        sharedPrefs.edit().putString("history_items", gson.toJson(records)).apply()
    }

    // 开始定期更新
    private fun startPeriodicUpdate() {
        Log.d("VideoCapture","开始定期更新")
        // Calling this twice without stopping first would leave two runnables posting to the main
        // looper. Stopping first keeps a single 30-second loop.
        stopPeriodicUpdate() // 确保没有多余的更新任务在运行

        updateHandler = Handler(Looper.getMainLooper())
        updateRunnable = object : Runnable {
            override fun run() {
                try {

                    val player = getVideoPlayer().exoPlayer

                    // Progress is only written while playing, so a paused player keeps the last
                    // saved position. The loop still reschedules itself.
                    if (player.isPlaying) {
                        val currentPosition = player.currentPosition
                        // 更新观看进度，而不是创建一个新的记录
                        updateWatchRecordPosition(currentPosition)
                    }

                    // 每30秒更新一次
                    updateHandler?.postDelayed(this, 30000)
                } catch (e: Exception) {
                    Log.e("VideoPageRenderer", "更新观看记录失败", e)
                }
            }
        }

        // 启动定期更新
        updateRunnable?.let { updateHandler?.post(it) }
    }

    // 停止定期更新
    private fun stopPeriodicUpdate() {
        // The handler and runnable are nulled after removal. A runnable already executing then
        // finds updateHandler null and does not repost.
        updateRunnable?.let { updateHandler?.removeCallbacks(it) }
        updateHandler = null
        updateRunnable = null
    }

    // 更新观看记录位置
    private fun updateWatchRecordPosition(position: Long) {

        Log.d("VideoCapture","准备更新播放记录")
        val sharedPrefs = context.getSharedPreferences("watch_history", Context.MODE_PRIVATE)
        val gson = com.google.gson.Gson()

        // The key falls back from the played URL to the WebView URL, then to the empty string, and
        // must equal pageUrl in a saved record. Otherwise nothing is updated, since this method
        // never creates records.
        val currentUrl = currentPlayUrl ?: webView.url ?: ""

        try {
            val type = object : TypeToken<MutableList<WatchHistoryItem>>() {}.type
            val records = gson.fromJson<MutableList<WatchHistoryItem>>(
                sharedPrefs.getString("history_items", "[]"),
                type
            )

            // 查找相同URL的记录并更新
            val existingIndex = records.indexOfFirst { it.pageUrl == currentUrl }
            if (existingIndex != -1) {
                Log.d("VideoCapture","开始更新最新播放进度")
                // 获取现有记录
                val existingRecord = records[existingIndex]

                // 更新记录的观看进度
                val updatedRecord = existingRecord.copy(
                    playPosition = position
                )

                records[existingIndex] = updatedRecord
                sharedPrefs.edit().putString("history_items", gson.toJson(records)).apply()
                Log.d("VideoCapture", "已更新观看进度: $position")

                // 保存当前视频的记录ID和URL
                val videoStateSharedPrefs = context.getSharedPreferences("video_state", Context.MODE_PRIVATE)
                // This is only written when a matching history record exists, so the last-playing
                // state always points at a stored record.
                videoStateSharedPrefs.edit().apply {
                    putString("last_playing_record_id", records[existingIndex].id)
                    putString("last_playing_url", currentUrl)
                    apply()
                }
                Log.d("VideoPageRenderer", "已保存视频状态ID: ${records[existingIndex].id}")
            }
        } catch (e: Exception) {
            Log.e("VideoPageRenderer", "更新观看进度失败", e)
        }
    }

    /**
     * 处理普通网页的视频检测
     */
    fun processVideoPage(url: String) {

        Log.d("VideoPageRenderer", "非搜索结果页，进行视频检测")

        // The referer is computed for every page, not only media URLs, and is passed to the player
        // with the URL.
        refererOfUrl = updateRefererFromUrl(url)

        // This is a plain substring test, so a query string containing ".mp4" also triggers
        // playback.
        if (url.contains(".m3u8") || url.contains(".mp4")) {
            currentPlayUrl = url
            detectedVideoUrl = url

            // 获取WebViewActivity并更新状态
            (context as? WebViewActivity)?.apply {
                hideOnlyNavigation()
                // 设置视频内容状态为true
                setHasVideoContent(true)
                // 设置进入视频模式状态为true
                setInVideoMode(true)
                // 更新按钮状态
                updateAnalyzeButtonState()
            }

            showBasicVideoLayout()


            getVideoPlayer().playVideo(url, refererOfUrl)

            // 创建基本的视频数据（因为直接获得视频链接，没有集数和来源信息）
            val basicVideoData = VideoData(
                title = "极速解析播放",
                sources = listOf(
                    VideoSource(
                        name = "默认线路",
                        episodes = emptyList()
                    )
                )
            )

            // 显示视频内容
            showVideoContent(basicVideoData)
        }
    }

    /**
     * 处理本地视频
     * @param localPath 本地视频路径
     * @param title 视频标题
     */
    fun processLocalVideo(localPath: String, title: String) {
        Log.d("VideoPageRenderer", "开始播放本地视频:  ${localPath}")

        newTitleInfo = title
        currentPlayUrl = localPath
        detectedVideoUrl = localPath
        refererOfUrl = null

        // Segments from the previous video are cleared before loading those stored for this local
        // path.
        clearAdSegments()

        loadAdSegmentsFromLocal(localPath)


        (context as? WebViewActivity)?.apply {
            hideOnlyNavigation()
            setHasVideoContent(true)
            setInVideoMode(true)
            updateAnalyzeButtonState()
        }

        showBasicVideoLayout()
        //这里从收藏夹中和播放历史中分别找出 本地视频中保存的播放时间

        // 获取收藏夹中的项
        val favoriteItems = run {
            val sharedPrefs = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)
            val gson = com.google.gson.Gson()
            val type = object : com.google.gson.reflect.TypeToken<List<FavoriteItem>>() {}.type
            gson.fromJson<List<FavoriteItem>>(
                sharedPrefs.getString("favorite_items", "[]"),
                type
            )
        }.find { it.pageUrl == currentPlayUrl }

        // 获取历史记录中的项
        val historyItems = run {
            val sharedPrefs = context.getSharedPreferences("watch_history", Context.MODE_PRIVATE)
            val gson = com.google.gson.Gson()
            val type = object : TypeToken<List<WatchHistoryItem>>() {}.type
            gson.fromJson<List<WatchHistoryItem>>(
                sharedPrefs.getString("history_items", "[]"),
                type
            )
        }.find { it.pageUrl == currentPlayUrl }

        // 优先使用收藏中的播放时间，其次使用历史记录中的播放时间
        playPosition = when {
            favoriteItems != null -> {
                Log.d("playPosition", "使用收藏夹中的播放时间：${favoriteItems.playPosition}")
                favoriteItems.playPosition
            }
            historyItems != null -> {
                Log.d("playPosition", "使用历史记录中的播放时间：${historyItems.playPosition}")
                historyItems.playPosition
            }
            else -> {
                Log.d("playPosition", "没有找到播放时间记录，使用默认值 0")
                0L
            }
        }

        getVideoPlayer().playLocalVideo(localPath)
        // The seek is issued right after playback starts, using the position chosen above.
        throttledSeek(playPosition)
        // 优先使用历史记录中的标题，否则使用传入的标题
        val historyTitle = historyItems?.title ?: title

        // 创建基本的视频数据（本地视频通常是单个视频，不需要多条线路）
        val basicVideoData = VideoData(
            title = historyTitle,
            sources = listOf(
                VideoSource(
                    name = "本地视频",
                    episodes = emptyList()
                )
            )
        )

        // 显示视频内容
        showVideoContent(basicVideoData)

        // 设置标题并隐藏下载按钮
        (context as? android.app.Activity)?.apply {
            runOnUiThread {
                titleTextView.text = title
                downloadButton.visibility = View.GONE
            }
        }
    }

    /**
     * 从URL中提取baseUrl作为Referer，提取失败时返回原URL
     */
    private fun updateRefererFromUrl(url: String): String {
        return try {
            // 使用正则表达式提取baseUrl
            val regex = "(https?://[^/]+)".toRegex()
            regex.find(url)?.value ?: url
        } catch (e: Exception) {
            Log.e("VideoSourceParser", "提取baseUrl失败", e)
            url
        }
    }

    /**
     * 根据需要显示纯净模式对话框，否则直接执行 onContinue
     */
    private fun showCleanModeDialogIfNeeded(onContinue: () -> Unit) {
        val sharedPrefs = context.getSharedPreferences("clean_mode_prefs", Context.MODE_PRIVATE)
        val isDefaultEnabled = sharedPrefs.getBoolean("clean_mode_default_enabled", false)

        // Once the user has chosen to always enable, no dialog is shown and playback continues
        // immediately.
        if (isDefaultEnabled) {
            onContinue()
            return
        }

        // Any tips dialog already showing is dismissed first, so two dialogs never stack.
        if (isCleanModeTipsShowing) {
            dismissCleanModeTipsDialog()
        }

        // 填充自定义布局
        val dialogView = LayoutInflater.from(context).inflate(R.layout.layout_clean_mode_dialog, null)
        val cleanModeTipsDialog = Dialog(context).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(dialogView)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The dialog is not cancelable. If the checkbox view is missing, no buttons get
            // listeners and the dialog cannot be closed from inside it.
            setCancelable(false)
        }

        // 默认开启选择框，存在时才设置按钮逻辑
        val cbDefaultEnable = dialogView.findViewById<CheckBox>(R.id.cbDefaultEnable)
        cbDefaultEnable?.let { checkbox ->
            // 继续播放按钮逻辑
            dialogView.findViewById<TextView>(R.id.btnContinue)?.setOnClickListener {
                // Both buttons store the checkbox state. Only "continue" runs onContinue, while
                // "visit original" leaves video mode instead.
                sharedPrefs.edit().putBoolean("clean_mode_default_enabled", checkbox.isChecked).apply()
                cleanModeTipsDialog.dismiss()
                onContinue()
            }

            // 访问原页逻辑：仅设置后不继续执行 onContinue()
            dialogView.findViewById<TextView>(R.id.tvVisitOriginal)?.setOnClickListener {
                sharedPrefs.edit().putBoolean("clean_mode_default_enabled", checkbox.isChecked).apply()
                cleanModeTipsDialog.dismiss()
                // 这里不调用 onContinue()
                (context as? WebViewActivity)?.exitVideoMode()
            }
        }

        cleanModeTipsDialog.show()

        UmengManger.onParamsShowEvent(
            context, "pop_show", mutableMapOf(
                "popid" to "clearmode_open"
            )
        )
    }


    private fun showBasicVideoLayout() {

        // 禁用 WebView 的下拉刷新功能
        val parent = rootView.parent
        // Pull-to-refresh is turned off so swipes on the player do not reload the page underneath.
        if (parent is SwipeRefreshLayout) {
            parent.isEnabled = false
        }

        // 停止所有视频播放
        (context as? WebViewActivity)?.stopAllVideoPlayback()

        // 隐藏重新搜索按钮
        if (retrySearchButton.visibility == View.VISIBLE) {
            retrySearchButton.visibility = View.GONE
        }

        // 显示视频内容，并确保它显示在最上层
        (context as? Activity)?.runOnUiThread {
            // 明确重置WebView的Z轴位置
            webView.apply {
                elevation = 0f
                translationZ = 0f
            }

            // 确保视频布局添加到容器
            if (videoLayout?.parent == null) {
                rootView.addView(videoLayout)
            }

            // 确保控件可见并置顶
            videoLayout?.apply {
                visibility = View.VISIBLE
                // Maximum elevation and translationZ keep these views drawn above the WebView,
                // whose values were reset to 0 just above.
                elevation = Float.MAX_VALUE
                translationZ = Float.MAX_VALUE
                bringToFront()
            }

            // 确保视频容器可见并置顶
            videoContainer.apply {
                visibility = View.VISIBLE
                elevation = Float.MAX_VALUE
                translationZ = Float.MAX_VALUE
                bringToFront()
            }

            // 确保播放器视图可见并置顶
            playerView.apply {
                visibility = View.VISIBLE
                elevation = Float.MAX_VALUE
                translationZ = Float.MAX_VALUE
                bringToFront()
            }

            // 确保加载动画可见并置顶
            loadingView?.apply {
                visibility = View.VISIBLE
                elevation = Float.MAX_VALUE
                translationZ = Float.MAX_VALUE
                bringToFront()
                // 启动加载动画
                startLoadingAnimation()
            }

            // 加载错误视图置顶，但初始状态为隐藏
            loadingErrorView?.apply {
                // The error view is stacked on top in advance but starts hidden, so showing it
                // later needs only a visibility change.
                visibility = View.GONE
                elevation = Float.MAX_VALUE
                translationZ = Float.MAX_VALUE
                bringToFront()
            }

            // 重新显示控制工具栏
            controlToolbar.visibility = View.VISIBLE
            titleTextView.visibility = View.VISIBLE
            titleTextView.text = "正在加载中···"
            updateFavoriteButtonState()
            sourceContainer.visibility = View.GONE
            episodeGrid.visibility = View.GONE

            adjustWebViewLayout(true)

            // 触发层级更新
            rootView.requestLayout()
            rootView.invalidate()

            // Local videos skip the clean mode dialog, and only online playback asks.
            if (isLocalVideo(detectedVideoUrl)){
                return@runOnUiThread
            }

            showCleanModeDialogIfNeeded(onContinue = {
            })
        }
    }


}
