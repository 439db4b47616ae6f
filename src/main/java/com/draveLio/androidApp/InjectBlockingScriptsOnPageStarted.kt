/*
 * Injects all blocking scripts into the given WebView, skipping whitelisted URLs.
 */
package com.draveLio.androidApp

import android.webkit.WebView

internal suspend fun WebViewActivity.injectBlockingScriptsOnPageStarted(url: String, view: WebView) {
    val shouldNeverDetect = whitelistManager.isUrlInWhitelist(url)
    if (!shouldNeverDetect) {
        adBlockHelper.injectAllBlockingScripts(view)
    }
}
