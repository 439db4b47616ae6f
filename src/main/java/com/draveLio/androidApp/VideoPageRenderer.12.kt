package com.draveLio.androidApp

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.TextureView
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.draveLio.androidApp.adapter.VideoEpisodeAdapter
import com.draveLio.androidApp.adapter.VideoSourceAdapter
import com.draveLio.androidApp.model.FavoriteItem
import com.draveLio.androidApp.umeng.UmengManger
import java.io.File
import java.io.FileOutputStream

class VideoPageRenderer(
    private val context: Context,
    private val webView: WebView,
) {
    private val adSegments = mutableListOf<AdSegment>()
    private var hasCreatedWatchRecord = false

    private var videoLayout: View? = null
    private val sourceAdapter = VideoSourceAdapter()
    private val episodeAdapter = VideoEpisodeAdapter()
    internal lateinit var playerView: PlayerView
    internal lateinit var videoContainer: FrameLayout
    private var isFullscreen = false
    private lateinit var titleTextView: TextView
    private var currentPlayUrl: String? = null
    private var cachedFrameBitmap: Bitmap? = null
    private var currentVideoData: VideoData? = null
    private var isFromFavorite = false





    /* 设置自定义控制条的监听 */
    private fun setupControlToolbar() {
        val prevEpisode = videoLayout?.findViewById<LinearLayout>(R.id.prevEpisode)
        prevEpisode?.setOnClickListener {
            val videoData = currentVideoData ?: run {
                showControlToast("网页加载较慢，请等待或返回重试")
                return@setOnClickListener
            }
            val sourcePos = sourceAdapter.currentPosition
            val episodePos = episodeAdapter.currentPosition

            // The episode position is treated as 1-based here: the target episode is read at
            // episodes[newPosition - 1]. For example, position 3 becomes 2, which plays
            // episodes[1]. A position of 1 or less counts as the first episode.
            val source = videoData.sources.getOrNull(sourcePos)
            if (source != null && episodePos > 1) {
                val newPosition = episodePos - 1
                episodeAdapter.currentPosition = newPosition
                val prevEpisode = source.episodes[newPosition - 1]
                showControlToast("正在切换至上一集...")
                handleEpisodePlay(prevEpisode.url, prevEpisode.title)
            } else {
                showControlToast("已经是第一集!")
            }
            // This event is sent on every tap, including taps that only show the first-episode
            // toast.
            UmengManger.playControlEvent(context, "previous")
        }

        val nextEpisode = videoLayout?.findViewById<LinearLayout>(R.id.nextEpisode)
        nextEpisode?.setOnClickListener {
            val videoData = currentVideoData ?: run {
                showControlToast("网页加载较慢，请等待或返回重试")
                return@setOnClickListener
            }
            val sourcePos = sourceAdapter.currentPosition
            val episodePos = episodeAdapter.currentPosition

            val source = videoData.sources.getOrNull(sourcePos)
            if (source != null && episodePos < source.episodes.size - 1) {
                val newPosition = episodePos + 1
                episodeAdapter.currentPosition = newPosition
                // Reading episodes[episodePos] with the old 1-based position gives the episode at
                // the new position. For example, position 2 becomes 3, which plays episodes[2].
                val nextEpisode = source.episodes[episodePos]
                showControlToast("正在切换至下一集...")
                handleEpisodePlay(nextEpisode.url, nextEpisode.title)
            } else {
                showControlToast("已经是最后一集!")
            }
            UmengManger.playControlEvent(context, "next")
        }
        // 收藏
        val favoriteBtn = videoLayout?.findViewById<LinearLayout>(R.id.favorite)
        favoriteBtn?.setOnClickListener {
            try {
                // Favorites are keyed by this URL. The played URL wins over the page URL, and if
                // both are null the key is the empty string.
                val currentUrl = currentPlayUrl ?: webView.url ?: ""
                if (checkIsFavorited(currentUrl)) {
                    // 取消收藏
                    removeFavorite(currentUrl)
                    showControlToast("已取消收藏")
                    UmengManger.playControlEvent(context, "unbookmark")
                } else {
                    // The position is read before the thumbnail is written, so the saved
                    // playPosition is the moment of the tap.
                    val currentTime = getVideoPlayer().exoPlayer.currentPosition

                    if (cachedFrameBitmap == null) {
                        showControlToast("请等待视频开始播放后重试")
                    } else {
                        // The millisecond timestamp is both the item id and the thumbnail file
                        // name.
                        val id = System.currentTimeMillis().toString()
                        // The item gets its own copy, so recycling it below leaves
                        // cachedFrameBitmap usable for later favorites.
                        val thumbnail = cachedFrameBitmap?.copy(Bitmap.Config.ARGB_8888, true)
                        if (thumbnail != null && currentVideoData != null) {
                            // 保存缩略图
                            val file = File(
                                File(context.filesDir, "favorite_thumbnails").apply { mkdirs() },
                                "$id.jpg"
                            )

                            FileOutputStream(file).use { out ->
                                thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, out)
                            }

                            val item = FavoriteItem(
                                id = id,
                                title = titleTextView.text.toString(),
                                thumbnailPath = file.absolutePath,
                                pageUrl = currentUrl,
                                playPosition = currentTime,
                                timestamp = System.currentTimeMillis()
                            )
                            Log.d("playPosition", "添加到收藏的playPosition：${currentTime}" )
                            saveFavorite(item)
                            showControlToast("已添加到收藏")
                            UmengManger.playControlEvent(context, "bookmark")
                            updateFavoriteButtonState()
                            thumbnail.recycle()
                        }
                    }
                }
                // This runs on every path, including the toasts that add nothing, so the icon
                // always reflects storage after a tap.
                updateFavoriteButtonState()
            } catch (e: Exception) {
                Log.e("VideoPageRenderer", "添加收藏失败", e)
                showControlToast("链接不合规不支持收藏或稍后重试")
            }
        }
        // 横竖屏切换
        val fullscreenToggle = videoLayout?.findViewById<LinearLayout>(R.id.toolbarFullscreen)
        fullscreenToggle?.setOnClickListener {
            if (isFullscreen) {
                exitFullscreen()
            } else {
                // 确定屏幕方向
                val isPortrait = getVideoPlayer().isPortraitVideo()

                // 进入全屏，但要专门处理控制条显示
                enterFullscreen(isPortrait, false)
                UmengManger.playControlEvent(context, "fullscreen_toolbar")
            }
        }
    }

    /* 收藏-本地存储 */
    private fun saveFavorite(item: FavoriteItem) {
        val sharedPref = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)
        val gson = Gson()

        // 获取现有数据
        val json = sharedPref.getString("favorite_items", "[]")
        val type = object : TypeToken<MutableList<FavoriteItem>>() {}.type
        // If the stored JSON is not a list, this throws. In the click handler that ends in the
        // catch and the "not supported" toast.
        val items: MutableList<FavoriteItem> = gson.fromJson(json, type)

        // 检查是否已存在
        val existingIndex = items.indexOfFirst { it.pageUrl == item.pageUrl }
        // A favorite with the same pageUrl is replaced in place and keeps its list position. Only
        // new URLs go to the front.
        if (existingIndex != -1) {
            // 更新现有项目（包括播放位置）
            items[existingIndex] = item
        } else {
            // 添加新项目
            items.add(0, item)
        }

        // 限制最大数量
        if (items.size > 100) {
            // Thumbnail files of the trimmed items are deleted first, then the items are cut from
            // the list. Newest items sit at the front, so with 101 items only the item at index
            // 100, the oldest, is dropped.
            items.subList(100, items.size).forEach {
                File(it.thumbnailPath).delete()
            }
            // Clearing the subList view removes those entries from items itself.
            items.subList(100, items.size).clear()
        }

        // 保存数据
        sharedPref.edit().putString("favorite_items", gson.toJson(items)).apply()

    }

    private fun removeFavorite(pageUrl: String) {
        val sharedPref = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)
        val gson = Gson()

        // 获取现有数据
        val json = sharedPref.getString("favorite_items", "[]")
        val type = object : TypeToken<MutableList<FavoriteItem>>() {}.type
        val items: MutableList<FavoriteItem> = gson.fromJson(json, type)

        // 查找要删除的项目
        val itemToRemove = items.find { it.pageUrl == pageUrl }

        // 删除对应的缩略图和项目
        itemToRemove?.let {
            // 删除缩略图文件
            File(it.thumbnailPath).delete()
            // 从列表中移除
            items.remove(it)
            // 保存更新后的数据
            sharedPref.edit().putString("favorite_items", gson.toJson(items)).apply()

            // 在删除收藏时，若来源是收藏，需要更新设置
            if (isFromFavorite) {
                // Once a favorite is removed, the icon no longer stays filled just because
                // playback was opened from the favorites list.
                isFromFavorite = false
            }
        }
        updateFavoriteButtonState()
    }

    /**
     * Each call parses the full stored list again, so updateFavoriteButtonState reads preferences
     * twice.
     */
    private fun checkIsFavorited(pageUrl: String): Boolean {
        Log.d("FavoriteCheck", "Checking URL: $pageUrl")
        val sharedPref = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)
        val gson = Gson()

        val json = sharedPref.getString("favorite_items", "[]")
        val type = object : TypeToken<MutableList<FavoriteItem>>() {}.type
        val items: MutableList<FavoriteItem> = gson.fromJson(json, type)

        return items.any { it.pageUrl == pageUrl }
    }

    private fun updateFavoriteButtonState() {
        val currentUrl = currentPlayUrl ?: webView.url ?: ""
        // The icon is filled when playback came from favorites, even if the URL is not stored.
        val favoriteState = isFromFavorite || checkIsFavorited(currentUrl)
        val isInFavorites = checkIsFavorited(currentUrl)
        Log.d("Favorite状态：", "isFromFavorite: $isFromFavorite, 是否在收藏夹: $isInFavorites")
        (context as? Activity)?.runOnUiThread {
            videoLayout?.findViewById<ImageButton>(R.id.favoriteBtn)?.apply {
                setImageResource(if (favoriteState) R.drawable.ic_favorite_filled else R.drawable.ic_favorite)
            }
        }
    }

    private fun initializePlayer() {
        // Resetting this lets a new watch record be created once a newly initialised player
        // reaches READY.
        hasCreatedWatchRecord = false // 播放器初始化时重置标志记录
        val player = getVideoPlayer()

        player.setOnAdDetectedCallback { start, end, sourceId ->
            Log.d("AdSkip", "检测到广告:  ${start/1000}s - ${end/1000}s")
            // Segments are only appended here. Entries from earlier sources stay, tagged by
            // sourceId.
            adSegments.add(AdSegment(start, end, sourceId))
        }

        player.exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Capture waits 500 ms after READY, presumably so a frame has been rendered. It
                // only starts while no frame is cached, but repeated READY states before capture
                // can post it more than once.
                if (state == Player.STATE_READY && cachedFrameBitmap == null) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        Log.d("VideoCapture", "准备获取第一帧")
                        cacheVideoFrame()
                    }, 500)
                }

                // The duration check is started on every READY until hasCreatedWatchRecord is set
                // to true.
                if (state == Player.STATE_READY && !hasCreatedWatchRecord) {
                    Log.d("VideoCapture", "开始更新及时记录检查")
                    startWatchDurationCheck()
                }
            }
        })
    }

    /* 尝试获取缓存，方便收藏 */
    internal fun cacheVideoFrame(retryCount: Int = 0) {
        try {
            // 获取视频帧
            val textureView = TextureView(context).apply {
                // 确保 TextureView 有正确的尺寸
                layout(0, 0, playerView.width, playerView.height)
                Log.d("VideoCapture", "创建 TextureView, 宽度: ${playerView.width}, 高度: ${playerView.height}")
            }

            // 设置透明度为0，使其不可见
            textureView.alpha = 0f
            videoContainer.addView(textureView)

            // 获取播放器实例并设置视频输出
            val player = getVideoPlayer().exoPlayer
            // The listener does the actual capture and receives retryCount, so retries can come
            // back through this method.
            textureView.surfaceTextureListener = CacheVideoFrameListener(
                player, textureView, this, retryCount
            )
        } catch (e: Exception) {
            // Any failure here falls back to the default thumbnail instead of leaving the cache
            // empty.
            Log.e("VideoCapture", "缓存视频帧失败", e)
            createDefaultThumbnail()
        }
    }

    /* 保存缓存 */
    internal fun saveCachedFrame(bitmap: Bitmap) {
        try {
            val density = context.resources.displayMetrics.density
            // The frame is scaled to 90×50 dp. For example, at density 3.0 that is 270×150 px.
            cachedFrameBitmap = Bitmap.createScaledBitmap(
                bitmap,
                (90 * density).toInt(),
                (50* density).toInt(),
                true
            )
            Log.d("VideoCapture", "缓存帧已保存")
            // createScaledBitmap can return the same bitmap when the size already matches.
            // Recycling it in that case would invalidate the cache.
            if (bitmap !== cachedFrameBitmap) {
                bitmap.recycle()
            }
        } catch (e: Exception) {
            Log.e("VideoCapture", "保存缓存帧失败", e)
            createDefaultThumbnail()
        }
    }

}
