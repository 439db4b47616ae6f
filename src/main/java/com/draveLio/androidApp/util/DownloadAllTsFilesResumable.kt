/*
 * Downloads the TS segments of a playlist one at a time into tempDir. It skips indices already in
 * downloadedSegments, so an interrupted run can resume. A coroutine launched in scope checks the
 * shared byte counter and the set size every 500 ms and sends progress to downloadManager. A stop
 * request, 15 failures in a row, or gaps left when the loop ends each save progress and return a
 * failed result. The finally block cancels that coroutine and saves progress again.
 */
package com.draveLio.androidApp.util

import android.util.Log
import com.draveLio.androidApp.model.DownloadStatus
import com.draveLio.androidApp.util.DownloadWorker.DownloadAllResult
import com.draveLio.androidApp.util.DownloadWorker.EncryptionInfo
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * 下载所有 TS 分片（支持断点续传）
 */
private suspend fun DownloadWorker.downloadAllTsFilesResumable(
    scope: CoroutineScope,
    tsUrls: List<String>,
    initialTotalBytes: Long,
    downloadedSegments: MutableSet<Int>,
    downloadId: String,
    m3u8Url: String,
    tempDir: File,
    tsUrlsWithDuration: List<Pair<String, Double>>,
    encryptionInfo: EncryptionInfo?,
    client: OkHttpClient,
    referer: String
): DownloadAllResult {
    val totalTs = tsUrls.size
    // The loop and the progress coroutine share this value. It starts at initialTotalBytes, so a
    // resumed run reports the bytes already on disk instead of zero.
    val totalBytesAtomic = java.util.concurrent.atomic.AtomicLong(initialTotalBytes)
    val lastUpdateTime = java.util.concurrent.atomic.AtomicLong(System.currentTimeMillis())
    val lastBytes = java.util.concurrent.atomic.AtomicLong(initialTotalBytes)
    
    // 定义需要在 finally 中访问的变量
    val progressUpdateJob = scope.launch {
        var lastSpeedText = "准备开始"
        while (scope.isActive) {
            kotlinx.coroutines.delay(500)
            val now = System.currentTimeMillis()
            val currentBytes = totalBytesAtomic.get()
            val lastTime = lastUpdateTime.get()
            val lastByte = lastBytes.get()
            val deltaBytes = currentBytes - lastByte
            
            // If no bytes arrived during a tick, the previous speed text is kept.
            if (deltaBytes > 0) {
                lastSpeedText = calculateSpeed(deltaBytes, now - lastTime)
            }
            
            // The total passed here is a byte estimate from the average size of finished segments,
            // matching currentBytes, which is in bytes.
            val doneSegments = downloadedSegments.size
            // For example, 40 MB after 20 of 100 segments gives 40 MB × 100 / 20 = 200 MB. Before
            // any segment finishes, totalTs itself is passed as the total.
            val estimatedTotalBytes = if (doneSegments > 0) currentBytes * totalTs / doneSegments else totalTs.toLong()
            downloadManager.updateDownloadProgress(downloadId, currentBytes, estimatedTotalBytes, lastSpeedText)
            lastUpdateTime.set(now)
            lastBytes.set(currentBytes)
        }
    }
    
    try {
        var consecutiveFailures = 0
        var totalFailures = 0
        
        for ((index, tsUrl) in tsUrls.withIndex()) {
            if (index in downloadedSegments) {
                continue
            }
            
            if (isStopped()) {
                Log.d(TAG, "下载被暂停/取消")
                val currentBytes = totalBytesAtomic.get()
                saveCurrentProgress(downloadId, m3u8Url, tsUrls, totalTs, downloadedSegments, currentBytes, tempDir, tsUrlsWithDuration, encryptionInfo)
                // A pause leaves the status that the pause set. Any other stop marks the download
                // FAILED.
                if (!downloadManager.isPaused(downloadId)) {
                    downloadManager.updateDownloadStatus(downloadId, DownloadStatus.FAILED)
                }
                return DownloadAllResult(success = false, files = emptyList(), errorMessage = "下载被取消")
            }
            
            // A success resets the counter to zero. So 15 failures in a row end the run, while
            // failures spread apart only leave gaps.
            if (consecutiveFailures >= 15) {
                Log.w(TAG, "⚠️ 连续失败 $consecutiveFailures 次，暂停下载")
                val currentBytes = totalBytesAtomic.get()
                saveCurrentProgress(downloadId, m3u8Url, tsUrls, totalTs, downloadedSegments, currentBytes, tempDir, tsUrlsWithDuration, encryptionInfo)
                downloadManager.updateDownloadStatus(downloadId, DownloadStatus.FAILED)
                return DownloadAllResult(success = false, files = emptyList(), errorMessage = "连续失败次数过多，已暂停")
            }
            
            // Five-digit zero padding keeps file names in segment order. For example, index 7
            // becomes segment_00007.ts.
            val file = File(tempDir, "segment_${String.format("%05d", index)}.ts")
            val success = downloadTsFileWithRetry(client, tsUrl, file, referer, maxRetries = 8)
            
            if (success) {
                // The index is recorded only after a successful download, and the file's length on
                // disk is added to the shared byte count.
                downloadedSegments.add(index)
                totalBytesAtomic.addAndGet(file.length())
                consecutiveFailures = 0
            } else {
                consecutiveFailures++
                totalFailures++
                Log.w(TAG, "分片 $index 失败，连续: $consecutiveFailures, 总计: $totalFailures")
            }
        }
        
        if (downloadedSegments.size == totalTs) {
            Log.d(TAG, "✅ 所有 $totalTs 个分片下载成功")
            // Files are rebuilt from the sorted indices, and missing or empty files are dropped.
            // The list can therefore hold fewer than totalTs entries.
            val files = downloadedSegments.sorted().map { index ->
                File(tempDir, "segment_${String.format("%05d", index)}.ts")
            }.filter { it.exists() && it.length() > 0 }
            
            return DownloadAllResult(success = true, files = files)
        } else {
            val missing = totalTs - downloadedSegments.size
            val missingList = (0 until totalTs).filter { it !in downloadedSegments }
            Log.e(TAG, "❌ 下载不完整：缺失 $missing 个分片（共 $totalTs 个）")
            Log.e(TAG, "   缺失的分片索引: ${missingList.take(10)}...")
            
            val currentBytes = totalBytesAtomic.get()
            saveCurrentProgress(downloadId, m3u8Url, tsUrls, totalTs, downloadedSegments, currentBytes, tempDir, tsUrlsWithDuration, encryptionInfo)
            
            // Gaps at the end of the loop set the download to PAUSED so it can resume later,
            // unless it is already paused.
            if (!downloadManager.isPaused(downloadId)) {
                downloadManager.updateDownloadStatus(downloadId, DownloadStatus.PAUSED)
            }
            return DownloadAllResult(success = false, files = emptyList(), errorMessage = "下载不完整，缺失 $missing 个分片")
        }
    } finally {
        // ✅ 关键：progressUpdateJob.cancel() 必须在所有 return 语句之前执行
        //    Kotlin 的 finally 块会在函数返回前自动执行，包括 return 前
        //    这样就能确保 progressUpdateJob 一定会被取消
        progressUpdateJob.cancel()
        
        // ✅ 确保在函数返回前保存进度
        val finalBytes = totalBytesAtomic.get()
        // This runs on every exit, even after the saves above, so the final byte count and segment
        // set are stored even when an exception escapes the loop.
        saveCurrentProgress(downloadId, m3u8Url, tsUrls, totalTs, downloadedSegments, finalBytes, tempDir, tsUrlsWithDuration, encryptionInfo)
    }
}
