/*
 * A single shared instance either opens the share board dialog or sends text directly to one Umeng
 * platform. showShareBoard gives the board a title provider only when a title is passed.
 * platformShare resolves the title, records a share event with the platform and the page source,
 * and then starts a ShareAction. Its callback only logs, plus a toast when the share fails.
 */
package com.draveLio.androidApp.util

import android.app.Activity
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.draveLio.androidApp.MobClickAgentBaseActivity
import com.draveLio.androidApp.R
import com.draveLio.androidApp.dialog.ShareBoardDialog
import com.draveLio.androidApp.umeng.UMConstant
import com.draveLio.androidApp.umeng.UmengManger

/**
 * 分享：弹出分享面板，或直接通过友盟分享到指定平台。没有标题时以应用名分享。
 */
class ShareUtil private constructor() {

    /** 分享面板在点击平台时向调用方取分享标题 */
    interface OnGetShareInfoListener {
        fun getShareTitle(): String?
    }

    fun showShareBoard(activity: Activity) {
        showShareBoard(activity, null)
    }

    fun showShareBoard(activity: Activity, title: String?) {
        // Only a FragmentActivity can host the dialog, so any other Activity turns the call into a
        // silent no-op.
        val host = activity as? FragmentActivity ?: return
        val dialog = ShareBoardDialog()
        if (title != null) {
            dialog.setShareListener(object : OnGetShareInfoListener {
                override fun getShareTitle(): String = title
            })
        }
        dialog.show(host.supportFragmentManager, "ShareBoardDialog")
    }

    fun platformShare(activity: Activity, platform: SHARE_MEDIA, listener: OnGetShareInfoListener?) {
        // The title is read once, at share time. A null listener and a null title both end up as
        // the app name below.
        platformShare(activity, platform, listener?.getShareTitle())
    }

    fun platformShare(activity: Activity, platform: SHARE_MEDIA, title: String?) {
        // Null and empty titles both share the app name, while a blank title of spaces is shared
        // as it is.
        val text = if (title.isNullOrEmpty()) activity.getString(R.string.app_name) else title
        UmengManger.onParamsShowEvent(activity, UMConstant.eventShare,
            mapOf("click" to platform.name.lowercase(), "src" to getPageSource(activity)))
        ShareAction(activity)
            .setPlatform(platform)
            .withText(text)
            .setCallback(object : UMShareListener {
                override fun onStart(platform: SHARE_MEDIA) {
                    Log.d(TAG, "分享开始: $platform")
                }

                override fun onResult(platform: SHARE_MEDIA) {
                    Log.d(TAG, "分享成功: $platform")
                }

                override fun onError(platform: SHARE_MEDIA?, t: Throwable?) {
                    Log.e(TAG, "分享失败: $platform", t)
                    Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show()
                }

                override fun onCancel(platform: SHARE_MEDIA) {
                    Log.d(TAG, "分享取消: $platform")
                }
            })
            .share()
    }

    companion object {
        private const val TAG = "ShareUtil"
        /**
         * Created on the first getInstance call. lazy's default synchronization allows only one
         * instance.
         */
        private val shareUtil by lazy { ShareUtil() }

        @JvmStatic
        fun getInstance(): ShareUtil = shareUtil

        /** 埋点 src：分享发生的页面；播放器（WebViewActivity）内为详情页 */
        @JvmStatic
        fun getPageSource(activity: Activity?): String = when (activity) {
            // A null activity gives an empty src. Other activities that are not
            // MobClickAgentBaseActivity are counted as the detail page.
            null -> ""
            is MobClickAgentBaseActivity -> activity.registerPageId()
            else -> UMConstant.detailPage
        }
    }
}
