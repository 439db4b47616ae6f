package com.draveLio.androidApp

import android.webkit.WebViewClient

/**
 * Default WebViewClient behaviour is kept for every callback.
 */
class EmptyWebViewClient : WebViewClient() {
    // 不覆写 shouldInterceptRequest 方法
}
