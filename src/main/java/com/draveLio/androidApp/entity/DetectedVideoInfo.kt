package com.draveLio.androidApp.entity

/**
 * Holds one detected media URL together with the page it was found on.
 */
class DetectedVideoInfo(
    // 视频 URL（m3u8 / mp4 / ts / mpd / …）
    var url: String,
    // 来源页：当前用户打开的页面（top-level document）
    var sourcePageUrl: String,
    // 来源页标题（便于 UI 显示）
    var sourcePageTitle: String,
)
