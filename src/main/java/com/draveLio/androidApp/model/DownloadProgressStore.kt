/*
 * Persists resumable HLS download state as Gson JSON in a private shared-preferences file, one
 * entry per download, keyed by "hls_" plus its id. Reads return null for absent or unparseable
 * entries, while the bulk scan and the seven-day cleanup walk every key with that prefix. Writes
 * use apply, so they finish asynchronously.
 */
package com.draveLio.androidApp.model

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

/**
 * Utility class for saving and restoring HLS download progress
 */
class DownloadProgressStore(context: Context) {
    
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "download_progress",
        Context.MODE_PRIVATE
    )
    private val gson = Gson()
    
    /**
     * Save HLS download progress
     */
    fun saveHLSProgress(progress: HLSProgress) {
        val json = gson.toJson(progress)
        // Saving again under the same downloadId replaces the earlier snapshot instead of adding a
        // second one.
        prefs.edit().putString("hls_${progress.downloadId}", json).apply()
    }
    
    /**
     * Get HLS download progress
     */
    fun getHLSProgress(downloadId: String): HLSProgress? {
        // Absent keys and JSON that fails to parse both yield null, so callers cannot tell the two
        // cases apart.
        val json = prefs.getString("hls_$downloadId", null) ?: return null
        return try {
            gson.fromJson(json, HLSProgress::class.java)
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * Clear progress for a download
     */
    fun clearProgress(downloadId: String) {
        prefs.edit().remove("hls_$downloadId").apply()
    }
    
    /**
     * Get all HLS progress items
     */
    fun getAllHLSProgress(): List<HLSProgress> {
        val allPrefs = prefs.all
        val result = mutableListOf<HLSProgress>()
        for ((key, value) in allPrefs) {
            // Other keys and non-string values are ignored, and entries that fail to parse are
            // dropped, so the list may be shorter than the number of stored entries.
            if (key.startsWith("hls_") && value is String) {
                try {
                    val progress = gson.fromJson(value, HLSProgress::class.java)
                    result.add(progress)
                } catch (e: Exception) {
                    // Skip invalid entries
                }
            }
        }
        return result
    }
    
    /**
     * Clean up old progress entries (older than 7 days)
     */
    fun cleanupExpiredProgress() {
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, and the L suffix keeps the arithmetic in Long.
        val sevenDaysAgo = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000L)
        val allPrefs = prefs.all
        val keysToRemove = mutableListOf<String>()
        
        for ((key, value) in allPrefs) {
            if (key.startsWith("hls_") && value is String) {
                try {
                    val progress = gson.fromJson(value, HLSProgress::class.java)
                    // The timestamp defaults to when the HLSProgress object was built, so
                    // re-saving a copy() of an old snapshot keeps its old age unless a new
                    // timestamp is passed.
                    if (progress.timestamp < sevenDaysAgo) {
                        keysToRemove.add(key)
                    }
                } catch (e: Exception) {
                    keysToRemove.add(key) // Remove invalid entries
                }
            }
        }
        
        // All removals go into one editor, and nothing is written when no key qualifies.
        if (keysToRemove.isNotEmpty()) {
            val editor = prefs.edit()
            for (key in keysToRemove) {
                editor.remove(key)
            }
            editor.apply()
        }
    }

    data class HLSProgress(
        val downloadId: String,
        val m3u8Url: String,
        val tsUrls: List<String>,
        val tsUrlsWithDuration: List<Pair<String, Double>> = emptyList(), // Segment URLs with duration
        val totalSegments: Int,
        val downloadedSegments: Set<Int>,
        val totalBytes: Long,
        val tempDirPath: String,
        val timestamp: Long = System.currentTimeMillis(),
        // Encryption information
        val encryptionMethod: String? = null,
        val encryptionKeyUri: String? = null,
        val encryptionIv: String? = null
    )
}
