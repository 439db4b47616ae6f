/*
 * Keeps the download task list as one JSON array in SharedPreferences, with an in-memory copy that
 * every read and write goes through, and runs each task as a unique WorkManager job named and
 * tagged by the task id. addDownload rejects or revives tasks with the same URL, builds the target
 * path, saves the item and calls startDownload, which queues the worker and marks the task
 * DOWNLOADING. Workers report back through updateDownloadProgress and updateDownloadStatus, which
 * patch the cache and notify listeners. Removal cancels work by tag, drops the item from the list
 * first, and deletes files either inline or on a background thread.
 */
package com.draveLio.androidApp.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import android.util.Log
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.draveLio.androidApp.model.DownloadItem
import com.draveLio.androidApp.model.DownloadProgressStore
import com.draveLio.androidApp.model.DownloadStatus
import java.io.File

class DownloadManager private constructor(private val context: Context) {

    /**
     * Holds the JSON task list under KEY_DOWNLOADS and one referer_<id> entry for each task
     * started with a referer.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    private val listeners = mutableListOf<DownloadListener>()
    /**
     * Null means the list has not been loaded yet. Once set, it can hold progress values that were
     * never written back to prefs.
     */
    private var cachedDownloads: MutableList<DownloadItem>? = null
    // 🔥 记录已暂停的任务 ID
    private val pausedDownloads = mutableSetOf<String>()

    /**
     * onDownloadListChanged fires on every saveDownloads call, including the one inside each
     * status change, so status listeners also see a list change.
     */
    interface DownloadListener {
        fun onDownloadProgress(id: String, downloadedSize: Long, totalSize: Long, speed: String)
        fun onDownloadStatusChanged(id: String, status: DownloadStatus)
        fun onDownloadListChanged()
    }

    /**
     * A listener that is already registered is not added twice, so each event reaches it only
     * once.
     */
    fun addListener(listener: DownloadListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: DownloadListener) {
        listeners.remove(listener)
    }

    /**
     * Both paths return a list detached from the cache: a toList copy when cached, or the parsed
     * list when loading, since the cache gets its own toMutableList copy.
     */
    fun getAllDownloads(): List<DownloadItem> {
        // 先尝试从缓存获取
        val cached = cachedDownloads
        if (cached != null) {
            return cached.toList()
        }

        // 缓存没有才读 SharedPreferences
        val json = prefs.getString(KEY_DOWNLOADS, null) ?: return emptyList()
        val type = object : TypeToken<List<DownloadItem>>() {}.type
        // Gson returns null for JSON such as "null", and that case is treated as an empty list.
        val downloads = gson.fromJson<List<DownloadItem>>(json, type) ?: emptyList()
        cachedDownloads = downloads.toMutableList()
        return downloads
    }

    fun getDownloadById(id: String): DownloadItem? {
        return getAllDownloads().find { it.id == id }
    }

    /**
     * apply() writes to disk asynchronously, but the cache is replaced at once, so later reads in
     * this process see the new list straight away.
     */
    private fun saveDownloads(downloads: List<DownloadItem>) {
        val json = gson.toJson(downloads)
        prefs.edit().putString(KEY_DOWNLOADS, json).apply()
        // 同步更新缓存
        cachedDownloads = downloads.toMutableList()
        // 📌 通知列表已完全改变
        listeners.forEach { it.onDownloadListChanged() }
    }

    /**
     * 清空缓存
     */
    fun clearCache() {
        // The next getAllDownloads re-reads prefs, so progress that was only held in the cache is
        // dropped.
        cachedDownloads = null
    }

