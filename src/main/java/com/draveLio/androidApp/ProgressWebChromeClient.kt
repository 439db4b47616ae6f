/*
 * Ties WebView loading progress to the activity's loading UI. Progress below 50 while the loading
 * layout is visible starts ProgressBarRunnable through the shared Ref holders and handler. Any
 * higher value, or a hidden layout, stops that animation, fades the loading views out and may
 * retry video source parsing in a coroutine. Separately, a progress value that repeats between 1
 * and 99 arms timers for a slow-load toast and an error page, which any change of progress
 * cancels. Titles are mirrored into the search box.
 */
package com.draveLio.androidApp

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class ProgressWebChromeClient(
    private val activity: WebViewActivity,
    private val isAnimating: Ref.BooleanRef,
    private val lastProgress: Ref.IntRef,
    private val progressStuckCount: Ref.IntRef,
    private val isBreathing: Ref.BooleanRef,
    private val progressHandler: Handler,
    private val progressRunnable: Runnable
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)

        // lastRecordedProgress only changes in the else branch, so a repeated value lands here; 0
        // and 100 never arm the timers.
        if (newProgress == activity.lastRecordedProgress && newProgress > 0 && newProgress < 100) {
            // Only the first repeat arms the timers; later repeats find the handler set and leave
            // the countdown running from that first repeat.
            if (activity.progressStuckTimer == null) {
                activity.progressStuckTimer = Handler(Looper.getMainLooper())
                activity.slowToastShown = false

                activity.stuckSlowRunnable = Runnable {
                    // Runs at 8 s; the flag limits the toast to one per stuck period.
                    if (!activity.slowToastShown && activity.progressStuckTimer != null) {
                        Toast.makeText(
                            view.context,
                            "该网站响应较慢，建议返回或继续等待加载…",
                            Toast.LENGTH_SHORT
                        ).show()
                        activity.slowToastShown = true
                    }
                }

                activity.stuckErrorRunnable = Runnable {
                    // Runs at 15 s and skips the error page in video mode or when video content is
                    // present.
                    if (!activity.isInVideoMode && !activity.hasVideoContent) {
                        activity.showErrorLayout()
                    }
                    // ✅ 重点：清理所有引用
                    activity.progressStuckTimer = null
                    activity.stuckSlowRunnable = null
                    activity.stuckErrorRunnable = null
                    activity.slowToastShown = false
                }

                activity.progressStuckTimer?.postDelayed(activity.stuckSlowRunnable!!, 8000)
                activity.progressStuckTimer?.postDelayed(activity.stuckErrorRunnable!!, 15000)
            }
        } else {
            // ✅ 加载已恢复，清理资源和 Runnable
            if (activity.progressStuckTimer != null) {
                // Both pending runnables are removed before the references are dropped, so neither
                // the toast nor the error page fires after loading has moved on.
                activity.stuckSlowRunnable?.let { activity.progressStuckTimer?.removeCallbacks(it) }
                activity.stuckErrorRunnable?.let { activity.progressStuckTimer?.removeCallbacks(it) }
                activity.progressStuckTimer = null
                activity.stuckSlowRunnable = null
                activity.stuckErrorRunnable = null
                activity.slowToastShown = false
            }

            activity.lastRecordedProgress = newProgress
        }

        if (newProgress < 50 && activity.loadingLayout.visibility == View.VISIBLE) {
            activity.loadingProgress.visibility = View.VISIBLE
            // The guard keeps a second loop from starting while one runs, and the Refs are reset
            // so the run begins with no stuck history.
            if (!isAnimating.element) {
                isAnimating.element = true
                lastProgress.element = 0
                progressStuckCount.element = 0
                isBreathing.element = false
                progressHandler.post(progressRunnable)
            }
            // Returning skips the finishing steps, so the loading UI stays until progress reaches
            // 50 or the layout is hidden.
            return
        }

        // This coroutine is launched on every callback that gets past the check above, so one page
        // load can retry parsing several times; failures are only logged.
        activity.lifecycleScope.launch {
            if (activity.currentUrl == null) return@launch
            if (activity.currentUrl?.let { activity.isSearchEngineResultPage(it) } == true) return@launch
            if (activity.enterByEpisodeDetected) return@launch

            // Only URLs outside the whitelist are retried.
            if (!activity.whitelistManager.isUrlInWhitelist(activity.currentUrl)) {
                try {
                    activity.videoPageRenderer.retryParseVideoSources(activity.currentUrl!!)
                } catch (e: Exception) {
                    Log.e("WebViewActivity", "retryParseVideoSources 失败", e)
                }
            }
        }

        // === 收尾动画 ===
        isAnimating.element = false
        // Clearing isAnimating and removing the posted runnable stops the loop and lets the next
        // load restart it.
        progressHandler.removeCallbacks(progressRunnable)
        if (isBreathing.element) {
            activity.stopProgressBreathing()
            isBreathing.element = false
        }

        if (activity.mainContainer.isRefreshing) {
            activity.mainContainer.isRefreshing = false
        }

        // After the 300 ms fade the views go GONE and alpha returns to 1, and the bar is reset to
        // 0, so the next load starts fully opaque from zero.
        activity.loadingLayout.animate().alpha(0f).setDuration(300).withEndAction {
            activity.loadingLayout.visibility = View.GONE
            activity.loadingLayout.alpha = 1f
        }.start()

        activity.loadingProgress.animate().alpha(0f).setDuration(300).withEndAction {
            activity.loadingProgress.visibility = View.GONE
            activity.loadingProgress.progress = 0
            activity.loadingProgress.alpha = 1f
        }.start()
    }

    override fun onReceivedTitle(view: WebView, title: String?) {
        super.onReceivedTitle(view, title)
        // A search-engine results page shows a fixed label and its title is not passed to
        // videoPageRenderer; a null title leaves the box unchanged, and the selection puts the
        // cursor at the start.
        if (activity.currentUrl?.let { activity.isSearchEngineResultPage(it) } == true) {
            activity.searchInput.setText("小夸搜索页面")
            activity.searchInput.setSelection(0, 0)
        } else if (title != null) {
            activity.searchInput.setText(title)
            activity.videoPageRenderer.newTitleInfo = title
            activity.searchInput.setSelection(0, 0)
        }
    }
}
