/*
 * Injects all blocking scripts into the given WebView unless the URL is whitelisted.
 */
package com.draveLio.androidApp

import android.webkit.WebView

private suspend fun WebViewActivity.injectBlockingScriptsOnPageFinished(url: String, view: WebView) {
    val shouldNeverDetect = whitelistManager.isUrlInWhitelist(url)
    if (!shouldNeverDetect) {
        adBlockHelper.injectAllBlockingScripts(view)
    }
}
