package com.draveLio.androidApp

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.PopupWindow
import android.widget.TextView
import androidx.media3.common.Player
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.draveLio.androidApp.model.WatchHistoryItem
import java.io.File
import java.io.FileOutputStream

// This file holds part of the class VideoPageRenderer: the ad-skip prompts, loading of ad
// segments from local storage, the default thumbnail and black-frame check, and the watch record.
// Members declared in other parts that this code uses:
//   private fun getVideoPlayer(): VideoPlayer
//   private fun throttledSeek(positionMs: Long)
//   fun showCustomPopupNotification(message: String)
//   fun showControlToast(message: String)
//   private fun saveWatchRecord(record: WatchHistoryItem)
//   private fun startPeriodicUpdate()
//   private class AdSegment
class VideoPageRenderer(
    private val context: Context,
    private val webView: WebView,
    private val isIncognito: Boolean
) {
    // 视频数据和解析结果
    private var currentVideoData: VideoData? = null
    private var currentPlayUrl: String? = null

    // 广告跳过相关变量
    private var adSkipPopup: PopupWindow? = null
    private val adSegments = mutableListOf<AdSegment>()

    private var watchDurationCheckHandler: Handler? = null// 延迟处理器
    private var hasCreatedWatchRecord = false // 标记是否已创建记录
    private var cachedFrameBitmap: Bitmap? = null// 缓存的视频帧
    private var newTitleInfo: String? = null// 优化后的标题信息

    /**
     * 检查并显示广告跳过提示
     */
    private fun checkAndShowAdSkipPrompt(currentPositionMs: Long) {
        // Every call visits segments in list order and stops at the first one that seeks or
        // schedules a seek, so the remaining segments are handled on later ticks.
        for (ad in adSegments) {
            // 情况1：播放位置已经过了这个广告区间，重置提示标记
            if (currentPositionMs > ad.endMs + 2000 && ad.hasShownPrompt) {
                ad.hasShownPrompt = false  // 重置，允许下次再提示
                Log.d("AdSkip", "🔄 重置广告标记:  ${ad.startMs/1000}s-${ad.endMs/1000}s")
                continue
            }

            // 情况2：当前正在广告区间内（最高优先级）
            if (currentPositionMs >= ad.startMs &&
                currentPositionMs < ad.endMs &&
                !ad.hasShownPrompt) {

                // The flag is set before seeking, so a failed seek still counts as handled until
                // the position passes endMs + 2000.
                ad.hasShownPrompt = true

                // 立即跳过，不显示提示
                try {
                    val exoPlayer = getVideoPlayer().getExoPlayer()
                    // No seek happens in the idle state, but the flag stays set, so this segment
                    // is not retried in this pass.
                    if (exoPlayer.playbackState != Player.STATE_IDLE) {
                        throttledSeek(ad.endMs)
                        //  跳过后显示通知
                        showCustomPopupNotification("检测到${ad.durationSec}秒广告，正在跳过···")
                        Log.d("AdSkip", "⚡ 立即跳过广告（用户在广告内）:  ${currentPositionMs/1000}s → ${ad.endMs/1000}s")
                    }
                } catch (e: Exception) {
                    Log.e("AdSkip", "❌ 跳过广告失败", e)
                }
                break
            }

            // 情况3：广告即将开始（2~5秒内）且未提示过
            val timeUntilAd = ad.startMs - currentPositionMs
            // The window is exclusive of 2000 ms, so a segment that first comes into view at 2 s
            // or less gets no early notice. It is caught by the in-segment branch once playback
            // reaches startMs.
            if (timeUntilAd in 2001..5000 && !ad.hasShownPrompt) {

                ad.hasShownPrompt = true

                // 不显示弹窗，只显示通知
                showCustomPopupNotification("检测到${ad.durationSec}秒广告，即将自动跳过···")

                // 延迟到广告开始前1秒自动跳过
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        val exoPlayer = getVideoPlayer().getExoPlayer()
                        // Playback can be seeked or paused during the delay. The currentPosition
                        // check keeps the seek from jumping backwards when playback is already
                        // past endMs.
                        if (exoPlayer.playbackState != Player.STATE_IDLE &&
                            exoPlayer.currentPosition < ad.endMs) {

                            throttledSeek(ad.endMs)
                            showCustomPopupNotification("小夸已自动跳过广告")
                            Log.d("AdSkip", "✅ 延迟跳过广告:  ${exoPlayer.currentPosition/1000}s → ${ad.endMs/1000}s")
                        }
                    } catch (e: Exception) {
                        Log.e("AdSkip", "❌ 延迟跳过失败", e)
                    }
                }, (timeUntilAd - 1000).coerceAtLeast(0L))

                Log.d("AdSkip", """
                    ⏰ 提前${timeUntilAd/1000}秒提示:  
                    - 广告位置: ${ad.startMs/1000}s - ${ad.endMs/1000}s
                    - 当前位置: ${currentPositionMs/1000}s
                """.trimIndent())
                break
            }
        }
    }


    /**
     * 显示广告跳过对话框
     */
    private fun showAdSkipDialog(ad: AdSegment) {
        // Only an Activity context can host the popup. Any other context quietly does nothing.
        val activity = context as? Activity ?: return
        if(activity.isFinishing || activity.isDestroyed){
            Log.w("AdSkip","Activity 已销毁")
            return
        }


        activity.runOnUiThread {
            try {
                // 关闭之前的弹窗
                adSkipPopup?.dismiss()
                // 使用 LayoutInflater 加载自定义布局
                val inflater = LayoutInflater.from(context)
                // Inflating with a null root means the layout's root LayoutParams are not applied.
                // The popup size comes from the WRAP_CONTENT values passed below.
                val contentView = inflater.inflate(R.layout.layout_ad_skip_prompt, null)
                // 找到布局中的控件
                val tvMessage = contentView.findViewById<TextView>(R.id.tvAdMessage)
                val btnContinue = contentView.findViewById<Button>(R.id.btnContinue)
                val btnSkip = contentView.findViewById<Button>(R.id.btnSkip)
                // 设置广告时长
                tvMessage.text = "检测到${ad.durationSec}秒广告"
                // 创建 PopupWindow
                adSkipPopup = PopupWindow(
                    contentView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true
                ).apply {
                    // 设置点击外部可关闭
                    isOutsideTouchable = true
                    // 设置焦点
                    isFocusable = true
                    // 设置透明背景
                    setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    // 关键：提高弹窗层级，确保显示在最顶层
                    elevation = 20000.0f
                }
                // 设置按钮点击事件
                btnContinue.setOnClickListener {
                    Log.d("AdSkip", "用户选择继续播放")
                    adSkipPopup?.dismiss()
                    adSkipPopup = null
                }
                btnSkip.setOnClickListener {
                    Log.d("AdSkip", "用户选择跳过广告")
                    // 执行跳过
                    throttledSeek(ad.endMs)
                    // 显示跳过提示
                    showControlToast("已跳过广告")
                    adSkipPopup?.dismiss()
                    adSkipPopup = null
                }
                // 显示弹窗
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            // 使用 decorView 作为 anchor，确保最高层级
                            val decorView = activity.window.decorView as ViewGroup
                            adSkipPopup?.showAtLocation(
                                decorView,
                                Gravity.CENTER,
                                0,
                                0
                            )
                            Log.d("AdSkip", "✅ 弹窗已显示")

                            // 5秒后自动关闭
                            Handler(Looper.getMainLooper()).postDelayed({
                                // The auto-close check tests only adSkipPopup, which may be a
                                // newer popup by then. That newer popup is then closed earlier
                                // than 5 s after it appears.
                                if (adSkipPopup?.isShowing == true) {
                                    Log.d("AdSkip", "自动关闭弹窗")
                                    adSkipPopup?.dismiss()
                                    adSkipPopup = null
                                }
                            }, 5000)
                        }
                    } catch (e: Exception) {
                        Log.e("AdSkip", "显示弹窗失败", e)
                    }
                }, 100)
            } catch (e: Exception) {
                Log.e("AdSkip", "创建弹窗失败", e)
            }
        }
    }



    /**
     * 从本地文件加载广告标记
     */
    private fun loadAdSegmentsFromLocal(localPath: String) {
        try {
            val videoFile = File(localPath)
            val parentDir = videoFile.parentFile ?: run {
                Log.d("AdSegments", "父目录为空，跳过广告标记加载")
                return
            }

            // 提取 downloadId
            val videoNameWithoutExt = videoFile.nameWithoutExtension
            // The id is the digits after the last underscore in the file name. For
            // "movie_1234.mp4" it is "1234", and the markers are read from
            // segments_1234/go_segments.json next to the file.
            val downloadId = videoNameWithoutExt.substringAfterLast("_")

            // A name with no underscore yields the whole name, which passes here only if it is all
            // digits.
            if (downloadId.isEmpty() || !downloadId.all { it.isDigit() }) {
                Log.d("AdSegments", "无法提取 downloadId: $videoNameWithoutExt")
                return
            }

            // 查找 segments 文件夹
            val segmentsDir = File(parentDir, "segments_$downloadId")
            if (!segmentsDir.exists() || !segmentsDir.isDirectory) {
                Log.d("AdSegments", "segments 目录不存在: ${segmentsDir.absolutePath}")
                return
            }

            // 查找广告标记文件
            val adSegmentsFile = File(segmentsDir, "go_segments.json")
            if (!adSegmentsFile.exists()) {
                Log.d("AdSegments", "广告标记文件不存在: ${adSegmentsFile.absolutePath}")
                return
            }

            // 读取 JSON 内容
            val jsonContent = adSegmentsFile.readText()

            // 解析 JSON
            val gson = Gson()
            val type = object : TypeToken<List<Map<String, Long>>>() {}.type
            // Each JSON entry is a map of field name to Long. Missing fields default to 0 below,
            // so an entry with no endMs has endMs 0 and can never match the in-segment check.
            val adList: List<Map<String, Long>> = gson.fromJson(jsonContent, type)

            // 转换为 AdSegment 列表
            for (ad in adList) {
                val startMs = ad["startMs"] ?: 0L
                val endMs = ad["endMs"] ?: 0L
                val durationSec = (ad["durationSec"] ?: 0L).toInt()

                // Segments are appended, not replaced. Loading twice without clearAdSegments
                // duplicates every entry.
                adSegments.add(AdSegment(
                    startMs = startMs,
                    endMs = endMs,
                    durationSec = durationSec,
                    hasShownPrompt = false
                ))
            }

            Log.d("AdSegments", "✅ 已加载本地广告标记: ${adSegments.size} 个")

            // 显示通知
            if (adSegments.isNotEmpty()) {
                showCustomPopupNotification("检测到 ${adSegments.size} 处广告，将为您自动跳过")
            }

        } catch (e: Exception) {
            // Any read or parse failure leaves whatever segments were added before the exception
            // in place.
            Log.e("AdSegments", "❌ 加载本地广告标记失败", e)
        }
    }

    /**
     * 清理广告标记
     */
    private fun clearAdSegments() {
        adSegments.clear()
        adSkipPopup?.dismiss()
        adSkipPopup = null
    }

    /**
     * 创建默认缩略图
     */
    private fun createDefaultThumbnail() {
        try {
            // The size is 90x50 dp converted to pixels. At density 2.0 this gives 180x100.
            val width = (90 * context.resources.displayMetrics.density).toInt()
            val height = (50 * context.resources.displayMetrics.density).toInt()

            // 创建深灰色背景
            cachedFrameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                eraseColor(Color.parseColor("#1A1A1A")) // 深灰色背景
            }

            Log.d("VideoCapture", "已创建默认缩略图")

        } catch (e: Exception) {
            Log.e("VideoCapture", "创建默认缩略图失败", e)
        }
    }

    /**
     * 黑帧检测
     */
    private fun isBlackFrame(bitmap: Bitmap): Boolean {
        // 采样多个点检查 RGB 值
        val samplePoints = 9  // 3x3 网格
        // Samples are stored at index x*3 + y. Only the all() check reads them, so the order does
        // not matter.
        val pixels = IntArray(samplePoints)

        val width = bitmap.width
        val height = bitmap.height

        // 采样点位置（避免边缘）
        for (x in 0..2) {
            for (y in 0..2) {
                // Points at 1/4, 2/4 and 3/4 of each dimension stay inside the bitmap for any size
                // of at least 1 pixel. For width 100 they are x = 25, 50 and 75.
                val posX = (x + 1) * width / 4
                val posY = (y + 1) * height / 4
                pixels[x * 3 + y] = bitmap.getPixel(posX, posY)
            }
        }

        // 检查是否所有采样点都是黑色
        return pixels.all { pixel ->
            val red = Color.red(pixel)
            val green = Color.green(pixel)
            val blue = Color.blue(pixel)
            // The frame counts as black only if every sample has all channels below 30. Alpha is
            // ignored, so a fully transparent frame also counts.
            red < 30 && green < 30 && blue < 30
        }
    }

    /**
     * 开始观看时长检测
     */
    private fun startWatchDurationCheck() {
        // In incognito mode polling never starts, and createOrUpdateWatchRecord checks again
        // independently.
        if (isIncognito) return
        // Each retry replaces the handler field with a new Handler, so the field only tracks the
        // most recent one.
        watchDurationCheckHandler = Handler(Looper.getMainLooper())

        // The check re-posts itself every 1 s until playback is running past 3 s. It keeps polling
        // for as long as that condition does not hold.
        watchDurationCheckHandler?.postDelayed({
            // 检查视频播放状态
            val exoPlayer = getVideoPlayer().getExoPlayer()
            if (exoPlayer.isPlaying && exoPlayer.currentPosition > 3000) { // 至少播放3秒
                // 提前创建记录，避免后续元素丢失
                createOrUpdateWatchRecord()
                hasCreatedWatchRecord = true
                // 开始定期更新
                startPeriodicUpdate()
            } else {
                // 继续等待播放
                startWatchDurationCheck()
            }
        }, 1000) // 初始延迟1秒检查
    }

    /**
     * 创建或更新观看记录
     */
    private fun createOrUpdateWatchRecord() {
        try {
            // 【隐私保护】：无痕模式下绝对不创建观看记录
            if (isIncognito) {
                Log.d("VideoPageRenderer", "无痕模式下不创建观看记录")
                // 🔥 不显示提示，避免打扰用户
                return
            }

            if (currentVideoData == null) {
                return
            }

            val currentBitmap = cachedFrameBitmap
            if (currentBitmap == null) {
                Log.d("VideoPageRenderer", "没有可用的视频缩略图，跳过创建观看记录")
                return
            }

            // 生成唯一ID
            val historyId = System.currentTimeMillis().toString()

            // 保存缩略图到文件
            val thumbnailDir = File(context.filesDir, "history_thumbnails")
            thumbnailDir.mkdirs()
            val thumbnailFile = File(thumbnailDir, "$historyId.jpg")

            // 复制 Bitmap 数据，避免被回收后无法使用
            val copiedBitmap = currentBitmap.copy(Bitmap.Config.ARGB_8888, true)
            // Bitmap.copy returns null on failure, for example for a recycled source or out of
            // memory.
            if (copiedBitmap == null) {
                Log.d("VideoPageRenderer", "复制缩略图失败")
                return
            }

            try {
                // 保存缩略图
                FileOutputStream(thumbnailFile).use { out ->
                    copiedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
                }
                val thumbnailPath = thumbnailFile.absolutePath

                // 创建观看记录
                val playUrl = currentPlayUrl ?: webView.url ?: ""
                val watchRecord = WatchHistoryItem(
                    id = historyId,
                    title = newTitleInfo,
                    thumbnailPath = thumbnailPath,
                    videoUrl = playUrl,
                    watchPosition = getVideoPlayer().getExoPlayer().currentPosition,
                    watchTime = System.currentTimeMillis()
                )

                // 保存记录
                saveWatchRecord(watchRecord)
                Log.d("VideoPageRenderer", "已创建/更新观看记录: ${watchRecord.title}")


            } catch (e: Exception) {
                Log.e("VideoPageRenderer", "保存观看记录失败", e)
                // The thumbnail is deleted only on failure, so a saved record always points to an
                // existing file.
                thumbnailFile.delete()
            } finally {
                // 关键：一定要回收复制的 Bitmap
                copiedBitmap.recycle()
            }

        } catch (e: Exception) {
            Log.e("VideoPageRenderer", "创建观看记录失败", e)
        }
    }


}
