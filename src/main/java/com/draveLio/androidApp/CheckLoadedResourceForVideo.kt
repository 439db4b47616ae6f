/*
 * Flags the current page as holding video unless it is a search results page or whitelisted, then
 * enters video mode unless the user went back.
 */
package com.draveLio.androidApp

internal suspend fun WebViewActivity.checkLoadedResourceForVideo() {
    if (isSearchEngineResultPage(currentUrl!!)) return

    val shouldNeverDetect = whitelistManager.isUrlInWhitelist(currentUrl)
    if (shouldNeverDetect) return

    // 只要资源加载成功, 就表示检测到视频
    hasVideoContent = true
    if (!isUserBack) {
        // 使用统一方法进入视频模式
        enterVideoMode()
    } else {
        updateAnalyzeButtonState()
    }
    videoPageRenderer.hasFindVideo = true
}
