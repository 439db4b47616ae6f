/*
 * Switches a screen between loading, content and error panels by changing the visibility of
 * whichever optional views were supplied, and fills in error text and a retry handler. Each public
 * show method first routes its work onto the main thread through ensureMainThread, then calls
 * updateState so that only the panel matching the state is VISIBLE and the others are GONE.
 * showLoading checks connectivity first and shows the error state instead when no internet-capable
 * network is active. The retry button repeats that check before running the caller's action. Null
 * views are skipped throughout.
 */
package com.draveLio.androidApp.util

import android.content.Context
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import com.draveLio.androidApp.R

class LoadingStateHelper(
    private val context: Context,
    private val loadingView: View? = null,
    private val contentView: View? = null,
    private val errorView: View? = null,
    private val loadingText: TextView? = null
) {
    /**
     * Bound to the main looper so that ensureMainThread can post view updates from background
     * threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    enum class State { LOADING, CONTENT, ERROR }

    /**
     * 检查网络状态
     * @return true 如果网络可用，否则 false
     */
     fun isNetworkAvailable(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network at all counts as offline.
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        // Only the INTERNET capability is checked, so a network that claims internet access but
        // cannot reach it still returns true.
        return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * 显示加载状态
     * @param message 可选的附加消息
     */
    fun showLoading(message: String? = null) {
        ensureMainThread {
            // 在加载之前检查网络
            if (!isNetworkAvailable()) {
                // Already on the main thread here, so the nested ensureMainThread runs inline. The
                // null retry action means the button only repeats the network check.
                showError(
                    "网络异常",
                    "请检查网络或权限后重试",
                    null
                )
                return@ensureMainThread
            }

            updateState(State.LOADING)
            // A null message leaves whatever text loadingText already held.
            message?.let { loadingText?.text = it }
        }
    }

    /**
     * 显示内容状态
     */
    fun showContent() {
        ensureMainThread {
            updateState(State.CONTENT)
        }
    }

    /**
     * 显示错误状态
     */
    fun showError(
        errorTitle: String = "网络异常",
        errorMessage: String = "请检查网络或权限后重试",
        retryAction: (() -> Unit)? = null
    ) {
        ensureMainThread {
            updateState(State.ERROR)

            // The title, message and button are looked up inside errorView by id. Any id missing
            // from that layout is silently skipped.
            errorView?.let { view ->
                view.findViewById<TextView>(R.id.errorTitle)?.apply {
                    text = SpannableStringBuilder().apply {
                        // The bold span covers the whole title, from index 0 to its length.
                        append(errorTitle, StyleSpan(Typeface.BOLD), Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    }.let { SpannedString(it) }
                }
                // 设置错误内容
                view.findViewById<TextView>(R.id.errorMessage)?.text = errorMessage

                // 设置重试按钮点击事件
                view.findViewById<View>(R.id.retryButton)?.setOnClickListener {
                    // 在重试之前检查网络
                    if (!isNetworkAvailable()) {
                        // Offline on retry re-renders the error and passes the same retryAction
                        // again, so later taps keep retrying until the network is back.
                        showError(
                            "网络异常",
                            "请检查网络或权限后重试",
                            retryAction
                        )
                    } else {
                        retryAction?.invoke()
                    }
                }
            }

            // 更新加载文本为错误消息
            loadingText?.apply {
                // loadingText stays visible in ERROR (see updateState), so it repeats the error as
                // a bold title, a newline, then the message.
                text = SpannableStringBuilder().apply {
                    append(errorTitle, StyleSpan(Typeface.BOLD), Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    append("\n")
                    append(errorMessage)
                }.let { SpannedString(it) }
            }
        }
    }

    /**
     * 更新视图状态
     */
    private fun updateState(state: State) {
        // 更新加载状态视图
        loadingView?.visibility = if (state == State.LOADING) View.VISIBLE else View.GONE

        // 更新内容状态视图
        contentView?.visibility = if (state == State.CONTENT) View.VISIBLE else View.GONE

        // 更新错误状态视图
        errorView?.visibility = if (state == State.ERROR) View.VISIBLE else View.GONE

        // 更新加载文本可见性
        loadingText?.visibility = if (state == State.LOADING || state == State.ERROR) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * 确保在主线程执行操作
     */
    private fun ensureMainThread(action: () -> Unit) {
        // When called off the main thread the action is only queued, so the views have not changed
        // yet when the show method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            mainHandler.post(action)
        }
    }
}
