package com.draveLio.androidApp.model

/**
 * 热搜内容（影片与标签）
 */
data class HotSearchModel(
    val movies: HotSearchMovie,
    val tags: List<TagItem>
)
