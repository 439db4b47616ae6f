package com.draveLio.androidApp

/**
 * 网页解析出的视频数据：标题、播放线路（每条线路含剧集列表）以及已嗅探到的视频地址
 */
data class VideoData(
    val title: String,
    val sources: List<VideoSource>,
    val detectedUrl: String? = null
) {
    // 任一线路有剧集即视为有剧集
    val hasEpisodes: Boolean
        get() = sources.any { it.episodes.isNotEmpty() }

    // 剧集最多的线路的集数
    val totalEpisodes: Int
        get() = sources.maxOfOrNull { it.episodes.size } ?: 0
}
