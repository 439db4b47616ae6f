/*
 * Holds an episode's title and URL; number joins every title digit, else 0.
 */
package com.draveLio.androidApp

data class Episode(
    val title: String,  // 剧集标题
    val url: String     // 播放地址
) {
    // 获取剧集序号
    val number: Int
        get() = title.filter { it.isDigit() }.toIntOrNull() ?: 0
}
