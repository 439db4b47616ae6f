package com.draveLio.androidApp

import android.content.Intent
import com.youth.banner.listener.OnBannerListener
import com.draveLio.androidApp.model.BannerItem

/**
 * 个人页 banner 点击：在应用内 WebViewActivity 打开 redirectUrl。
 */
class ProfileBannerClickListener(private val activity: ProfileActivity) : OnBannerListener<BannerItem> {
    override fun OnBannerClick(data: BannerItem?, position: Int) {
        val url = data?.redirectUrl
        // Banners without a redirect URL do nothing when tapped.
        if (url.isNullOrEmpty()) return
        activity.startActivity(Intent(activity, WebViewActivity::class.java).apply {
            putExtra("SEARCH_QUERY", url)
            putExtra("IS_URL", true)
            putExtra("key_page_source", "personalpage")
        })
        activity.overridePendingTransition(0, 0) // 设置动画
    }
}
