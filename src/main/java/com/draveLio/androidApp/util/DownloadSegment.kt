/*
 * Downloads the playlist segment at one index into a zero-padded temp file and updates counters
 * shared with parallel callers: the done-set, byte total and failure counts.
 */
package com.draveLio.androidApp.util

import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import okhttp3.OkHttpClient

fun downloadSegment(
    consecutiveFailures: AtomicInteger,
    tsUrls: List<String>,
    index: Int,
    tempDir: File,
    worker: DownloadWorker,
    client: OkHttpClient,
    referer: String,
    downloadedSegmentsSync: ConcurrentHashMap.KeySetView<Int, Boolean>,
    totalBytesAtomic: AtomicLong,
    totalFailures: AtomicInteger
): Boolean {
    // Once 15 failures in a row are recorded on the shared counter, every later call returns false
    // at once without downloading or counting another failure.
    if (consecutiveFailures.get() >= 15) {
        return false
    }
    
    val url = tsUrls[index]
    // For example, index 7 gives segment_00007.ts, so the file names sort in playlist order.
    val segmentFile = File(tempDir, "segment_${String.format("%05d", index)}.ts")
    
    val success = worker.downloadTsFileWithRetry(
        client = client,
        url = url,
        outputFile = segmentFile,
        referer = referer,
        maxRetries = 8
    )
    
    if (success) {
        downloadedSegmentsSync.add(index)
        totalBytesAtomic.addAndGet(segmentFile.length())
        // A success resets the streak, so only an unbroken run of failures reaches the limit.
        consecutiveFailures.set(0)
    } else {
        consecutiveFailures.incrementAndGet()
        totalFailures.incrementAndGet()
        Log.w(worker.TAG, "分片 $index 失败")
    }
    
    return success
}
