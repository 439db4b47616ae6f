/*
 * Picking a dislike reason empties the banner container and collapses the card with GONE; cancel
 * and show do nothing.
 */
package com.draveLio.androidApp

import android.view.View
import com.bytedance.sdk.openadsdk.TTAdDislike

class BannerDislikeCallback(private val activity: WebViewActivity) : TTAdDislike.DislikeInteractionCallback {
    override fun onCancel() {}
    override fun onShow() {}
    override fun onSelected(position: Int, value: String?, enforce: Boolean) {
        activity.bannerContainer.removeAllViews()
        activity.bannerCard.visibility = View.GONE
    }
}
