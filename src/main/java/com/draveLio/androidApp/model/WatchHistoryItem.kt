/*
 * Records one watched video; playPosition and timestamp are mutable, and timestamp defaults to
 * construction time.
 */
package com.draveLio.androidApp.model

data class WatchHistoryItem(
    val id: String,
    val title: String,
    val thumbnailPath: String,  //封面图
    val pageUrl: String,  // 视频页面url
    var playPosition: Long,  //观看进度(毫秒)
    var timestamp: Long = System.currentTimeMillis()  //时间戳(用于记录最新观看时间)
)
