/*
 * Shows the error layout when the page title matches the do-not-play list. Otherwise it re-parses
 * video sources, but only for pages that are not search results, not entered via an episode, and
 * not whitelisted. Each check returns early, so a later step runs only when every earlier check
 * passes.
 */
package com.draveLio.androidApp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

internal suspend fun WebViewActivity.handlePageFinished(url: String?, pageTitle: String?) {
    // 检查页面标题是否包含donotplay关键词
    val isDonotplayContent = coroutineScope {
        // The title lookup runs on the Default dispatcher. A null or empty title counts as not
        // matching.
        async(Dispatchers.Default) {
            pageTitle?.let { title ->
                if (title.isNotEmpty()) {
                    whitelistManager.isInDonotplayContent(title)
                } else {
                    false
                }
            } ?: false
        }.await()
    }
    
    if (isDonotplayContent) {
        if (url != null) {
            if (!isSearchEngineResultPage(url)) {
                // 在UI线程中显示错误界面
                withContext(Dispatchers.Main) {
                    showErrorLayout(true)
                }
                return
            }
        }
    }
    
    if (url == null) {
        return
    }
    if (isSearchEngineResultPage(url)) {
        return
    }
    
    // 已通过剧集进入时，跳过解析视频源
    if (enterByEpisodeDetected) {
        return
    }
    
    // 解析视频源
    val shouldNeverDetect = whitelistManager.isUrlInWhitelist(url)
    if (!shouldNeverDetect) {
        videoPageRenderer.retryParseVideoSources(url)
    }
}
