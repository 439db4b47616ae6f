package com.draveLio.androidApp.model

import java.io.Serializable

// 数据类定义
data class IndexPopModel(
    val title: String?,          // 标题，可为空
    val imageUrl: String?,       // 图片URL，可为空
    val redirectUrl: String?,    // 跳转链接，可为空
    val startTime: Long,         // 弹窗开始时间戳
    val endTime: Long,           // 弹窗结束时间戳
    val duration: Long,          // 弹窗持续时间
    val displayOrder: Int        // 展示顺序
) : Serializable
