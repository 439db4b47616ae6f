package com.draveLio.androidApp.model

import java.io.Serializable

/**
 * Serializable lets an item pass through a Bundle or Intent, so every field type must stay
 * serializable.
 */
data class DownloadItem(
    val id: String,//唯一标识
    val title: String,//标题
    val url: String,//下载链接
    val filePath: String,//文件路径
    var downloadedSize: Long = 0L,//已下载大小
    val progress: Int = 0,//下载进度
    var totalSize: Long = 0L, //总大小
    var status: DownloadStatus = DownloadStatus.PENDING,//下载状态
    var speed: String = "", //网络下载速度
    val createTime: Long = System.currentTimeMillis(),//创建时间
    var isSelected: Boolean = false,//是否选中
    val retryCount: Int = 0//重试次数
) : Serializable
