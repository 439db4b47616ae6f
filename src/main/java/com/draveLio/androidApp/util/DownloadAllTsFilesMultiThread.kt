/*
 * Downloads the TS segments of a playlist in parallel batches of fixed size, while a side
 * coroutine reports progress every 500 ms. The shared state is completedSegments and
 * totalBytesAtomic: both are seeded from earlier runs, both are handed to each downloadSegment
 * call, and the progress loop reads them for percentage, size estimate and speed. The worker's
 * stop flag is checked between batches. After the last batch the result is success only if every
 * index is in completedSegments; otherwise progress is saved and the download is marked paused.
 * The finally block cancels the progress loop and saves progress on every exit path.
 */
package com.draveLio.androidApp.util

import android.util.Log
import com.draveLio.androidApp.model.DownloadStatus
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

// 按并发数分批下载所有 TS 分片
internal suspend fun CoroutineScope.downloadAllTsFilesMultiThread(
    tsUrls: List<String>,
    initialTotalBytes: Long,
    worker: DownloadWorker,
    concurrency: Int,
    downloadId: String,
    m3u8Url: String,
    tempDir: File,
    tsUrlsWithDuration: List<Pair<String, Double>>,
    encryptionInfo: DownloadWorker.EncryptionInfo?,
    downloadedSegments: MutableSet<Int>,
    client: OkHttpClient,
    referer: String
): DownloadWorker.DownloadAllResult {
    // Total segment count, which the progress loop divides by when it computes the percentage.
    val totalCount = tsUrls.size
    
    // 使用 ConcurrentHashMap 的 KeySet 来保证线程安全
    val completedSegments = ConcurrentHashMap.newKeySet<Int>()

    // Indices finished in an earlier run are added first, so they count toward progress and are
    // left out of the segments still to download.
    completedSegments.addAll(downloadedSegments)
    
    // 原子变量
    val totalBytesAtomic = AtomicLong(initialTotalBytes)
    val attemptCount = AtomicInteger(0)
    val doneCount = AtomicInteger(0)
    
    // Baseline for the first speed sample; lastBytes starts at initialTotalBytes so bytes from an
    // earlier run are not counted as speed.
    val lastUpdateTime = AtomicLong(System.currentTimeMillis())
    val lastBytes = AtomicLong(initialTotalBytes)
    
    // 创建独立的协程来更新进度
    val progressUpdateJob = launch {
        // Kept across ticks, so a tick with no new bytes reports the last measured speed.
        var progressSpeed = ""
        
        while (isActive) {
            val currentTime = System.currentTimeMillis()
            val currentBytes = totalBytesAtomic.get()
            val timeDiff = currentTime - lastUpdateTime.get()
            val bytesDiff = currentBytes - lastBytes.get()
            
            if (bytesDiff > 0) {
                // Bytes per millisecond scaled to bytes per second, e.g. 600000 bytes over 500 ms
                // gives 1200 * 1000 = 1200000.
                val speed = bytesDiff / timeDiff * 1000
                progressSpeed = worker.formatSpeed(speed)
            }
            
            // Based on segments, not bytes: 3 of 8 done gives 300 / 8 = 37 with integer division.
            val percent = (completedSegments.size * 100 / totalCount)
            
            // Extrapolates the total from the average segment size so far, e.g. 50 MB after 10 of
            // 40 segments estimates 200 MB; with nothing done it falls back to the bytes already
            // counted.
            val estimatedTotalBytes = if (completedSegments.size > 0) {
                (currentBytes * totalCount) / completedSegments.size
            } else {
                currentBytes
            }
            
            Log.d(worker.TAG, "进度: ${completedSegments.size}/$totalCount ($percent%) - ${currentBytes / 1024 / 1024}MB - $progressSpeed")
            
            worker.setForegroundAsync(
                worker.createForegroundInfo(
                    downloadId,
                    "已下载: ${currentBytes / 1024 / 1024}MB",
                    percent
                )
            )

            worker.downloadManager.updateDownloadProgress(
                id = downloadId,
                downloadedSize = currentBytes,
                totalSize = estimatedTotalBytes,
                speed = progressSpeed
            )
            
            // These become the baseline for the next tick's difference.
            lastUpdateTime.set(currentTime)
            lastBytes.set(currentBytes)
            
            delay(500) // 每500ms更新一次通知
        }
    }
    
    // 获取需要下载的分片
    val segmentsToDownload = (0 until totalCount).filter { it !in completedSegments }
    
    Log.d(worker.TAG, "多线程下载：总分片 $totalCount，待下载 ${segmentsToDownload.size}，并发数 $concurrency")
    
    // chunked throws if concurrency is not positive; each batch of up to concurrency segments is
    // awaited in full before the next one starts, so the stop flag is seen only between batches.
    try {
        // 使用并发控制
        segmentsToDownload.chunked(concurrency).forEach { chunk ->
            if (worker.isStopped) {
                // The return below leaves the whole function from inside the inline forEach, and
                // the finally block still runs.
                Log.d(worker.TAG, "下载被暂停/取消")
                // 停止前保存进度
                worker.saveCurrentProgress(
                    downloadId, m3u8Url, tsUrls, totalCount, completedSegments,
                    totalBytesAtomic.get(), tempDir, tsUrlsWithDuration, encryptionInfo
                )
                return DownloadWorker.DownloadAllResult(false, emptyList(), "下载被取消")
            }
            
            // 并发下载当前批次
            val deferreds = chunk.map { segmentIndex ->
                async(Dispatchers.IO) {
                    // attemptCount and doneCount are passed under the parameter names
                    // consecutiveFailures and totalFailures.
                    downloadSegment(
                        consecutiveFailures = attemptCount,
                        tsUrls = tsUrls,
                        index = segmentIndex,
                        tempDir = tempDir,
                        worker = worker,
                        client = client,
                        referer = referer,
                        downloadedSegmentsSync = completedSegments,
                        totalBytesAtomic = totalBytesAtomic,
                        totalFailures = doneCount,
                    )
                }
            }
            
            // 等待当前批次完成
            deferreds.awaitAll()
        }
        
        // 检查是否全部下载完成
        if (completedSegments.size == totalCount) {
            Log.d(worker.TAG, "✅ 所有 $totalCount 个分片下载成功")
            // Files are listed in index order by name, e.g. index 7 maps to segment_00007.ts; a
            // missing or empty file is dropped from the list.
            val downloadedFiles = completedSegments.sorted().mapNotNull { segmentIndex ->
                val file = File(tempDir, "segment_${String.format("%05d", segmentIndex)}.ts")
                if (file.exists() && file.length() > 0) file else null
            }
            return DownloadWorker.DownloadAllResult(true, downloadedFiles)
        } else {
            val missingCount = totalCount - completedSegments.size
            Log.e(worker.TAG, "❌ 下载不完整：缺失 $missingCount 个分片")
            
            // 保存进度
            worker.saveCurrentProgress(
                downloadId, m3u8Url, tsUrls, totalCount, completedSegments,
                totalBytesAtomic.get(), tempDir, tsUrlsWithDuration, encryptionInfo
            )
            
            // 如果没有被暂停，标记为暂停状态
            if (!worker.downloadManager.isPaused(downloadId)) {
                // Switches to PAUSED only when the download is not already paused.
                worker.downloadManager.updateDownloadStatus(downloadId, DownloadStatus.PAUSED)
            }
            
            return DownloadWorker.DownloadAllResult(false, emptyList(), "下载不完整，缺失 $missingCount 个分片")
        }
        
    } catch (e: Exception) {
        Log.e(worker.TAG, "多线程下载异常", e)
        // An exception thrown out of any batch's awaitAll ends the whole download here.
        return DownloadWorker.DownloadAllResult(false, emptyList(), "下载异常: ${e.message}")
    } finally {
        // 取消进度更新协程
        progressUpdateJob.cancel()
        
        // 保存最终进度
        worker.saveCurrentProgress(
            downloadId, m3u8Url, tsUrls, totalCount, completedSegments,
            totalBytesAtomic.get(), tempDir, tsUrlsWithDuration, encryptionInfo
        )
    }
}
