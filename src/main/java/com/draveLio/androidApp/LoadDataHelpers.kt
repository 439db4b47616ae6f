/*
 * Extension helpers on MainActivity fetch hot search and drama lists from configManager. The
 * loaded lists are pushed into their adapters, and then the loading state is switched.
 */
package com.draveLio.androidApp

import com.draveLio.androidApp.model.HotSearchItem

// ==================== 辅助函数：数据加载 ====================
// 作为扩展函数，供 MainActivity 的数据加载协程调用

internal fun MainActivity.updateMainContent(hotSearchItems: List<HotSearchItem>, dramaItems: List<HotSearchItem>) {
    hotSearchAdapter.updateItems(hotSearchItems)
    dramaAdapter.updateItems(dramaItems)
    // Both adapters are updated first, so even when offline they hold the given lists behind the
    // error view.
    if (loadingStateHelper.isNetworkAvailable()) {
        loadingStateHelper.showContent()
    } else {
        loadingStateHelper.showError()
    }
}

internal fun MainActivity.showMainError() {
    loadingStateHelper.showError()
}

internal suspend fun MainActivity.fetchDramaItems(): List<HotSearchItem> {
    return configManager.getDramaData()
}

internal suspend fun MainActivity.fetchHotSearchItems(): List<HotSearchItem> {
    return configManager.getHotSearchData()
}
