package com.draveLio.androidApp.model

/**
 * 热搜条目
 */
data class HotSearchItem(
    val rank: Int = 0,
    val title: String,
    val subtitle: String? = null,
    val viewCount: String? = null,
    val priority: Int = 0
)