    /**
     * 添加下载任务（带重复检测）
     * @param title 视频标题
     * @param url 原始 HTTP 链接
     * @param referer Referer 请求头
     * @return 添加结果：新任务、已完成或已在下载中
     */
    fun addDownload(
        title: String,
        url: String, //服务器链接
        referer: String? = null,
        adSegments: List<Map<String, Long>>? = null //广告标记
    ): AddDownloadResult {
        // ========== 检查必须在最前面 ==========

        // 检查是否已存在相同 URL 的任务
        val existing = getAllDownloads().find { it.url == url }

        // Duplicates are matched by exact URL string only. A COMPLETED task whose file is gone is
        // revived, and any other status, including PAUSED, returns AlreadyDownloading.
        if (existing != null) {
            // 如果任务存在且已完成，检查文件是否还在
            if (existing.status == DownloadStatus.COMPLETED) {
                val file = File(existing.filePath)
                if (!file.exists()) {
                    // 文件已丢失，重置为待下载
                    Log.d("DownloadManager", "文件已失效，重新下载:  url=$url")
                    // The old id and filePath are reused, so the revived task writes to the same
                    // path and segments_<id> directory.
                    val resetItem = existing.copy(status = DownloadStatus.PENDING, retryCount = 0)
                    val downloads = getAllDownloads().toMutableList()
                    val index = downloads.indexOfFirst { it.id == existing.id }
                    if (index != -1) {
                        downloads[index] = resetItem
                        saveDownloads(downloads)
                    }
                    // This runs even if the index lookup failed. startDownload then sets
                    // DOWNLOADING, so PENDING is only a brief state.
                    startDownload(resetItem.id, url, resetItem.filePath, referer)
                    return AddDownloadResult.Success(resetItem.id)
                }
                Log.d("DownloadManager", "文件已存在: ${existing.filePath}")
                return AddDownloadResult.AlreadyCompleted(existing.id)
            }

            // 任务正在下载或等待中，不允许重复添加
            Log.d("DownloadManager", "任务已存在: status=${existing.status}")
            return AddDownloadResult.AlreadyDownloading(existing.id)
        }

        // ========== 真正的新任务，开始创建 ==========
        val id = System.currentTimeMillis().toString()

        // 安全文件名处理
        val safeTitle = title
            .replace(Regex("[^a-zA-Z0-9\\u4e00-\\u9fa5 .\\-]"), "_")
            .replace(Regex("_{2,}"), "_")
            .trim('_')
            .trim()
            .ifEmpty { "视频" }

        // 根据 URL 判断扩展名
        val ext = when {
            // Order matters here. A playlist URL that also contains ".mp4" or ".ts" elsewhere
            // still gets ".m3u8", because the m3u8 check runs first; the worker takes the HLS path
            // by the same contains() test and writes the local playlist at this path. Unknown URLs
            // fall back to ".ts".
            url.contains(".m3u8", ignoreCase = true) -> ".m3u8"
            url.contains(".mp4", ignoreCase = true) -> ".mp4"
            url.contains(".ts", ignoreCase = true) -> ".ts"
            else -> ".ts"
        }

        // The id suffix keeps two tasks with the same title from sharing a file, and lets the
        // player find segments_<id> from the file name.
        val fileName = "${safeTitle}_${id}${ext}"
        // This resolves to the same folder that getDownloadDirectory returns.
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val xiaokuDir = File(downloadDir, "XiaokuaDownloads")
        if (!xiaokuDir.exists()) xiaokuDir.mkdirs()
        val filePath = File(xiaokuDir, fileName).absolutePath

        Log.d("DownloadManager", "开始下载:  url=$url")
        Log.d("DownloadManager", "保存路径: $filePath")
        Log.d("DownloadManager", "Referer: $referer")

        val item = DownloadItem(
            id = id,
            title = title,
            url = url,
            filePath = filePath,
            status = DownloadStatus.PENDING
        )

        val downloads = getAllDownloads().toMutableList()
        // New tasks go to index 0, so the list stays newest-first.
        downloads.add(0, item)

        saveDownloads(downloads)

        // 🔥 保存广告标记到硬盘
        if (adSegments != null && adSegments.isNotEmpty()) {
            // Ad markers go to segments_<id>/go_segments.json under the download directory, which
            // deleteFilesForItem later removes along with the segments.
            saveAdSegmentsForDownload(id, adSegments)
        }

        startDownload(id, url, filePath, referer)

        return AddDownloadResult.Success(id)
    }

    private fun startDownload(id: String, url: String, filePath: String, referer: String?) {
        Log.d("DownloadManager", "startDownload 被调用:  id=$id")
        // The referer is persisted so resumeDownload can pass it again after a pause. The worker
        // receives "" when there is none.
        if (referer != null) prefs.edit().putString("referer_$id", referer).apply()

        val inputData = Data.Builder()
            .putString("download_id", id)
            .putString("url", url)
            .putString("file_path", filePath)
            .putString("referer", referer ?: "")
            .build()

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = OneTimeWorkRequest.Builder(DownloadWorker::class.java)
            .setInputData(inputData)
            .setConstraints(constraints)
            .addTag(id)
            .build()

        // With KEEP, a request whose unique name already has unfinished work is dropped, so
        // calling this twice for a running task does not start a second worker.
        WorkManager.getInstance(context).enqueueUniqueWork(
            id,
            ExistingWorkPolicy.KEEP,
            request
        )

        // The status becomes DOWNLOADING as soon as the job is queued, before the network
        // constraint is met. The change is saved and listeners are notified.
        updateDownloadStatus(id, DownloadStatus.DOWNLOADING)

        Log.d("DownloadManager", "WorkManager 任务已加入队列: id=$id")
    }

    /**
     * The paused set lives only in memory, so it is empty again after the process restarts, while
     * the PAUSED status stays in prefs.
     */
    fun pauseDownload(id: String) {
        // 标记为暂停
        pausedDownloads.add(id)

        // 更新状态
        updateDownloadStatus(id, DownloadStatus.PAUSED)

        // 停止 WorkManager 任务
        WorkManager.getInstance(context).cancelAllWorkByTag(id)

        Log.d("DownloadManager", "下载已暂停:  $id")
    }

