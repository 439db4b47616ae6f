/*
 * Periodically reports download progress in the same way as the loop inside
 * downloadAllTsFilesMultiThread. It first waits 500 ms. Each tick then reads the shared byte
 * counter, baselines and segment set, computes speed, percentage and estimated total, pushes them
 * to the foreground notification and the download manager, and stores new baselines. It loops
 * until its coroutine is no longer active.
 */
package com.draveLio.androidApp.util

import android.util.Log
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// 独立的进度更新协程
suspend fun CoroutineScope.progressUpdateJob(
    totalBytesAtomic: AtomicLong,
    lastUpdateTime: AtomicLong,
    lastBytes: AtomicLong,
    worker: DownloadWorker,
    downloadedSegments: MutableSet<Int>,
    totalCount: Int,
    downloadId: String,
) {
    // Shown as the speed until a tick sees new bytes.
    var progressSpeed = "准备开始"

    // 协程已取消则直接返回
    if (!isActive) return

    // The first report comes only after this delay, not at once.
    delay(500) // 每500ms更新一次通知


    progressUpdateJob@ while (true) {

        val currentTime = System.currentTimeMillis()
        val currentBytes = totalBytesAtomic.get()
        val timeDiff = currentTime - lastUpdateTime.get()
        val bytesDiff = currentBytes - lastBytes.get()

        if (bytesDiff > 0) {
            val speed = bytesDiff / timeDiff * 1000
            progressSpeed = worker.formatSpeed(speed)
        }

        val percent = (downloadedSegments.size * 100 / totalCount)

        val estimatedTotalBytes = if (downloadedSegments.size > 0) {
            (currentBytes * totalCount) / downloadedSegments.size
        } else {
            currentBytes
        }

        Log.d(
            worker.TAG,
            "进度: ${downloadedSegments.size}/$totalCount ($percent%) - ${currentBytes / 1024 / 1024}MB - $progressSpeed"
        )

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

        lastUpdateTime.set(currentTime)
        lastBytes.set(currentBytes)

        // Activity is checked after the update, so a cancelled coroutine still finishes the tick
        // in progress; delay also ends the loop by throwing when cancelled.
        if (!isActive) break@progressUpdateJob
        delay(500) // 每500ms更新一次通知
    }

}
