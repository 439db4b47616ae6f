/*
 * Builds a WebViewActivity intent from the user's input and flags it as a local file, video, URL
 * or plain query. It then records history and starts the activity with no transition animation.
 */
package com.draveLio.androidApp

import android.content.Intent

import com.draveLio.androidApp.util.WhitelistManager

/**
 * Builds the result Intent and launches WebViewActivity.
 */
internal suspend fun MainActivity.launchSearchResult(
    inputContent: String,
    isUrlFromMatch: Boolean,
    matchedUrl: String,
    isFromHistory: Boolean,
    hasFullContent: Boolean
) {
    val intent = Intent(this, WebViewActivity::class.java)
    var finalUrl = inputContent
    val originalInput = inputContent

    intent.putExtra("IS_INCOGNITO", isIncognito)
    intent.putExtra("key_page_source", mPageId)
    intent.putExtra("key_page_type", mSearchType)

    when {
        finalUrl.startsWith("file://") || finalUrl.startsWith("/") -> {
            intent.putExtra("is_local_video", true)
            intent.putExtra("URL", finalUrl)
        }
        finalUrl.contains(".m3u8") || finalUrl.contains(".mp4") -> {
            intent.putExtra("IS_VIDEO_URL", true)
        }
        finalUrl.startsWith("http://") || finalUrl.startsWith("https://") || finalUrl.startsWith("www.") -> {
            intent.putExtra("IS_URL", true)
        }
        isUrlFromMatch -> {
            intent.putExtra("IS_URL", true)
            finalUrl = matchedUrl
        }
        !isFromHistory && !hasFullContent -> {
            // Append the keyword configured for the current search type
            val searchKeyword = WhitelistManager.getInstance(this).getSearchKeyword(currentSearchType)
            if (!searchKeyword.isEmpty()) {
                finalUrl = "$finalUrl $searchKeyword"
            }
        }
    }

    // History stores the raw input next to the final query, so input "cats" with keyword "video"
    // saves "cats video". Incognito and history-sourced searches are not saved.
    if (!isIncognito && !isFromHistory) {
        searchHistoryManager.addSearch(originalInput, finalUrl)
    }

    intent.putExtra("SEARCH_QUERY", finalUrl)
    startActivity(intent)
    overridePendingTransition(0, 0)
}