    fun resumeDownload(id: String) {
        // 取消暂停标记
        pausedDownloads.remove(id)

        // If the id is no longer in the list, the method returns after the pause mark has already
        // been cleared.
        val item = getDownloadById(id) ?: return
        // The referer saved when the task was first started is passed on to the worker again.
        startDownload(id, item.url, item.filePath, prefs.getString("referer_$id", null))
    }

    fun isPaused(id: String): Boolean = pausedDownloads.contains(id)



    /**
     * Work is cancelled first. The item leaves the list at once on the calling thread, and when
     * deleteFiles is true its files and progress are removed later on a separate thread.
     */
    fun clearSingleDownload(id: String, deleteFiles: Boolean = false) {
        // 1. 停止该任务的 WorkManager
        WorkManager.getInstance(context).cancelAllWorkByTag(id)

        // 2. 从列表中移除
        val downloads = getAllDownloads().toMutableList()
        val item = downloads.find { it.id == id }

        if (item != null) {
            // 3. 如果需要删除文件
            if (deleteFiles) {
                Thread {
                    deleteFilesForItem(item, id)
                    // 清除该任务的进度
                    DownloadProgressStore(context).clearProgress(id)
                    Log.d("DownloadManager", "清空任务并删除文件:  ${item.title}")
                }.start()
            } else {
                DownloadProgressStore(context).clearProgress(id)
                Log.d("DownloadManager", "清空任务记录: ${item.title}")
            }

            // 4. 从列表中移除并保存
            downloads.removeAll { it.id == id }
            saveDownloads(downloads)

            Log.d("DownloadManager", "任务已从列表移除: $id")
        } else {
            Log.w("DownloadManager", "未找到任务: $id")
        }
    }

    fun clearDownloadList() {
        Log.d("DownloadManager", "开始清空下载列表")

        // This snapshot is taken before the list is emptied, so the background thread still knows
        // which files and work to clean up.
        val allDownloads = getAllDownloads()

        // 清空列表（不等待文件删除）
        saveDownloads(emptyList())

        // 异步删除所有文件
        Thread {
            allDownloads.forEach {
                // Work is cancelled only after the list is already empty. A status update from a
                // still-running worker then finds no item, and updateDownloadStatus ignores it.
                WorkManager.getInstance(context).cancelAllWorkByTag(it.id)
                deleteFilesForItem(it, it.id)
                DownloadProgressStore(context).clearProgress(it.id)
            }
            Log.d("DownloadManager", "✅ 清空完成，共删除 ${allDownloads.size} 个文件")
        }.start()
    }

    /**
     * 删除多个任务（从列表删除 + 删除文件）
     */
    fun deleteDownloads(ids: List<String>) {
        // 1. 先从列表中移除
        val downloads = getAllDownloads().toMutableList()
        val itemsToDelete = downloads.filter { it.id in ids }
        downloads.removeAll(itemsToDelete)
        saveDownloads(downloads)

        // 2. 异步删除所有文件
        Thread {
            // Ids that were not in the list still have their work cancelled and their progress
            // cleared.
            ids.forEach { id ->
                WorkManager.getInstance(context).cancelAllWorkByTag(id)
                val item = itemsToDelete.find { it.id == id }
                if (item != null) {
                    deleteFilesForItem(item, id)
                }
                DownloadProgressStore(context).clearProgress(id)
            }
            Log.d("DownloadManager", "文件删除完成，共 ${ids.size} 个")
        }.start()
    }

    /**
     * Example for ".../A_123.ts": it deletes A_123.ts, A_123.m3u8, A_123.meta and segments_123/.
     * For an .m3u8 main path, it also deletes the matching .ts file.
     */
    private fun deleteFilesForItem(item: DownloadItem, id: String) {
        val mainFile = File(item.filePath)
        val mainDir = mainFile.parentFile
        val baseName = mainFile.nameWithoutExtension

        // 删除主文件
        if (mainFile.exists()) {
            mainFile.delete()
            Log.d("DownloadManager", "已删除主文件: ${mainFile.name}")
        }

        // 删除 M3U8 文件
        val m3u8Path = item.filePath.replace(Regex("\\.(ts|mp4)$"), ".m3u8")
        val m3u8File = File(m3u8Path)
        if (m3u8File.exists() && m3u8File != mainFile) {
            m3u8File.delete()
            Log.d("DownloadManager", "已删除 M3U8 文件: ${m3u8File.name}")
        }

        // 删除 meta 文件（只删 meta）
        if (mainDir != null) {
            val metaFile = File(mainDir, "$baseName.meta")
            if (metaFile.exists()) {
                metaFile.delete()
                Log.d("DownloadManager", "已删除 meta 文件: ${metaFile.name}")
            }}

        // 🔥 删除所有分片目录（segments_任务ID/）
        if (mainDir != null) {
            val segmentsDir = File(mainDir, "segments_$id")
            if (segmentsDir.exists() && segmentsDir.isDirectory) {
                // Counts only the top-level entries of the directory, so the logged number is the
                // direct entries, not every nested file.
                val segmentCount = segmentsDir.listFiles()?.size ?: 0
                segmentsDir.deleteRecursively()
                Log.d("DownloadManager", "已删除分片目录:  $segmentCount 个分片")
            }
        }

        // 兼容旧文件
        val oldTsPath = item.filePath.replace(".m3u8", ".ts")
        val oldTsFile = File(oldTsPath)
        if (oldTsFile.exists() && oldTsFile != mainFile) {
            oldTsFile.delete()
            Log.d("DownloadManager", "已删除旧 TS 文件: ${oldTsFile.name}")
        }
    }

