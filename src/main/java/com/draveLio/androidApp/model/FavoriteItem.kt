/*
 * Holds a favorite page with its thumbnail path, play position and a mutable creation timestamp.
 */
package com.draveLio.androidApp.model

data class FavoriteItem(
    val id: String,
    val title: String,
    val thumbnailPath: String,
    val pageUrl: String,
    val playPosition: Long,  // 播放进度
    var timestamp: Long = System.currentTimeMillis()
)
