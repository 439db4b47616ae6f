/*
 * Checks candidate video URLs against the page URL through VideoQuickValidator and returns those
 * it accepts; any Exception is logged and turned into an empty list.
 */
package com.draveLio.androidApp

import android.util.Log
import com.draveLio.androidApp.entity.VideoQuickValidator

/**
 * 多个候选 URL 校验，返回可播放的 URL 列表，出错时返回空列表
 */
suspend fun validatePlayableCandidates(candidates: List<String>, pageUrl: String): List<String> {
    return try {
        VideoQuickValidator.validatePlayableUrls(
            candidates,
            pageUrl,
            4,
            1
        )
    } catch (e: Exception) {
        Log.e("VideoFeed", "Validate error: ${e.message}", e)
        emptyList()
    }
}
