/*
 * Polls every 500 ms while the scope is active, turning the shared byte total and finished-segment
 * set into a percentage, a speed and an estimated total size. These go to the foreground
 * notification and the download manager. lastUpdateTime and lastBytes hold the previous sample, so
 * the caller's starting values are the baseline for the first speed.
 */
package com.draveLio.androidApp.util

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun reportProgress(
    scope: CoroutineScope,
    totalBytesAtomic: AtomicLong,
    lastUpdateTime: AtomicLong,
    lastBytes: AtomicLong,
    worker: DownloadWorker,
    downloadedSegmentsSync: ConcurrentHashMap.KeySetView<Int, Boolean>,
    totalSegments: Int,
    downloadId: String
) {
    // Keeps the last computed speed when no new bytes arrived since the previous update
    var speed = "准备开始"
    while (scope.isActive) {
        delay(500)
        
        val currentTime = System.currentTimeMillis()
        val currentBytes = totalBytesAtomic.get()
        val previousTime = lastUpdateTime.get()
        
        val bytesDiff = currentBytes - lastBytes.get()
        if (bytesDiff > 0) {
            // Bytes per millisecond is computed with integer division before scaling, so 1500
            // bytes over 500 ms gives 3 * 1000 = 3000 per second.
            speed = worker.formatSpeed(bytesDiff / (currentTime - previousTime) * 1000)
        }
        
        // This counts segments, not bytes, so 37 of 120 gives 3700 / 120 = 30.
        val progress = (downloadedSegmentsSync.size * 100) / totalSegments
        // Scales by average segment size, so 60 MB over 30 of 120 segments estimates 240 MB.
        val estimatedTotalBytes = if (downloadedSegmentsSync.size > 0) {
            (currentBytes * totalSegments) / downloadedSegmentsSync.size
        } else {
            currentBytes
        }
        
        Log.d(worker.TAG, "进度: ${downloadedSegmentsSync.size}/$totalSegments ($progress%) - ${currentBytes / 1024 / 1024}MB - $speed")
        
        worker.setForegroundAsync(worker.createForegroundInfo(downloadId, "已下载: ${currentBytes / 1024 / 1024}MB", progress))
        worker.downloadManager.updateDownloadProgress(downloadId, currentBytes, estimatedTotalBytes, speed)
        
        // Stored only after publishing, so the next tick measures against this sample.
        lastUpdateTime.set(currentTime)
        lastBytes.set(currentBytes)
    }
}
