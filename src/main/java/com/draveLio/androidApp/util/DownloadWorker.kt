/*
 * Runs a WorkManager coroutine job that downloads one item, either as an HLS stream or as a single
 * file, and keeps a foreground notification up while it works. For HLS, doWork hands off to
 * downloadHLS. That method restores or builds the segment list, fetching the playlist and any
 * encryption key again when needed. It then downloads the segments one by one or through a
 * semaphore-bounded set of coroutines into a segments_<id> directory, and finally writes a local
 * playlist and a .meta duration file beside them. Plain files are streamed with a Range request
 * and appended to the bytes already on disk. Both paths report status, byte counts and speed to
 * the shared DownloadManager, and check its pause flag; HLS progress is also saved to
 * DownloadProgressStore so a later run can resume.
 */
package com.draveLio.androidApp.util

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.draveLio.androidApp.model.DownloadProgressStore
import com.draveLio.androidApp.model.DownloadStatus
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request

// ── companion / 共享 OkHttpClient ─────────────────────────────────────────
// 整个 WorkManager 进程唯一一个 OkHttpClient 实例。
// 共享 Dispatcher = 共享线程池，跨多个同时运行的 Worker 统一限流。
//   maxRequests        : 全局并发上限
//   maxRequestsPerHost : 单域名并发上限
// ─────────────────────────────────────────────────────────────────────────

class DownloadWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * Instance from getInstance; this worker uses it only for status, progress and the isPaused
     * flag, which every download loop polls so it can stop early.
     */
    internal val downloadManager = DownloadManager.getInstance(applicationContext)
    /**
     * Holds HLSProgress per download id. It is read once at the start of downloadHLS, written by
     * saveCurrentProgress, and cleared after the playlist is built or when a resumed segment count
     * no longer matches.
     */
    private val progressStore = DownloadProgressStore(applicationContext)
    internal val TAG = "DownloadWorker"

    // 每次 Worker 启动基于当前时间戳生成通知 ID，避免多任务通知互相覆盖
    private val notificationId = System.currentTimeMillis().toInt()

    /**
     * Runs on Dispatchers.IO. download_id, url and file_path are required, and a missing one
     * returns failure before any notification is shown; the Result of whichever download path runs
     * becomes the worker's Result.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // 获取所有参数
        val downloadId = inputData.getString("download_id")
            ?: return@withContext Result.failure()
        val url = inputData.getString("url")
            ?: return@withContext Result.failure()
        val filePath = inputData.getString("file_path")
            ?: return@withContext Result.failure()
        // An empty referer means no Referer header: every request builder below adds the header
        // only when the string is non-empty.
        val referer = inputData.getString("referer") ?: ""

        // 设置前台服务
        setForegroundAsync(createForegroundInfo(downloadId, "正在下载.. .", 0))

        Log.d(TAG, "=== 开始/恢复下载任务 ===")
        Log.d(TAG, "ID: $downloadId")

        // Exceptions thrown by either path are caught here rather than returned: a failed playlist
        // fetch, a master playlist with no usable variant, or a key that could not be fetched.
        try {
            // 判断下载类型并支持断点续传
            when {
                // A URL containing .m3u8 (case-insensitive) takes the HLS path, the same test
                // DownloadManager uses to name the file, so a query string after .m3u8 stays HLS.
                url.contains(".m3u8", true) -> {
                    Log.d(TAG, "HLS 流下载（支持断点续传）")
                    downloadHLS(downloadId, url, filePath, referer)
                }
                else -> {
                    Log.d(TAG, "普通文件下载（支持断点续传）")
                    downloadNormalFile(downloadId, url, filePath, referer)
                }
            }
        } catch (e: Exception) {
            // A thrown error leaves the item PAUSED, while failures returned from the download
            // paths set FAILED; an item the user already paused keeps its status.
            Log.e(TAG, "下载异常: ${e.message}", e)
            // 仅在不是暂停的情况下才更新状态
            // 暂停时状态已经是 PAUSED，不要覆盖
            if (!downloadManager.isPaused(downloadId)) {
                downloadManager.updateDownloadStatus(downloadId, DownloadStatus.PAUSED)
            }
            Result.failure()
        }
    }

    /**
     * Builds the ongoing notification passed to setForegroundAsync. Every call uses this worker's
     * notificationId, so later progress calls replace the same notification instead of adding new
     * ones; from API 29 the foreground service type is declared as data sync.
     */
    internal fun createForegroundInfo(
        downloadId: String,
        title: String,
        progress: Int
    ): ForegroundInfo {
        // 创建通知渠道（Android 8.0+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Created again on every call; registering an existing channel id does not add a
            // second channel. IMPORTANCE_LOW keeps the frequent progress updates silent.
            val channel = NotificationChannel(
                "download_channel",
                "下载通知",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "显示下载进度"
                setShowBadge(false)
            }

            val notificationManager = applicationContext.getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        // setProgress(100, progress, progress == 0) shows an indeterminate bar while progress is
        // 0, as on the first call from doWork, and a determinate bar after that.
        val notification = NotificationCompat.Builder(applicationContext, "download_channel")
            .setContentTitle(title)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setProgress(100, progress, progress == 0)
            .setOngoing(true)
            .build()

        // 根据 API 级别选择合适的构造函数
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 支持指定前台服务类型
            ForegroundInfo(
                notificationId,  // ✅ 使用 int 类型的通知 ID
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            // Android 10 以下不支持前台服务类型参数
            ForegroundInfo(
                notificationId,  // ✅ 使用 int 类型的通知 ID
                notification
            )
        }
    }

    /**
     * HLS (m3u8) 流下载，支持断点续传和进度保存
     */
    private suspend fun downloadHLS(
        downloadId: String,
        m3u8Url: String,
        outputPath: String,
        referer: String
    ): Result {
        // There are three starting cases. With no saved progress the playlist is parsed fresh.
        // Saved progress whose cached segment URLs still answer is reused whole. Saved progress
        // whose URLs fail the check leads to a re-parse, keeping the finished segment files only
        // if the segment count is unchanged.
        Log.d(TAG, "开始 HLS 下载，支持断点续传")

        // 输出文件改为 .ts（m3u8 是索引，真正数据是 ts 分片）
        val correctedOutputPath = if (!outputPath.endsWith(".ts", ignoreCase = true)) {
            // 'video.mp4' becomes 'video.ts' and 'video.m3u8' becomes 'video.m3u8.ts'. This path
            // only sets the parent directory for segments_<id> and, for outputs not ending in
            // .m3u8, the playlist location.
            if (outputPath.endsWith(".mp4", ignoreCase = true)) {
                outputPath.dropLast(4) + ".ts"
            } else {
                "$outputPath.ts"
            }
        } else {
            outputPath
        }

        // 使用 companion object 中的共享客户端（所有任务共用同一个 OkHttpClient）
        val client = downloadClient

        // 使用 (tsUrl, duration) 对
        var tsUrlsWithDuration: List<Pair<String, Double>>
        // Set in each branch: the stored directory when segments are reused, otherwise the
        // directory createTempDir returns.
        var tempDir: File
        // Zero-based playlist positions of segments already on disk; the download loops copy this
        // set rather than change it.
        val downloadedSegments = mutableSetOf<Int>()
        // Bytes already on disk. Progress starts from here, while speed counts only the bytes
        // fetched in this run.
        var totalBytesDownloaded: Long = 0

        // Non-null only when a key was obtained; it decides whether the local playlist gets an
        // EXT-X-KEY tag, and it is saved with the progress.
        var encryptionInfo: EncryptionInfo? = null

        // 检查已有进度
        val existingProgress = progressStore.getHLSProgress(downloadId)

        // Saved progress counts only if its segment directory still exists; otherwise the run
        // takes the fresh-download branch even though a record is stored.
        if (existingProgress != null && File(existingProgress.tempDirPath).exists()) {
            Log.d(TAG, "✅ 找到之前的下载进度")
            Log.d(TAG, "   已下载:  ${existingProgress.downloadedSegments.size}/${existingProgress.totalSegments} 个分片")
            Log.d(TAG, "   已下载大小: ${existingProgress.totalBytes / 1024 / 1024} MB")

            // 恢复缓存的 URL 和时长
            tsUrlsWithDuration = existingProgress.tsUrlsWithDuration
            tempDir = File(existingProgress.tempDirPath)
            downloadedSegments.addAll(existingProgress.downloadedSegments)
            totalBytesDownloaded = existingProgress.totalBytes

            // ✅ 检查 TS URL 是否过期（抽查前 3 个）
            val urlsValid = validateTsUrls(client, tsUrlsWithDuration.map { it.first }, referer, maxCheck = 3)
            // Only the first three cached URLs are probed with HEAD; any non-2xx reply or network
            // error sends the run to the re-parse branch.
            if (urlsValid) {
                Log.d(TAG, "✅ 缓存的 TS URL 仍然有效，继续使用")

                if (existingProgress.encryptionMethod != null) {
                    // The key is not fetched again: the earlier run left it as enc.key in the
                    // segment directory, and only the method, URI and IV come from the store.
                    val keyFile = File(tempDir, "enc.key")
                    encryptionInfo = EncryptionInfo(
                        method = existingProgress.encryptionMethod,
                        keyUri = existingProgress.encryptionKeyUri ?: "segments/enc.key",
                        iv = existingProgress.encryptionIv,
                        keyFilePath = keyFile.absolutePath
                    )
                }
            } else {
                // TS URL 过期，需要重新解析 m3u8
                Log.w(TAG, "⚠️ 缓存的 TS URL 已失效，重新解析 M3U8")

                // 调用解析方法（会再次去服务器请求 m3u8！）
                val (freshTsUrls, freshTempDir, freshEncInfo) = parseM3U8FreshWithDuration(
                    client, m3u8Url, referer, correctedOutputPath, downloadId
                )

                // 比对分片数量是否一致
                if (freshTsUrls.size == existingProgress.totalSegments) {
                    // The segment count is the only test that the new playlist matches the old
                    // one; when it matches, files are kept by index and only their URLs are
                    // replaced.
                    Log.d(TAG, "✅ 分片数量一致，尝试复用已下载的文件")

                    // 检查已下载的分片文件验证
                    val validSegments = existingProgress.downloadedSegments.filter { index ->
                        val segmentFile = File(
                            existingProgress.tempDirPath,
                            "segment_${String.format("%05d", index)}.ts"
                        )
                        // A recorded index counts only if its file, the index padded to five
                        // digits (7 gives segment_00007.ts), still exists and is non-empty; all
                        // other segments are downloaded again.
                        segmentFile.exists() && segmentFile.length() > 0
                    }

                    Log.d(TAG, "   有效分片: ${validSegments.size}/${existingProgress.downloadedSegments.size}")

                    // 更新为有效的分片列表
                    downloadedSegments.clear()
                    downloadedSegments.addAll(validSegments)

                    // 重新计算已下载总大小
                    var recalculatedBytes: Long = 0
                    // The byte total is rebuilt from file sizes because the stored total can
                    // include segments dropped by the filter above.
                    for (index in downloadedSegments) {
                        val segmentFile = File(
                            existingProgress.tempDirPath,
                            "segment_${String.format("%05d", index)}.ts"
                        )
                        recalculatedBytes += segmentFile.length()
                    }
                    totalBytesDownloaded = recalculatedBytes

                    // 使用新的 TS URL 列表（已在 parseM3U8FreshWithDuration 中获取）
                    tsUrlsWithDuration = freshTsUrls
                    // Finished segments stay in the old directory, while the key info comes from
                    // the fresh parse, which wrote enc.key into the directory createTempDir
                    // returned.
                    tempDir = existingProgress.tempDirPath.let { File(it) }
                    encryptionInfo = freshEncInfo

                } else {
                    Log.w(TAG, "⚠️ 分片数量不一致，清除旧进度重新下载")

                    // 分片数量变了，旧进度无效
                    val freshKeyBytes = freshEncInfo?.let { File(it.keyFilePath) }?.takeIf { it.exists() }?.readBytes()
                    // The fresh key bytes are read before this delete. When the re-parse wrote
                    // enc.key into the same segments_<id> directory that is removed here, the key
                    // would otherwise be lost; it is written back after the directory is
                    // recreated.
                    cleanupTempFiles(File(existingProgress.tempDirPath))
                    // The stored record is removed together with the files; the next save writes
                    // the new segment list.
                    progressStore.clearProgress(downloadId)

                    // 开始全新下载
                    tsUrlsWithDuration = freshTsUrls
                    tempDir = createTempDir(correctedOutputPath, downloadId)
                    // Restores enc.key at the path the fresh EncryptionInfo points to, since both
                    // paths come from createTempDir with the same arguments.
                    freshKeyBytes?.let { File(tempDir, "enc.key").writeBytes(it) }
                    downloadedSegments.clear()
                    totalBytesDownloaded = 0
                    encryptionInfo = freshEncInfo
                }
            }
        } else {
            // 没有进度，开始新下载
            Log.d(TAG, "🆕 开始新的下载")

            // 调用 parseM3U8 时传递 correctedOutputPath (.ts)
            val (freshTsUrls, freshTempDir, freshEncInfo) = parseM3U8FreshWithDuration(
                client, m3u8Url, referer, correctedOutputPath, downloadId
            )
            tsUrlsWithDuration = freshTsUrls
            // freshTempDir is the segments_<id> directory that createTempDir made beside the
            // output file.
            tempDir = freshTempDir
            totalBytesDownloaded = 0
            encryptionInfo = freshEncInfo
        }

        // An empty list ends the job as failure without touching the status. An example is a
        // playlist whose media lines neither end in .ts nor contain .ts?.
        if (tsUrlsWithDuration.isEmpty()) {
            Log.e(TAG, "未找到任何 TS 分片")
            return Result.failure()
        }

        Log.d(TAG, "总共 ${tsUrlsWithDuration.size} 个分片，已完成 ${downloadedSegments.size} 个")

        // ✅ 计算总时长
        val totalDuration = tsUrlsWithDuration.sumOf { it.second }
        // Sum of the EXTINF values; a segment with no parsable value counts as 10 s.
        Log.d(TAG, "视频总时长: ${formatDuration(totalDuration.toLong())}")

        // 提取 TS URL 列表
        val tsUrls = tsUrlsWithDuration.map { it.first }

        // 决定使用单线程还是多线程
        val useMultiThread = shouldUseMultiThreadDownload(downloadId, m3u8Url, tsUrls.size)

        // The serial loop runs by default. The parallel path needs the multi-thread preference on,
        // enough free memory and cores, and more than ten segments.
        val downloadResult = if (!useMultiThread) {
            Log.d(TAG, "📥 使用串行下载")
            downloadAllTsFilesResumable(
                client, tsUrls, tempDir, referer,
                downloadId, downloadedSegments, totalBytesDownloaded,
                m3u8Url, tsUrlsWithDuration, encryptionInfo
            )
        } else {
            // Never more than the segment count, so a short list gets no idle permits.
            val concurrency = calculateOptimalConcurrency(tsUrls.size)
            Log.d(TAG, "🚀 启用多线程下载，并发数: $concurrency")

            downloadAllTsFilesMultiThread(
                client, tsUrls, tempDir, referer,
                downloadId, downloadedSegments, totalBytesDownloaded,
                m3u8Url, tsUrlsWithDuration, concurrency, encryptionInfo
            )
        }

        // A pause also arrives here as success = false, so this check keeps PAUSED from being
        // overwritten with FAILED.
        if (!downloadResult.success) {
            Log.e(TAG, "下载失败: ${downloadResult.errorMessage}")
            // 仅在不是暂停的情况下才更新状态
            if (!downloadManager.isPaused(downloadId)) {
                downloadManager.updateDownloadStatus(downloadId, DownloadStatus.FAILED)
            }
            return Result.failure()
        }

        // Files are ordered by the number in their name, not by finish time: completedFiles lists
        // resumed files first and, in parallel mode, new files as they finish. 'segment_00012.ts'
        // sorts as 12.
        val tsFiles = downloadResult.files.sortedBy { it.name.removePrefix("segment_").removeSuffix(".ts").toInt() }

        // 创建本地 M3U8 文件 - 引用本地 ts 文件
        // ✅ 放在 tempDir 同级目录
        // DownloadManager records HLS items under their .m3u8 name: the playlist is written there.
        val localM3u8OutputPath = if (outputPath.endsWith(".m3u8", true)) outputPath else correctedOutputPath.replace(".ts", ".m3u8")
        // For an .m3u8 output path the playlist is written exactly there, and its segments sit in
        // the sibling segments_<id> directory. For any other path, .ts in the corrected path is
        // swapped for .m3u8.
        val localM3u8File = File(localM3u8OutputPath)

        Log.d(TAG, "分片目录: ${tempDir.absolutePath}")
        Log.d(TAG, "分片数量: ${tsFiles.size}")
        Log.d(TAG, "准备创建本地 M3U8:  $localM3u8OutputPath")

        // 传递 (文件, 时长) 对
        val tsFilesWithDurationForFile = tsFiles.mapIndexed { index, file ->
            Pair(file, tsUrlsWithDuration.getOrNull(index)?.second ?: 10.0)
        }
        // Durations are paired by position, which matches the playlist index because a successful
        // run holds one file per index; a missing entry falls back to 10 s.
        createLocalM3u8WithDuration(tsFilesWithDurationForFile, localM3u8File, downloadId, encryptionInfo)

        // 清理进度
        progressStore.clearProgress(downloadId)

        // 计算总大小
        val totalSize = tsFiles.sumOf { it.length() }

        // 更新最终状态
        downloadManager.updateDownloadProgress(downloadId, totalSize, totalSize, "0 KB/s")
        // Final order: the progress record is cleared, then the summed file size is reported as
        // both done and total bytes, then the status becomes COMPLETED.
        downloadManager.updateDownloadStatus(downloadId, DownloadStatus.COMPLETED)

        Log.d(TAG, "=== 下载完成 ===")
        Log.d(TAG, "M3U8 文件:  ${localM3u8File.absolutePath}")
        Log.d(TAG, "分片数量: ${tsFiles.size}")
        Log.d(TAG, "总大小: ${totalSize / 1024 / 1024}MB")
        Log.d(TAG, "总时长: ${formatDuration(totalDuration.toLong())}")

        return Result.success()
    }

    /**
     * 验证 TS URL 是否有效（抽查几个）
     * @param maxCheck 最多检查几个 URL（默认 3 个，避免太慢）
     */
    private suspend fun validateTsUrls(
        client: OkHttpClient,
        tsUrls: List<String>,
        referer: String,
        maxCheck: Int = 3
    ): Boolean = withContext(Dispatchers.IO) {
        // An empty list counts as invalid, so a resumed run with no cached URLs parses the
        // playlist again.
        if (tsUrls.isEmpty()) return@withContext false

        // 抽样检查（前 maxCheck 个或全部）
        val urlsToCheck = tsUrls.take(maxCheck)

        for (url in urlsToCheck) {
            try {
                // HEAD fetches only the status and headers. A server that refuses HEAD looks
                // expired here and forces a re-parse.
                val request = Request.Builder()
                    .url(url)
                    .head()  // 使用 HEAD 请求，只检查头部，不下载内容
                    .addHeader("User-Agent", "Mozilla/5.0 ...")
                    .apply { if (referer.isNotEmpty()) addHeader("Referer", referer) }
                    .build()

                val response = client.newCall(request).execute()
                // The first URL that fails ends the check; the URLs after it are not tried.
                if (!response.isSuccessful) {
                    Log.e(TAG, "URL 无效（HTTP ${response.code}）: $url")
                    return@withContext false
                }
            } catch (e: Exception) {
                Log.e(TAG, "URL 验证失败: $url", e)
                return@withContext false
            }
        }

        return@withContext true
    }

    /**
     * 重新解析 m3u8（包含时长信息）
     */
    private suspend fun parseM3U8FreshWithDuration(
        client: OkHttpClient,
        m3u8Url: String,
        referer: String,
        outputPath: String,
        downloadId: String
    ): Triple<List<Pair<String, Double>>, File, EncryptionInfo?> = withContext(Dispatchers.IO) {

        // Fetches the playlist and, for a master playlist, follows it one level to its
        // highest-bandwidth variant. It then parses segment URLs and durations, creates the
        // segment directory and fetches the key. Every failure is thrown to the caller.
        Log.d(TAG, "重新解析 M3U8 获取最新 TS URL（包含时长）...")

        // 使用 OkHttpClient 直接下载
        val m3u8Content = downloadM3U8(client, m3u8Url, referer)

        // An empty body is thrown as an error, which doWork catches and turns into PAUSED.
        if (m3u8Content.isEmpty()) {
            throw Exception("M3U8 内容为空")
        }

        // Only one level is followed: the chosen variant is fetched and parsed as a media playlist
        // without another master check.
        val finalM3u8Url = if (isMasterPlaylist(m3u8Content)) {
            val mediaPlaylistUrl = extractBestQualityStream(m3u8Content)
                ?: throw Exception("未找到媒体流")
            // The variant URI resolves against the master URL, and segment URIs later resolve
            // against the variant URL.
            resolveUrl(mediaPlaylistUrl, m3u8Url)
        } else {
            m3u8Url
        }

        // Avoids a second request when the first playlist was already the media playlist.
        val mediaM3u8Content = if (finalM3u8Url == m3u8Url) {
            m3u8Content
        } else {
            downloadM3U8(client, finalM3u8Url, referer)
        }

        if (mediaM3u8Content.isEmpty()) {
            throw Exception("M3U8 内容为空")
        }

        // 解析 (tsUrl, duration) 对
        val tsUrlsWithDuration = parseM3U8WithDuration(mediaM3u8Content, finalM3u8Url)

        // The directory must exist before the key download, because the key file is written into
        // it.
        val tempDir = createTempDir(outputPath, downloadId)

        // 检测并下载加密密钥，返回加密信息
        val encryptionInfo = downloadEncryptionKeyIfNeeded(
            mediaM3u8Content,
            finalM3u8Url,
            tempDir,
            client,
            referer
        )

        return@withContext Triple(tsUrlsWithDuration, tempDir, encryptionInfo)
    }

    /**
     * 检测并下载加密密钥（如果存在）
     */
    internal fun downloadEncryptionKeyIfNeeded(
        m3u8Content: String,
        m3u8Url: String,
        segmentsDir: File,
        client: OkHttpClient,
        referer: String
    ): EncryptionInfo? {

        // 检查是否有加密标签
        val keyLines = m3u8Content.lines().map { it.trim() }.filter { it.startsWith("#EXT-X-KEY") }

        // Key lines are tried in order. The first one whose key downloads is returned, and any
        // later lines are ignored once one succeeds.
        for (keyLine in keyLines) {
            Log.w(TAG, "检测到加密的 M3U8")
            Log.w(TAG, "加密信息: $keyLine")

            // 提取加密方法
            val method = Regex("METHOD=([^,]+)").find(keyLine)?.groupValues?.get(1) ?: "AES-128"

            // 提取密钥 URL
            val keyUriMatch = Regex("URI=\"([^\"]+)\"").find(keyLine)

            // 提取 IV
            val ivMatch = Regex("IV=0x([0-9a-fA-F]+)").find(keyLine)
            // The IV keeps only the hex digits after 0x. METHOD runs up to the next comma and
            // defaults to AES-128 when it is absent.
            val iv = ivMatch?.groupValues?.get(1)

            Log.d(TAG, "加密方法: $method")
            Log.d(TAG, "IV: ${iv ?: "未指定（使用序列号）"}")

            // A key line without a quoted URI, such as METHOD=NONE, is only logged.
            if (keyUriMatch != null) {
                var keyUrl = keyUriMatch.groupValues[1]

                // 解析相对 URL
                keyUrl = resolveUrl(keyUrl, m3u8Url)

                Log.d(TAG, "密钥 URL: $keyUrl")

                // 下载密钥文件
                try {
                    val request = Request.Builder()
                        .url(keyUrl)
                        .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36")
                        .apply {
                            if (referer.isNotEmpty()) {
                                addHeader("Referer", referer)
                            }
                        }
                        .build()

                    // Synchronous call on the shared client; network errors are caught below so
                    // that the next key line can be tried.
                    val response = client.newCall(request).execute()

                    if (response.isSuccessful) {
                        // The whole key body is read into memory and saved as enc.key in the
                        // segment directory.
                        val keyBytes = response.body?.bytes()
                        if (keyBytes != null) {
                            val keyFile = File(segmentsDir, "enc.key")
                            keyFile.writeBytes(keyBytes)

                            // keyUri in the returned info is a fixed placeholder;
                            // createLocalM3u8WithDuration builds the real relative key path from
                            // the segment directory name.
                            Log.d(TAG, "✅ 密钥文件已下载:  ${keyFile.absolutePath}")
                            // The length check below only logs: a key of any length is saved and
                            // returned.
                            Log.d(TAG, "密钥大小: ${keyBytes.size} 字节")

                            // 验证密钥格式（AES-128 必须是 16 字节）
                            if (keyBytes.size == 16) {
                                Log.d(TAG, "✅ 密钥格式正确 (AES-128)")
                            } else {
                                Log.w(TAG, "⚠️ 密钥大小异常: ${keyBytes.size} 字节（期望 16 字节）")
                            }

                            // 返回加密信息
                            return EncryptionInfo(
                                method = method,
                                keyUri = "segments/enc.key",
                                iv = iv,
                                keyFilePath = keyFile.absolutePath
                            )
                        } else {
                            Log.e(TAG, "❌ 密钥文件内容为空")
                        }
                    } else {
                        Log.e(TAG, "❌ 下载密钥失败:  HTTP ${response.code}")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "❌ 下载密钥出错", e)
                }
            } else {
                Log.w(TAG, "⚠️ 无法从加密标签中提取密钥 URL")
            }
        }

        // Reached only when no key was obtained. If any key line named a URI, the stream counts as
        // encrypted and the run fails by exception; null means no line carried a URI.
        if (keyLines.any { Regex("URI=\"([^\"]+)\"").containsMatchIn(it) }) throw Exception("下载密钥失败")
        return null
    }

    /**
     * 加密信息
     */
    internal data class EncryptionInfo(
        val method: String,        // 加密方法
        val keyUri: String,        // 密钥 URI (本地路径)
        val iv: String?,           // 初始化向量 (可选)
        val keyFilePath: String    // 密钥文件路径
    )

    /**
     * 解析 m3u8 内容，返回 (tsUrl, duration) 对的列表
     */
    internal fun parseM3U8WithDuration(content: String, baseUrl: String): List<Pair<String, Double>> {
        /**
         * Walks the playlist once, carrying the latest EXTINF duration forward to the next segment
         * URI.
         */
        val tsUrlsWithDuration = mutableListOf<Pair<String, Double>>()
        /**
         * Used for a segment that has no EXTINF before it.
         */
        var currentDuration: Double = 10.0  // 默认 10 秒

        val lines = content.lines()

        for (line in lines) {
            val trimmed = line.trim()

            // 解析 #EXTINF: 标签获取时长
            if (trimmed.startsWith("#EXTINF:")) {
                val durationStr = trimmed.removePrefix("#EXTINF:").substringBefore(",").trim()
                // '#EXTINF:9.76,Title' yields 9.76. An unparsable value resets the duration to
                // 10.0 instead of keeping the previous one.
                currentDuration = durationStr.toDoubleOrNull() ?: 10.0
                continue
            }

            // 解析 TS 文件 URL
            if (trimmed.isNotEmpty() && !trimmed.startsWith("#")) {
                // The test is case-sensitive: 'a.ts' and 'a.ts?token=1' are kept, while other
                // media lines are skipped. Because of that, segment indices count only the kept
                // lines.
                if (trimmed.endsWith(".ts") || trimmed.contains(".ts?")) {
                    val absoluteUrl = resolveUrl(trimmed, baseUrl)
                    tsUrlsWithDuration.add(Pair(absoluteUrl, currentDuration))
                }
            }
        }

        return tsUrlsWithDuration
    }

    /**
     * 创建本地 M3U8 文件（支持加密密钥 + 时长信息）
     */
    private fun createLocalM3u8WithDuration(
        tsFilesWithDuration: List<Pair<File, Double>>,
        outputM3u8: File,
        downloadId: String,
        encryptionInfo: EncryptionInfo?
    ) {
        // Writes a complete VOD playlist: header, target duration, optional key tag, one EXTINF
        // and path per segment, then ENDLIST.
        val m3u8Content = buildString {
            appendLine("#EXTM3U")
            appendLine("#EXT-X-VERSION:3")

            // 计算最大时长
            val maxDuration = tsFilesWithDuration.maxOfOrNull { it.second } ?: 10.0
            // The longest segment rounded up: durations 9.76 and 10.01 give 11; an empty list
            // gives 10.
            appendLine("#EXT-X-TARGETDURATION:${Math.ceil(maxDuration).toInt()}")

            appendLine("#EXT-X-MEDIA-SEQUENCE:0")

            // ✅ 如果是加密视频，添加 EXT-X-KEY 标签
            if (encryptionInfo != null) {
                // 使用相对于 M3U8 文件的路径（分片目录名）
                val segmentsDirName = tsFilesWithDuration.firstOrNull()?.first?.parentFile?.name
                    ?: "segments_${downloadId}"
                // The key path is relative to the playlist: the segment directory name plus
                // enc.key, for example segments_<id>/enc.key. The stored keyUri is not used here.
                val keyUri = "$segmentsDirName/enc.key"

                val ivParam = if (encryptionInfo.iv != null) {
                    ",IV=0x${encryptionInfo.iv}"
                } else {
                    ""  // 不指定 IV，使用序列号（HLS 默认行为）
                }
                // Without an IV attribute, players derive the IV from the media sequence number,
                // which starts at 0 here.
                val keyTag = "#EXT-X-KEY:METHOD=${encryptionInfo.method},URI=\"$keyUri\"$ivParam"
                appendLine(keyTag)
                Log.d(TAG, "✅ 已添加加密信息:  $keyTag")
            }

            // 为每个分片添加 #EXTINF 标签和文件路径
            for ((tsFile, duration) in tsFilesWithDuration) {
                // 使用相对路径，相对于 M3U8 文件所在目录
                val relativePath = try {
                    // A playlist file with no parent gives an empty prefix, so every path matches
                    // and only its leading slash is removed.
                    val m3u8Dir = outputM3u8.parentFile?.absolutePath ?: ""
                    val tsAbsolutePath = tsFile.absolutePath

                    // Plain string prefix test: /x/dl/segments_1/segment_00000.ts under the
                    // playlist directory /x/dl becomes segments_1/segment_00000.ts.
                    if (tsAbsolutePath.startsWith(m3u8Dir)) {
                        // ts 文件在 m3u8 同级目录或子目录中
                        tsAbsolutePath.removePrefix(m3u8Dir).removePrefix("/")
                    } else {
                        // 不在同一目录树下，使用完整路径
                        tsFile.absolutePath
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "计算相对路径失败", e)
                    // If computing the path throws, the bare file name is used.
                    tsFile.name  // 降级返回文件名
                }

                // Durations are printed as Kotlin Double text, for example 10.0 or 9.76.
                appendLine("#EXTINF:$duration,")
                appendLine(relativePath)
            }

            appendLine("#EXT-X-ENDLIST")
        }

        // Replaces any earlier playlist at this path in one write.
        outputM3u8.writeText(m3u8Content)
        Log.d(TAG, "✅ 本地 M3U8 创建完成: ${outputM3u8.absolutePath}")

        if (encryptionInfo != null) {
            Log.d(TAG, "✅ 加密方法: ${encryptionInfo.method}")
            Log.d(TAG, "✅ 密钥路径: ${encryptionInfo.keyUri}")
            Log.d(TAG, "✅ IV: ${encryptionInfo.iv ?: "未指定（使用序列号）"}")
        }

        // ✅ 保存视频总时长到元数据文件
        val totalDuration = tsFilesWithDuration.sumOf { it.second }
        saveDurationMetadata(outputM3u8, totalDuration)
    }

    /**
     * 保存视频总时长到元数据文件
     */
    private fun saveDurationMetadata(m3u8File: File, totalDurationSeconds: Double) {
        try {
            // 'movie.m3u8' gets 'movie.meta' containing 'duration=<seconds>', such as
            // duration=3725.5; a failed write is only logged.
            val metadataFile = File(m3u8File.parent, "${m3u8File.nameWithoutExtension}.meta")
            val metadataContent = "duration=$totalDurationSeconds"

            metadataFile.writeText(metadataContent)
            Log.d(TAG, "✅ 时长元数据已保存:  ${metadataFile.absolutePath} (${formatDuration(totalDurationSeconds.toLong())})")
        } catch (e: Exception) {
            Log.e(TAG, "保存时长元数据失败", e)
        }
    }

    /**
     * 格式化时长为易读字符串
     */
    private fun formatDuration(seconds: Long): String {
        // 3725 s gives 1 hour, 2 minutes and 5 seconds and takes the hours format; 125 s gives 2
        // minutes 5 seconds; anything under 60 s shows seconds only.
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val secs = seconds % 60

        return when {
            hours > 0 -> String.format("%d小时%d分%d秒", hours, minutes, secs)
            minutes > 0 -> String.format("%d分%d秒", minutes, secs)
            else -> String.format("%d秒", secs)
        }
    }

    /**
     * 创建临时目录
     */
    internal fun createTempDir(outputPath: String, downloadId: String): File {
        val outputFile = File(outputPath)
        // One directory per download id beside the output file, so a resumed or re-parsed run with
        // the same id and output path lands in the same directory.
        val tempDir = File(outputFile.parent, "segments_$downloadId")
        tempDir.mkdirs()

        // .nomedia is the Android marker that keeps media scanners from indexing the raw segments;
        // failure to create it is only logged.
        val nomediaFile = File(tempDir, ".nomedia")
        if (!nomediaFile.exists()) {
            try {
                nomediaFile.createNewFile()
                Log.d(TAG, "✅ 已创建 .nomedia 文件:  ${nomediaFile.absolutePath}")
            } catch (e: Exception) {
                Log.e(TAG, "创建 .nomedia 文件失败", e)
            }
        }

        return tempDir
    }

    /**
     * 下载所有 TS 分片（支持断点续传）
     */
    private suspend fun downloadAllTsFilesResumable(
        client: OkHttpClient,
        tsUrls: List<String>,
        tempDir: File,
        referer: String,
        downloadId: String,
        downloadedSegments: MutableSet<Int>,
        initialTotalBytes: Long,
        m3u8Url: String,
        tsUrlsWithDuration: List<Pair<String, Double>>,
        encryptionInfo: EncryptionInfo?
    ): DownloadAllResult = withContext(Dispatchers.IO) {

        // Serial loop: it visits indices in playlist order, skips those already done, and checks
        // the pause flag before each new segment.
        val totalSegments = tsUrls.size
        var totalBytesDownloaded = initialTotalBytes
        val startTime = System.currentTimeMillis()

        // A working copy; the caller's set stays unchanged.
        val currentDownloadedSegments = downloadedSegments.toMutableSet()
        val completedFiles = mutableListOf<File>()

        // 先收集已下载的文件
        for (index in currentDownloadedSegments) {
            // Resumed files are added first, so they are in the result even though the loop skips
            // their indices.
            val tsFile = File(tempDir, "segment_${String.format("%05d", index)}.ts")
            if (tsFile.exists() && tsFile.length() > 0) {
                completedFiles.add(tsFile)
            }
        }

        // 下载剩余
        for (index in 0 until totalSegments) {
            if (index in currentDownloadedSegments) continue

            // isStopped covers WorkManager stopping the work and isPaused covers the user's pause.
            // Both save progress so a later run restarts at this index.
            if (isStopped || downloadManager.isPaused(downloadId)) {
                Log.d(TAG, "下载被暂停/停止，已保存进度")
                saveCurrentProgress(
                    downloadId, m3u8Url, tsUrls, totalSegments,
                    currentDownloadedSegments, totalBytesDownloaded, tempDir,
                    tsUrlsWithDuration, encryptionInfo
                )
                // Returned as a failure with no files; downloadHLS then checks the pause flag
                // before deciding on FAILED.
                return@withContext DownloadAllResult(false, emptyList(), "下载已暂停")
            }

            val tsUrl = tsUrls[index]
            val tsFile = File(tempDir, "segment_${String.format("%05d", index)}.ts")

            // Up to MAX_RETRY_PER_SEGMENT (8) attempts. An existing non-empty file counts as done
            // without a request.
            val success = downloadTsFileWithRetry(client, tsUrl, tsFile, referer, MAX_RETRY_PER_SEGMENT)
            if (success) {
                val fileSize = tsFile.length()
                totalBytesDownloaded += fileSize
                currentDownloadedSegments.add(index)
                completedFiles.add(tsFile)

                // 更新进度
                val progress = ((index + 1).toFloat() / totalSegments * 100).toInt()
                val elapsedTime = System.currentTimeMillis() - startTime
                // Speed uses only the bytes fetched in this run, over the time since this loop
                // started.
                val speed = if (elapsedTime > 0) {
                    calculateSpeed(totalBytesDownloaded - initialTotalBytes, elapsedTime)
                } else "0 KB/s"

                // Progress follows segment position, and the total size is estimated from it.
                // After index 39 of 200, progress is 20, so 50 MB done reports an estimated 250
                // MB. coerceAtLeast(1) avoids dividing by zero while progress rounds to 0.
                downloadManager.updateDownloadProgress(
                    downloadId, totalBytesDownloaded,
                    (totalBytesDownloaded / (progress.coerceAtLeast(1) / 100f)).toLong(),
                    speed
                )

                // 更新前台通知
                val foregroundInfo = createForegroundInfo(downloadId, "下载中 $progress%", progress)
                // In serial mode the notification is refreshed after every segment.
                setForegroundAsync(foregroundInfo)

                // 每10个分片保存一次进度
                if ((index + 1) % 10 == 0) {
                    // Saved after indices 9, 19, 29 and so on. Files finished after the last save
                    // stay on disk, and downloadTsFileWithRetry skips them when their index comes
                    // up again.
                    saveCurrentProgress(
                        downloadId, m3u8Url, tsUrls, totalSegments,
                        currentDownloadedSegments, totalBytesDownloaded, tempDir,
                        tsUrlsWithDuration, encryptionInfo
                    )
                    Log.d(TAG, "进度: $progress% ($downloadId)")
                }
            } else {
                // The first segment that fails all attempts ends the whole run; the files finished
                // so far are returned with the error.
                return@withContext DownloadAllResult(false, completedFiles, "分片下载失败: $tsUrl")
            }
        }

        return@withContext DownloadAllResult(true, completedFiles, null)
    }

    /**
     * 判断是否应该使用多线程下载
     */
    private fun shouldUseMultiThreadDownload(
        downloadId: String,
        url: String,
        totalSegments: Int = 0
    ): Boolean {
        // 1. 检查用户设置
        val enableMultiThread = getMultiThreadPreference()
        // The preference defaults to false, so parallel download is off until enable_multi_thread
        // has been set.
        if (!enableMultiThread) {
            Log.d(TAG, "用户已禁用多线程下载")
            return false
        }

        // 2. 检查系统资源
        val availableMemoryMB = getAvailableMemoryMB()
        val cpuCores = Runtime.getRuntime().availableProcessors()

        // 内存不足则不使用多线程（< 200MB）
        if (availableMemoryMB < 200) {
            Log.w(TAG, "可用内存不足 ($availableMemoryMB MB)，不启用多线程")
            // With less than 200 MB of free memory, or fewer than 4 cores, the serial loop is
            // used.
            return false
        }

        // CPU 核心数太少则不使用多线程
        if (cpuCores < 4) {
            Log.w(TAG, "CPU 核心数较少 ($cpuCores)，不启用多线程")
            return false
        }

        // 3. 仅 HLS 下载且分片数超过 10 个时启用多线程
        return if (url.contains(".m3u8", ignoreCase = true) && totalSegments > 10) {
            // The URL must contain .m3u8 and the playlist must have more than 10 segments; exactly
            // 10 segments stays serial.
            Log.d(TAG, "✅ HLS 下载，分片数 $totalSegments，启用多线程")
            true
        } else {
            Log.d(TAG, "普通文件下载，暂不启用多线程")
            false
        }
    }

    /**
     * 获取可用内存（MB）
     */
    private fun getAvailableMemoryMB(): Long {
        val activityManager = applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        // availMem is the system's free memory in bytes, cut to whole MB.
        return memoryInfo.availMem / (1024 * 1024)
    }

    /**
     * 获取多线程偏好设置
     */
    private fun getMultiThreadPreference(): Boolean {
        // Read from the download_settings preferences on every call, so a change applies to the
        // next run.
        val sharedPreferences = applicationContext.getSharedPreferences(
            "download_settings",
            Context.MODE_PRIVATE
        )
        return sharedPreferences.getBoolean("enable_multi_thread", false)
    }

    /**
     * 根据分片数和系统资源计算最优并发数
     */
    private fun calculateOptimalConcurrency(totalSegments: Int): Int {
        val cpuCores = Runtime.getRuntime().availableProcessors()
        val availableMemoryMB = getAvailableMemoryMB()

        // 基于可用内存和 CPU 核心数
        val baseConcurrency = when {
            // Memory tiers: under 300 MB gives 2 and 300–499 MB gives 3. At 500 MB or more it
            // depends on cores: 8 or more gives 5, 4 or more gives 4, otherwise 3. For example,
            // 450 MB on 8 cores gives 3.
            availableMemoryMB < 300 -> 2           // 低内存设备
            availableMemoryMB >= 500 -> {          // 高内存设备
                when {
                    cpuCores >= 8 -> 5    // 8核以上最多 5 线程
                    cpuCores >= 4 -> 4    // 4核最多 4 线程
                    else -> 3
                }
            }
            else -> 3                       // 中等内存设备
        }

        // 不超过分片总数
        val result = min(baseConcurrency, totalSegments)

        // Capped by the segment count: a base of 5 with 4 segments gives 4.
        return result
    }

    /**
     * 下载所有 TS 分片（多线程版本）
     */
    private suspend fun downloadAllTsFilesMultiThread(
        client: OkHttpClient,
        tsUrls: List<String>,
        tempDir: File,
        referer: String,
        downloadId: String,
        downloadedSegments: MutableSet<Int>,
        initialTotalBytes: Long,
        m3u8Url: String,
        tsUrlsWithDuration: List<Pair<String, Double>>,
        concurrency: Int = 3,
        encryptionInfo: EncryptionInfo?
    ): DownloadAllResult = withContext(Dispatchers.IO) {

        // Parallel variant: one coroutine per pending segment starts at once, and the semaphore
        // lets only `concurrency` of them download at a time.
        val totalSegments = tsUrls.size
        var totalBytesDownloaded = initialTotalBytes
        val startTime = System.currentTimeMillis()

        // 使用并发队列管理
        val semaphore = kotlinx.coroutines.sync.Semaphore(concurrency)
        // Guards totalBytesDownloaded, currentDownloadedSegments, completedFiles and
        // currentProgress, which every finishing coroutine updates.
        val mutex = kotlinx.coroutines.sync.Mutex()  // 保护共享状态
        var currentProgress = 0  // 当前进度（用于通知）

        val currentDownloadedSegments = downloadedSegments.toMutableSet()
        val completedFiles = mutableListOf<File>()

        // 收集已下载的文件
        for (index in currentDownloadedSegments) {
            val tsFile = File(tempDir, "segment_${String.format("%05d", index)}.ts")
            if (tsFile.exists() && tsFile.length() > 0) {
                completedFiles.add(tsFile)
            }
        }

        // 创建所有下载任务
        val downloadJobs = tsUrls.mapIndexedNotNull { index, tsUrl ->
            // 跳过已下载的
            if (index in currentDownloadedSegments) return@mapIndexedNotNull null

            // async runs in the withContext scope, so awaitAll below waits for every child.
            async {
                // 获取信号量（控制并发数）
                semaphore.acquire()

                // The permit is released in finally, so a coroutine that returns early or throws
                // still frees its slot.
                try {
                    // 检查是否暂停
                    if (isStopped || downloadManager.isPaused(downloadId)) {
                        // Coroutines that get a permit after a pause or stop return false without
                        // downloading, and they count among the failed segments.
                        return@async false
                    }

                    val tsFile = File(tempDir, "segment_${String.format("%05d", index)}.ts")
                    // A blocking call: it holds an IO thread and the permit for the whole
                    // download, including retry waits.
                    val success = downloadTsFileWithRetry(client, tsUrl, tsFile, referer, MAX_RETRY_PER_SEGMENT)

                    if (success) {
                        // 更新共享状态（需要加锁）
                        mutex.withLock {
                            // Shared state changes only after the file is fully written, and only
                            // under the lock.
                            val fileSize = tsFile.length()
                            totalBytesDownloaded += fileSize
                            currentDownloadedSegments.add(index)
                            completedFiles.add(tsFile)
                            // Progress uses the count of finished segments rather than the index,
                            // because segments finish out of order: 37 of 200 done gives 18.
                            currentProgress = ((currentDownloadedSegments.size).toFloat() / totalSegments * 100).toInt()

                            // 更新进度
                            val elapsedTime = System.currentTimeMillis() - startTime
                            val speed = if (elapsedTime > 0) {
                                calculateSpeed(totalBytesDownloaded - initialTotalBytes, elapsedTime)
                            } else "0 KB/s"

                            downloadManager.updateDownloadProgress(
                                downloadId, totalBytesDownloaded,
                                (totalBytesDownloaded / (currentProgress.coerceAtLeast(1) / 100f)).toLong(),
                                speed
                            )

                            // 更新前台通知（每 5 个分片更新一次，避免过于频繁）
                            if (currentDownloadedSegments.size % 5 == 0 || currentProgress == 100) {
                                // Updated when the finished count, resumed segments included, is a
                                // multiple of 5 or progress reaches 100; 12 new completions from
                                // zero give two updates.
                                val foregroundInfo = createForegroundInfo(downloadId, "下载中 $currentProgress%", currentProgress)
                                setForegroundAsync(foregroundInfo)
                            }

                            // 每 10 个分片保存进度
                            if (currentDownloadedSegments.size % 10 == 0) {
                                // Saved whenever the finished count reaches a multiple of 10. This
                                // happens inside the lock, so the set cannot change while it is
                                // written.
                                saveCurrentProgress(
                                    downloadId, m3u8Url, tsUrls, totalSegments,
                                    currentDownloadedSegments, totalBytesDownloaded, tempDir,
                                    tsUrlsWithDuration, encryptionInfo
                                )
                                Log.d(TAG, "进度: $currentProgress% ($downloadId)")
                            }
                        }
                    }

                    success
                } finally {
                    // 释放信号量
                    semaphore.release()
                }
            }
        }

        // 等待所有下载任务完成
        val results = downloadJobs.awaitAll()

        // 检查是否有失败
        if (results.any { !it }) {
            // Any false result, from a pause or from exhausted attempts, fails the run with the
            // failed count; the finished files are still returned.
            val failedCount = results.count { !it }
            return@withContext DownloadAllResult(
                false,
                completedFiles,
                "有 $failedCount 个分片下载失败"
            )
        }

        // 全部成功，保存最终进度
        if (currentDownloadedSegments.size == totalSegments) {
            // When every segment is present, the record is written once more before downloadHLS
            // builds the playlist.
            saveCurrentProgress(
                downloadId, m3u8Url, tsUrls, totalSegments,
                currentDownloadedSegments, totalBytesDownloaded, tempDir,
                tsUrlsWithDuration, encryptionInfo
            )
        }

        return@withContext DownloadAllResult(true, completedFiles, null)
    }

    /**
     * 保存当前进度（包含 m3u8 URL 缓存、时长信息和加密信息）
     */
    internal fun saveCurrentProgress(
        downloadId: String,
        m3u8Url: String,
        tsUrls: List<String>,
        totalSegments: Int,
        downloadedSegments: Set<Int>,
        totalBytes: Long,
        tempDir: File,
        tsUrlsWithDuration: List<Pair<String, Double>>,
        encryptionInfo: EncryptionInfo? = null
    ) {
        // A snapshot of what a later run needs to resume: the URLs with durations, finished
        // indices, byte total, segment directory, and the key method, URI and IV. The key bytes
        // stay in enc.key.
        val progress = DownloadProgressStore.HLSProgress(
            downloadId = downloadId,
            m3u8Url = m3u8Url,
            tsUrls = tsUrls,
            tsUrlsWithDuration = tsUrlsWithDuration,
            totalSegments = totalSegments,
            downloadedSegments = downloadedSegments,
            totalBytes = totalBytes,
            tempDirPath = tempDir.absolutePath,
            encryptionMethod = encryptionInfo?.method,
            encryptionKeyUri = encryptionInfo?.keyUri,
            encryptionIv = encryptionInfo?.iv
        )

        progressStore.saveHLSProgress(progress)
    }

    /**
     * 带重试的 TS 文件下载
     */
    internal fun downloadTsFileWithRetry(
        client: OkHttpClient,
        url: String,
        outputFile: File,
        referer: String,
        maxRetries: Int
    ): Boolean {

        // Any existing non-empty file counts as a finished segment, with no check of its content;
        // this is how resumed and re-parsed runs skip work.
        if (outputFile.exists() && outputFile.length() > 0) {
            Log.d(TAG, "文件已存在，跳过:  ${outputFile.name}")
            return true
        }

        var lastException: Exception? = null

        // maxRetries is the total number of attempts, not the number of extra attempts.
        for (attempt in 0 until maxRetries) {
            try {
                // The whole segment is held in memory and then written in one call, replacing any
                // empty file left by an earlier attempt.
                val data = downloadTsFile(client, url, referer)
                outputFile.writeBytes(data)

                if (outputFile.length() > 0) {
                    return true
                } else {
                    // An empty body is retried at once, without the wait used after exceptions.
                    Log.w(TAG, "文件大小为0，重试 ${attempt + 1}/$maxRetries")
                }
            } catch (e: Exception) {
                lastException = e
                if (attempt < maxRetries - 1) {
                    // Linear back-off on the current thread: 1 s after the first failure, 2 s
                    // after the second; with 8 attempts the waits add up to 28 s.
                    Thread.sleep((attempt + 1) * 1000L)
                }
            }
        }

        Log.e(TAG, "下载失败（重试 $maxRetries 次）: $url", lastException)
        return false
    }

    /**
     * 判断是否是主播放列表
     */
    internal fun isMasterPlaylist(content: String): Boolean {
        // Content counts as a master playlist if the variant tag appears anywhere in its text.
        return content.contains("#EXT-X-STREAM-INF")
    }

    /**
     * 提取最高质量流
     */
    internal fun extractBestQualityStream(content: String): String? {
        // Picks the variant with the highest BANDWIDTH among those whose URI line directly follows
        // the tag.
        val lines = content.lines()
        var bestBandwidth = 0L
        var bestUrl: String? = null

        for (i in lines.indices) {
            val line = lines[i].trim()

            if (line.startsWith("#EXT-X-STREAM-INF")) {
                val bandwidthMatch = Regex("BANDWIDTH=(\\d+)").find(line)
                val bandwidth = bandwidthMatch?.groupValues?.get(1)?.toLongOrNull() ?: 0L

                val nextLine = if (i + 1 < lines.size) lines[i + 1].trim() else null

                if (nextLine != null && nextLine.isNotEmpty() && !nextLine.startsWith("#")) {
                    // Strictly greater: on equal bandwidth the first variant wins, and a variant
                    // with no BANDWIDTH or zero is never chosen. A master playlist without
                    // BANDWIDTH therefore yields null.
                    if (bandwidth > bestBandwidth) {
                        bestBandwidth = bandwidth
                        bestUrl = nextLine
                    }
                }
            }
        }

        Log.d(TAG, "选择最高清晰度流: 带宽=$bestBandwidth, URL=$bestUrl")
        return bestUrl
    }

    /**
     * 解析相对 URL 为绝对 URL
     */
    internal fun resolveUrl(relativeUrl: String, baseUrl: String): String {
        // Three cases. Absolute http(s) URLs pass through unchanged. A path starting with /
        // replaces the base path but keeps the scheme, host and any explicit port. Anything else
        // is appended to the base up to its last slash.
        return when {
            relativeUrl.startsWith("http://") || relativeUrl.startsWith("https://") -> relativeUrl
            relativeUrl.startsWith("/") -> {
                val base = java.net.URL(baseUrl)
                "${base.protocol}://${base.host}${if (base.port != -1) ":${base.port}" else ""}$relativeUrl"
            }
            else -> {
                // A base ending in /a/b/index.m3u8 with seg1.ts gives /a/b/seg1.ts. The relative
                // part is appended as-is, so a '../' stays in the URL text.
                val basePath = baseUrl.substringBeforeLast("/")
                "$basePath/$relativeUrl"
            }
        }
    }

    /**
     * 使用 OkHttpClient 下载 M3U8
     */
    internal fun downloadM3U8(
        client: OkHttpClient,
        url: String,
        referer: String
    ): String {
        // Used for master and media playlists; a non-2xx reply throws, and doWork catches it.
        val request = Request.Builder()
            .url(url)
            .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 13; SM-G991B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.6261.58 Mobile Safari/537.36")
            .apply {
                if (referer.isNotEmpty()) {
                    addHeader("Referer", referer)
                }
            }
            .build()

        val response = client.newCall(request).execute()

        if (!response.isSuccessful) {
            throw Exception("下载 M3U8 失败: HTTP ${response.code}")
        }

        // The body is read fully as one string.
        return response.body?.string() ?: throw Exception("M3U8 内容为空")
    }

    /**
     * 使用 OkHttpClient 下载 TS 文件
     */
    private fun downloadTsFile(
        client: OkHttpClient,
        url: String,
        referer: String
    ): ByteArray {
        val request = Request.Builder()
            .url(url)
            .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 13; SM-G991B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.6261.58 Mobile Safari/537.36")
            .apply {
                if (referer.isNotEmpty()) {
                    addHeader("Referer", referer)
                }
            }
            .build()

        val response = client.newCall(request).execute()

        if (!response.isSuccessful) {
            throw Exception("下载 TS 文件失败: HTTP ${response.code}")
        }

        // Returns the whole body as bytes; the caller writes them to the segment file.
        return response.body?.bytes() ?: throw Exception("TS 文件内容为空")
    }

    /**
     * 清理临时文件
     */
    private fun cleanupTempFiles(tempDir: File) {
        // Deletes the whole directory tree, including enc.key and .nomedia; errors are only
        // logged.
        try {
            if (tempDir.exists()) {
                tempDir.deleteRecursively()
                Log.d(TAG, "临时文件清理完成")
            }
        } catch (e: Exception) {
            Log.e(TAG, "清理临时文件失败", e)
        }
    }

    /**
     * Integer version of the speed format: 1536 gives '1.5 KB/s' and 512 gives '512 B/s'.
     */
    internal fun formatSpeed(bytesPerSecond: Long): String {
        return when {
            bytesPerSecond >= 1024 * 1024 -> "%.1f MB/s".format(bytesPerSecond / (1024.0 * 1024.0))
            bytesPerSecond >= 1024 -> "%.1f KB/s".format(bytesPerSecond / 1024.0)
            else -> "$bytesPerSecond B/s"
        }
    }

    /**
     * 普通文件下载（支持断点续传）
     */
    private suspend fun downloadNormalFile(
        downloadId: String,
        url: String,
        filePath: String,
        referer: String
    ): Result = withContext(Dispatchers.IO) {

        Log.d(TAG, "开始普通文件下载（支持断点续传）")

        // 普通文件写入管理器记录的路径（.mp4 仍为 .mp4），播放和删除都使用这个路径
        val correctedFilePath = filePath

        val client = downloadClient
        val file = File(correctedFilePath)
        // The bytes already on disk are the resume offset; it is 0 when the file is absent.
        var currentSize = if (file.exists()) file.length() else 0L

        if (currentSize > 0) {
            Log.d(TAG, "✅ 检测到已下载 ${currentSize / 1024 / 1024} MB，继续下载")
        }

        // The Range header is sent even at offset 0, where 'bytes=0-' asks for the whole file.
        val request = Request.Builder()
            .url(url)
            .addHeader("Range", "bytes=$currentSize-")
            .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 13; SM-G991B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.6261.58 Mobile Safari/537.36")
            .apply {
                if (referer.isNotEmpty()) {
                    addHeader("Referer", referer)
                }
            }
            .build()

        val response = client.newCall(request).execute()

        // 206 Partial Content is already a 2xx code, so this branch runs only on non-2xx replies
        // and sets FAILED directly.
        if (!response.isSuccessful && response.code != 206) {
            Log.e(TAG, "下载失败: HTTP ${response.code}")
            downloadManager.updateDownloadStatus(downloadId, DownloadStatus.FAILED)
            return@withContext Result.failure()
        }
        // 服务器不支持 Range（返回 200 而不是 206）时整文件重新下载，从头写入
        if (response.code != 206) currentSize = 0L

        // Total size is the remaining length from the server plus the bytes kept: 40 MB on disk
        // plus a 60 MB 206 body gives 100 MB.
        val contentLength = response.body?.contentLength()?.plus(currentSize) ?: 0L

        Log.d(TAG, "文件总大小: ${contentLength / 1024 / 1024} MB")

        val inputStream = response.body?.byteStream()
        // After a 206 the file is opened in append mode, so new bytes continue after the existing ones.
        val outputStream = FileOutputStream(file, currentSize > 0)
        // Streams in 8 KB chunks, so memory use does not grow with file size.
        val buffer = ByteArray(8192)

        // Atomics, because the read loop and the once-a-second reporter share these counters.
        val totalBytesDownloaded = java.util.concurrent.atomic.AtomicLong(currentSize)
        val lastUpdateTime = java.util.concurrent.atomic.AtomicLong(System.currentTimeMillis())
        val lastDownloadedBytes = java.util.concurrent.atomic.AtomicLong(currentSize)

        // Reporter coroutine: every second it computes speed from the bytes added since its
        // previous tick and pushes progress; a tick with no new bytes sends nothing.
        val progressUpdateJob = launch {
            while (isActive) {
                delay(1000L)
                val currentTime = System.currentTimeMillis()
                val currentDownloaded = totalBytesDownloaded.get()
                val lastTime = lastUpdateTime.get()
                val lastBytes = lastDownloadedBytes.get()

                if (lastTime > 0 && currentTime > lastTime) {
                    val elapsedTime = currentTime - lastTime
                    val bytesDiff = currentDownloaded - lastBytes

                    if (bytesDiff > 0 && elapsedTime > 0) {
                        // For example, 2,097,152 bytes over 1000 ms gives '2.0 MB/s'.
                        val speed = calculateSpeed(bytesDiff, elapsedTime)
                        downloadManager.updateDownloadProgress(
                            downloadId,
                            currentDownloaded,
                            contentLength,
                            speed
                        )
                    }
                } else {
                    downloadManager.updateDownloadProgress(
                        downloadId,
                        currentDownloaded,
                        contentLength,
                        "0 KB/s"
                    )
                }

                lastUpdateTime.set(currentTime)
                lastDownloadedBytes.set(currentDownloaded)
            }
        }

        try {
            var bytesRead: Int

            // read returns -1 at end of stream. A null stream is also treated as -1, so the loop
            // ends at once and the item is marked complete.
            while (inputStream?.read(buffer).also { bytesRead = it ?: -1 } != -1) {
                // Checked before each chunk is written. The partial file stays on disk, so a later
                // run sends a Range from its length.
                if (isStopped) {
                    Log.d(TAG, "下载被暂停，已保存进度")
                    // 注意：只更新状态为失败，不删除文件
                    // 文件保留用于下次断点续传
                    if (!downloadManager.isPaused(downloadId)) {
                        downloadManager.updateDownloadStatus(downloadId, DownloadStatus.FAILED)
                    }
                    return@withContext Result.failure()
                }

                outputStream.write(buffer, 0, bytesRead)
                totalBytesDownloaded.addAndGet(bytesRead.toLong())
            }

            downloadManager.updateDownloadStatus(downloadId, DownloadStatus.COMPLETED)
            Log.d(TAG, "下载完成")

            return@withContext Result.success()

        } finally {
            // The reporter loops while active and withContext waits for its children, so it must
            // be cancelled here or this call would not return.
            progressUpdateJob.cancel()
            outputStream.close()
            inputStream?.close()
        }
    }

    /**
     * 计算下载速度
     */
    internal fun calculateSpeed(downloadedBytes: Long, timeMs: Long): String {
        // Bytes per second from bytes and milliseconds: 3,145,728 bytes in 2000 ms is 1,572,864
        // B/s, shown as '1.5 MB/s'. Callers pass only positive times.
        val bytesPerSecond = (downloadedBytes * 1000.0 / timeMs)
        return when {
            bytesPerSecond >= 1024 * 1024 -> "%.1f MB/s".format(bytesPerSecond / (1024 * 1024))
            bytesPerSecond >= 1024 -> "%.1f KB/s".format(bytesPerSecond / 1024)
            else -> "%.0f B/s".format(bytesPerSecond)
        }
    }

    /**
     * 下载所有分片的结果
     */
    internal data class DownloadAllResult(
        val success: Boolean,
        val files: List<File>,
        val errorMessage: String? = null
    )

    /**
     * Holds the HTTP setup at class level, so every DownloadWorker in the process uses the same
     * client.
     */
    companion object {

        /**
         * In seconds: 100 s to connect and 60 s of silence allowed between reads.
         */
        private const val CONNECTION_TIMEOUT = 100L
        private const val READ_TIMEOUT = 60L
        /**
         * Total attempts per segment in downloadTsFileWithRetry.
         */
        private const val MAX_RETRY_PER_SEGMENT = 8
        private const val MAX_CONSECUTIVE_FAILURES = 15

        /**
         * 全局唯一 OkHttpClient，所有 DownloadWorker 实例共享同一线程池和连接池。
         *
         *   - maxRequestsPerHost = 10：单个域名并发上限
         *   - maxRequests = 64：全局并发上限
         */
        private val downloadClient: OkHttpClient by lazy {
            // Built on first use by lazy, whose default mode is synchronized, so workers running
            // together get the same instance. The pool keeps up to 10 idle connections for 5
            // minutes.
            OkHttpClient.Builder()
                .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .connectionPool(ConnectionPool(10, 5, java.util.concurrent.TimeUnit.MINUTES))
                .dispatcher(
                    Dispatcher().apply {
                        maxRequests = 64          // 全局并发上限
                        maxRequestsPerHost = 10   // 单域名并发上限
                    }
                )
                .build()
        }
    }
}
