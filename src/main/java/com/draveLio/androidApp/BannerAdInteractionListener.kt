/*
 * Handles render callbacks of a banner express ad: a successful render puts the rendered view into
 * the activity's banner container in place of its previous contents and makes the surrounding card
 * visible. Failures are only logged, and show and click events are ignored.
 */
package com.draveLio.androidApp

import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.TTNativeExpressAd

class BannerAdInteractionListener(private val activity: WebViewActivity) : TTNativeExpressAd.ExpressAdInteractionListener {

    override fun onAdShow(adView: View?, type: Int) {}
    override fun onAdClicked(adView: View?, type: Int) {}

    override fun onRenderSuccess(view: View?, width: Float, height: Float) {
        // 1. 先清空容器
        activity.bannerContainer.removeAllViews()

        // 2. 广告视图背景设为白色
        view?.setBackgroundColor(Color.WHITE)

        // 3. 居中填充布局参数
        // 使用 MATCH_PARENT 填满，并用 gravity 确保在容器内居中
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ).apply {
            gravity = Gravity.CENTER
        }

        // Because the container is emptied first, each successful render leaves one ad view
        // filling it.
        activity.bannerContainer.addView(view, params)
        activity.bannerCard.visibility = View.VISIBLE
    }

    /**
     * Failure changes neither the container nor the card, so whatever was shown before stays as it
     * was.
     */
    override fun onRenderFail(view: View?, msg: String?, code: Int) {
        Log.e("BannerAd", "渲染失败: code=$code, msg=$msg")
    }
}
