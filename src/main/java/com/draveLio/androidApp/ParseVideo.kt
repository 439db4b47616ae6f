/*
 * Runs one background video-URL detection at a time for an Activity. Each parseVideoUrl call tears
 * down the previous hidden ParseVideoView, creates a new one and hands it the caller's
 * VideoCallback, which that view reports to. The current view is kept in a field so that
 * stopCurrentDetection or release can stop and destroy it later.
 */
package com.draveLio.androidApp

import android.app.Activity
import android.content.Context
import android.util.Log
import com.draveLio.androidApp.interfaces.VideoCallback

class ParseVideo(private val context: Context) {

    /**
     * Holds only the most recent view; starting a new parse destroys the old one before this is
     * replaced.
     */
    private var currentWebView: ParseVideoView? = null
    private var currentUrl: String? = null

    init {
        // 确保传入的是Activity Context
        if (context !is Activity) {
            // Fails at construction because ParseVideoView.loadUrl needs an Activity for AgentWeb
            // and would otherwise answer videoInfo(null).
            throw IllegalArgumentException("Context must be an Activity")
        }
    }

    /**
     * 解析视频地址
     * @param url 视频地址
     * @param callback 结果回调
     */
    fun parseVideoUrl(url: String, callback: VideoCallback) {
        // Both an empty URL and an exception while creating or starting the view end with
        // videoInfo(null), so the caller still gets an answer on these paths.
        if (url.isEmpty()) {
            Log.e("ParseVideo", "URL不能为空")
            callback.videoInfo(null)
            return
        }

        try {
            Log.d("ParseVideo", "开始解析视频地址: $url")

            // 停止当前的检测
            stopCurrentDetection()

            // 设置当前URL
            currentUrl = url

            // 创建新的 ParseVideoView 实例
            val webView = ParseVideoView(context)

            // 设置不可见（后台加载）
            webView.visibility = android.view.View.GONE

            // 使用 ParseVideoView 加载 URL，并传入回调
            webView.loadUrl(url, callback)

            // 存储当前的 WebView
            currentWebView = webView

        } catch (e: Exception) {
            Log.e("ParseVideo", "解析过程发生错误", e)
            callback.videoInfo(null)
        }
    }

    /**
     * 释放所有资源
     */
    fun release() {
        currentWebView?.destroy()
        currentWebView = null
    }

    /**
     * 停止当前的视频内容检测
     */
    fun stopCurrentDetection() {
        Log.e("ParseVideoView","进入parsevideo的检测销毁")
        // 收到销毁指令后，先判断webview是否存在，不存在就不销毁后台的parsevideoview
        var mCurrentWebView = currentWebView
        // A null field means no detection is running, so repeated calls return here without doing
        // any work.
        if (mCurrentWebView == null) {
            Log.e("ParseVideoView","currentWebView不存在，忽略销毁操作")
            return
        }

        // 销毁当前的 WebView
        currentWebView?.let {
            it.stopLoading()
            it.destroy()
        }

        ParseVideoView(context).destroy()
        currentWebView = null
        currentUrl = null
    }
}