    /**
     * Only the stored title changes. The file on disk keeps its original name.
     */
    fun renameDownload(id: String, newTitle: String) {
        val downloads = getAllDownloads().toMutableList()
        val item = downloads.find { it.id == id }
        if (item != null) {
            val index = downloads.indexOf(item)
            downloads[index] = item.copy(title = newTitle)
            saveDownloads(downloads)
        }
    }

    /**
     * Progress is kept only in the cache and is not saved. It reaches prefs only when a later
     * saveDownloads writes the cached list, such as on the next status change. An unknown id
     * changes nothing and notifies no one.
     */
    fun updateDownloadProgress(id: String, downloadedSize: Long, totalSize: Long, speed: String) {
        // 优先使用缓存
        if (cachedDownloads == null) {
            cachedDownloads = getAllDownloads().toMutableList()
        }
        val item = cachedDownloads?.find { it.id == id }
        if (item != null) {
            val index = cachedDownloads!!.indexOf(item)
            cachedDownloads!![index] = item.copy(
                downloadedSize = downloadedSize,
                totalSize = totalSize,
                speed = speed
            )
            // 通知监听者
            listeners.forEach { it.onDownloadProgress(id, downloadedSize, totalSize, speed) }
        }
    }

    /**
     * Each status change rewrites the whole cached list, with any pending progress, to prefs.
     * Listeners get onDownloadListChanged from saveDownloads and then onDownloadStatusChanged.
     */
    fun updateDownloadStatus(id: String, status: DownloadStatus) {
        if (cachedDownloads == null) cachedDownloads = getAllDownloads().toMutableList()
        val item = cachedDownloads?.find { it.id == id }
        if (item != null) {
            val index = cachedDownloads!!.indexOf(item)
            cachedDownloads!![index] = item.copy(status = status)
            // 状态改变时立即保存，不用异步
            saveDownloads(cachedDownloads!!)
            listeners.forEach { it.onDownloadStatusChanged(id, status) }
        }
    }


        // 保存广告标记到硬盘
        fun saveAdSegmentsForDownload(downloadId: String, adSegments: List<Map<String, Long>>) {
            // Any failure is logged and swallowed, so addDownload still starts the download
            // without ad markers.
            try {
                val downloadDir = getDownloadDirectory()

                val segmentsDir = File(downloadDir, "segments_$downloadId")
                if (!segmentsDir.exists()) segmentsDir.mkdirs()

                val file = File(segmentsDir, "go_segments.json")
                val json = gson.toJson(adSegments)
                file.writeText(json)

                Log.d("DownloadManager", "✅ 已保存广告标记: ${adSegments.size} 个, 路径: ${file.absolutePath}")
            } catch (e: Exception) {
                Log.e("DownloadManager", "❌ 保存广告标记失败", e)
            }
        }

    // 辅助函数
    fun getDownloadDirectory(): File {
        // Both this method and addDownload create the folder if it is missing.
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val xiaokuaDir = File(downloadDir, "XiaokuaDownloads")
        if (!xiaokuaDir.exists()) xiaokuaDir.mkdirs()
        return xiaokuaDir
    }

    companion object {
        private const val PREF_NAME = "download_manager"
        private const val KEY_DOWNLOADS = "downloads"

        @Volatile
        private var instance: DownloadManager? = null

        /**
         * Uses double-checked locking on the volatile field. The application context is stored, so
         * the singleton does not hold on to the caller's Activity.
         */
        fun getInstance(context: Context): DownloadManager {
            return instance ?: synchronized(this) {
                instance ?: DownloadManager(context.applicationContext).also { instance = it }
            }
        }
    }

    private fun notifyListChanged() {
        listeners.forEach { it.onDownloadListChanged() }
    }
}
