package com.draveLio.androidApp.config

import android.os.Build

/**
 * 通用播放器配置
 */
data class PlayerConfig(
    val minBufferMs: Int = 120000, // 缓冲开始的最小阈值
    val maxBufferMs: Int = 1200000, // 缓冲结束的最大阈值
    val bufferForPlaybackMs: Int = 1500, // 开始播放前需要的缓冲阈值
    val bufferForPlaybackAfterRebufferMs: Int = 5000, // 卡顿后恢复播放需要的缓冲阈值
    val connectTimeoutMs: Int = 15000,
    val readTimeoutMs: Int = 15000,
    val userAgent: String = "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL}; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/116.0.0.0 Mobile Safari/537.36",
    val cacheSize: Long = 200L * 1024 * 1024 // 最大缓存容量
)
