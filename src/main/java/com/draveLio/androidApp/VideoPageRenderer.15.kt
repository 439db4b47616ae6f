package com.draveLio.androidApp

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.draveLio.androidApp.adapter.VideoEpisodeAdapter
import com.draveLio.androidApp.adapter.VideoSourceAdapter
import com.draveLio.androidApp.model.FavoriteItem
import com.draveLio.androidApp.model.WatchHistoryItem

class VideoPageRenderer(
    private val context: Context,
    private val webView: WebView,
    private val rootView: ViewGroup
) {
    private lateinit var videoSourceParser: VideoSourceParser

    private var detectedVideoUrl: String? = null // 保存检测到的视频URL
    private lateinit var sourceAdapter: VideoSourceAdapter
    private lateinit var episodeAdapter: VideoEpisodeAdapter
    private var currentVideoData: VideoData? = null  // 当前视频数据

    // 视频控制相关的UI组件
    private var videoLayout: View? = null
    private lateinit var titleTextView: TextView
    private lateinit var currentTimeText: TextView
    private lateinit var totalTimeText: TextView
    private var playPosition: Long = 0L
    private lateinit var sourceContainer: RecyclerView
    private lateinit var episodeGrid: RecyclerView
    private lateinit var episodeCount: TextView
    private lateinit var episodeEmptyView: TextView
    private var currentPlayUrl: String? = null
    private var refererOfUrl: String? = null
    private var isCastingOverlayShowing = false
    private lateinit var castingOverlay: LinearLayout
    private var dataObserverHandler: Handler?=null
    private var startLoadDetailTime=0L
    private var lastLoadedEpisodeUrl: String? = null
    private var hasFindVideo=false
    private var isCastingMode=false
    private var episodeClickCount = 0
    private var newTitleInfo: String? = null
    /**
     * Pauses first, so the position returned is where playback stopped.
     */
    fun getPositionAndPause():Long{
        getVideoPlayer().getExoPlayer().pause()
        return getVideoPlayer().getExoPlayer().currentPosition
    }
    /**
     * Stores the URL that the URL poll in showVideoUI reads on its next check.
     */
    fun setDetectedVideo(url: String, referer:String) {
        detectedVideoUrl = url
        Log.d("设置referer","此时的视频url为："+url)
        if(url.contains("douyinvod")){
            refererOfUrl=url
        }else{
            refererOfUrl=referer
        }
    }

    /**
     * Each call resets the load timer and cancels any pending polls from an earlier call before
     * starting new ones, so only the latest page's checks run.
     */
    fun showVideoUI(isFromEpisodeClick: Boolean = false) {
        startLoadDetailTime=System.currentTimeMillis()
        if (videoLayout?.visibility != View.VISIBLE) {
            showBasicVideoLayout()
        }

        // 获取播放记录
        val gson = com.google.gson.Gson()

        // 从 favorites SharedPreferences 中获取
        val favoritesPrefs = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)
        val favoritesJson = favoritesPrefs.getString("favorite_items", "[]")
        val favoriteItems = gson.fromJson(favoritesJson, object : com.google.gson.reflect.TypeToken<List<FavoriteItem>>() {}.type) as List<FavoriteItem>
        val favoriteItem = favoriteItems.find { it.pageUrl == currentPlayUrl }

        // 从 watch_history SharedPreferences 中获取
        val historyPrefs = context.getSharedPreferences("watch_history", Context.MODE_PRIVATE)
        val historyJson = historyPrefs.getString("history_items", "[]")
        val historyItems = gson.fromJson(historyJson, object : com.google.gson.reflect.TypeToken<List<WatchHistoryItem>>() {}.type) as List<WatchHistoryItem>
        val historyItem = historyItems.find { it.pageUrl == currentPlayUrl }
        // 添加调试日志
        Log.d("HistoryDebug", "History list size: ${historyItems.size}")
        Log.d("HistoryDebug", "Current play URL: $currentPlayUrl")
        historyItems.forEachIndexed { index, item ->
            Log.d("HistoryDebug", "History item $index - URL: ${item.pageUrl}")
        }
        // A favorite's saved position wins over the history entry for the same pageUrl; if neither
        // has one, playback starts at 0. Both lookups match on currentPlayUrl, so a null
        // currentPlayUrl only matches entries whose pageUrl is null.
        playPosition = when {
            // 优先使用收藏夹里的播放时间
            favoriteItem?.playPosition != null -> {
                Log.d("playPosition", "使用收藏夹中的播放时间：${favoriteItem.playPosition}")
                favoriteItem.playPosition!!
            }
            // 如果没有收藏，使用历史记录里的播放时间
            historyItem?.playPosition != null -> {
                Log.d("playPosition", "使用历史记录中的播放时间：${historyItem.playPosition}")
                historyItem.playPosition!!
            }
            else -> {
                Log.d("playPosition", "没有找到播放时间记录，使用默认值 0")
                0L
            }
        }
        // The time labels and progress are cleared only when there is no history entry and no
        // video URL has been detected yet; otherwise the previous values stay until the player
        // updates them.
        if (historyItem == null) {
            if(detectedVideoUrl.isNullOrEmpty()){
                currentTimeText.text = null
                totalTimeText.text = null
                updateProgress(0f)
            }
        }
        // 开始轮询检查视频地址或者视频数据
        var videoInfoCheckCount = 0
        var videoDataCheckCount = 0
        // With a 500 ms delay between checks, 120 checks give about 60 seconds of waiting. Each
        // poller keeps its own counter against this limit.
        val MAX_CHECK_COUNT = 120 // 最多检查次数 (1分钟)
        // Cancels every pending check on the old handler before it is replaced. Without this, a
        // second call would leave the earlier pollers running alongside the new ones.
        dataObserverHandler?.removeCallbacksAndMessages(null)
        dataObserverHandler = Handler(Looper.getMainLooper())
        val videoUrlChecker = object : Runnable {
            override fun run() {
                // Playback and the seek to the saved position happen once, on the first check that
                // sees a non-empty URL, and that check does not reschedule itself.
                val videoUrl = getDetectedVideoUrl()
                if (!videoUrl.isNullOrEmpty()) {
                    if (isCastingMode) {  // 只有在投屏模式下才显示提示
                        showControlToast("点击 TV 按钮，可一键切换投屏");
                        // 当投屏模式开启时，如果浮层正显示，则隐藏它
                        if (isCastingOverlayShowing) {
                            castingOverlay.visibility = View.GONE
                        }
                    }
                    // The referer passed here was chosen in setDetectedVideo: for "douyinvod" URLs
                    // it is the video URL itself, otherwise the referer supplied by the caller.
                    getVideoPlayer().playVideo(videoUrl, refererOfUrl)
                    throttledSeek(playPosition)
                } else {
                    if (videoInfoCheckCount < MAX_CHECK_COUNT) {
                        Log.d("VideoPageRenderer", "等待视频地址，检查次数: ${++videoInfoCheckCount}")
                        dataObserverHandler?.postDelayed(this, 500)
                    } else {
                        Log.d("VideoPageRenderer", "等待视频地址超时")
                    }
                }
            }
        }
        // The first URL check runs on the next main-loop pass rather than synchronously inside
        // this call.
        dataObserverHandler?.post(videoUrlChecker)
        // 在主线程更新标题
        (context as? Activity)?.runOnUiThread {
            titleTextView.text = newTitleInfo
        }
        // 如果是从剧集点击进入的,不需要updateVideoContent
        if (isFromEpisodeClick) {
            // 如果是从剧集点击进, 不需要更新清爽页面剧集内容
            Log.d("VideoPageRenderer", "剧集点击，不需要再次更新清爽页面剧集内容")
        } else {
            // 非剧集点击,等待视频数据
            val videoDataChecker = object : Runnable {
                override fun run() {
                    val videoData = getCurrentVideoData()
                    // Polling waits for data that has episodes. If the limit is reached, whatever
                    // data is present at that point is still shown, even without episodes; if
                    // there is none, nothing is shown.
                    if (videoData?.hasEpisodes == true) {
                        Log.d("VideoPageRenderer", "检测到完整的视频数据，更新UI")
                        showVideoContent(videoData)
                    } else {
                        if (videoDataCheckCount < MAX_CHECK_COUNT) {
                            Log.d("VideoPageRenderer", "等待剧集数据，检查次数: ${++videoDataCheckCount}")
                            dataObserverHandler?.postDelayed(this, 500)
                        } else {
                            val latestVideoData = getCurrentVideoData()
                            if (latestVideoData != null) {
                                showVideoContent(latestVideoData)
                            }
                            Log.d("VideoPageRenderer", "等待剧集数据超时")
                        }
                    }
                }
            }
            dataObserverHandler?.post(videoDataChecker)
        }
    }


    /**
     * 显示具体的视频内容，包括标题，剧集列表，视频源等
     */
    private fun showVideoContent(videoData: VideoData) {
        Log.d("VideoPageRenderer", "开始显示具体视频内容: ${videoData.title}")
        try {
            (context as? Activity)?.runOnUiThread {
                // Saved inside the UI-thread block, so currentVideoData only changes on the main
                // thread.
                currentVideoData = videoData // 保存完整的视频数据

                // 更新剧集总数
                episodeCount.text = "共${videoData.totalEpisodes}集"
                sourceAdapter.updateSources(videoData.sources)
                // 初始化时隐藏容器
                sourceContainer.visibility = View.GONE
                episodeGrid.visibility = View.GONE

                // isEpisodesZero is computed but never read; the empty-state choice uses
                // hasEpisodes and isLocalVideo instead.
                val isEpisodesZero = videoData.sources.all { source -> source.episodes.isEmpty() }

                // 判断是否应该显示空状态
                val shouldShowEmpty = !currentVideoData!!.hasEpisodes &&
                        !isLocalVideo(currentPlayUrl)  // 使用 currentPlayUrl 来判断是否本地视频

                if (shouldShowEmpty) {
                    // 隐藏剧集网格，显示空状态
                    episodeGrid.visibility = View.GONE
                    episodeEmptyView.visibility = View.VISIBLE
                } else {
                    // 显示剧集网格
                    episodeGrid.visibility = View.VISIBLE
                    episodeEmptyView.visibility = View.GONE

                    // 更新剧集列表
                    videoData.sources.firstOrNull()?.let { firstSource ->
                        episodeAdapter.updateEpisodes(firstSource.episodes)
                        // The click count restarts whenever the episode list is replaced from the
                        // first source.
                        episodeClickCount = 0  // 重置点击计数
                    }
                }

                // 确保容器可见性和层级
                sourceContainer.apply {
                    // This block runs after the empty-state branch and sets both lists to VISIBLE,
                    // so the episode grid is shown here even when the empty view was just made
                    // visible.
                    visibility = View.VISIBLE
                    elevation = 2f // 确保源列表在剧集列表上方
                    bringToFront()
                }

                episodeGrid.apply {
                    visibility = View.VISIBLE
                    elevation = 1f
                }

                // 确保容器可见性正确设置
                rootView.post {
                    sourceContainer.requestLayout()
                    episodeGrid.requestLayout()
                    rootView.invalidate()
                }
            }
        } catch (e: Exception) {
            Log.e("VideoPageRenderer", "显示视频内容时出错", e)
            hideVideoLayout()
        }
    }

    fun retryParseVideoSources(url:String) {
        // A re-parse runs only when there are no sources yet; existing sources are never replaced
        // by this call.
        if (currentVideoData?.sources.isNullOrEmpty()) {
            Log.d("VideoPageRenderer", "视频源为空，开始重新解析")
            videoSourceParser.parseVideoSources(webView, url) { videoSourceData ->
                (context as? Activity)?.runOnUiThread {
                    // Replaces the whole VideoData, keeping the URL detected so far as
                    // detectedUrl.
                    currentVideoData = VideoData(
                        title = videoSourceData.title,
                        sources = videoSourceData.sources,
                        detectedUrl = detectedVideoUrl
                    )

                    Log.d("VideoPageRenderer", "重试解析视频源完成")
                    if (currentVideoData?.hasEpisodes == true) {
                        // 从 .html 文件获取 url
                        val episodeUrl = currentVideoData?.sources
                            ?.firstOrNull()
                            ?.episodes
                            ?.find { it.url.endsWith(".html", ignoreCase = true) }
                            ?.url
                        if (episodeUrl.isNullOrEmpty()) {
                            Log.d("VideoPageRenderer", "无法获取视频URL：未找到.html文件")
                        } else {
                            // 检查是否需要加载新URL
                            if (episodeUrl != lastLoadedEpisodeUrl && !hasFindVideo) {  // 如果URL不同于上次加载的，才执行加载
                                webView.loadUrl(episodeUrl)
                                lastLoadedEpisodeUrl = episodeUrl  // 更新上次加载的URL
                                Log.d("VideoPageRenderer", "加载视频URL: $episodeUrl")

                                // 通知 WebViewActivity 进入视频模式
                                (context as? WebViewActivity)?.apply {
                                    setEnterByEpisodeDetected(true)
                                    enterVideoMode()
                                }
                            } else {
                                Log.d("VideoPageRenderer", "URL相同，跳过重复加载: $episodeUrl")
                            }
                        }
                    }
                }
            }
        }
    }


}
