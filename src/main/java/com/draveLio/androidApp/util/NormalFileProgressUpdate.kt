/*
 * Checks a shared byte counter every 500 ms while scope is active and sends the bytes, the fixed
 * totalSize and a speed text to downloadManager. The caller creates the three atomics and keeps
 * adding to totalBytesAtomic. Only this loop moves lastUpdateTime and lastBytes forward.
 */
package com.draveLio.androidApp.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * 更新普通文件下载进度的辅助方法
 */
private suspend fun DownloadWorker.updateNormalFileProgress(
    scope: CoroutineScope,
    totalBytesAtomic: java.util.concurrent.atomic.AtomicLong,
    lastUpdateTime: java.util.concurrent.atomic.AtomicLong,
    lastBytes: java.util.concurrent.atomic.AtomicLong,
    downloadId: String,
    totalSize: Long
) {
    var lastSpeedText = "准备开始"
    while (scope.isActive) {
        kotlinx.coroutines.delay(500)
        val now = System.currentTimeMillis()
        val currentBytes = totalBytesAtomic.get()
        val lastTime = lastUpdateTime.get()
        val lastByte = lastBytes.get()
        val deltaBytes = currentBytes - lastByte
        
        // Speed is measured from the bytes and milliseconds since the previous tick. An idle tick
        // keeps the old text.
        if (deltaBytes > 0) {
            lastSpeedText = calculateSpeed(deltaBytes, now - lastTime)
        }
        
        downloadManager.updateDownloadProgress(downloadId, currentBytes, totalSize, lastSpeedText)
        lastUpdateTime.set(now)
        lastBytes.set(currentBytes)
    }
}
