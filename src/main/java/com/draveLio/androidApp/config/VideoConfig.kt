/*
 * Holds one mutable accelerator configuration for the whole process, disabled by default.
 */
package com.draveLio.androidApp.config

import com.draveLio.androidApp.accelerator.CloudflareConfig

/**
 * 全局统一加速器配置
 */
object VideoConfig {
    // 全局唯一加速器配置
    var cloudflareConfig: CloudflareConfig = CloudflareConfig(
        "https://proxy.videoapp.example", // 设置默认加速器URL
        false, // 设置是否开启加速器
        3000,
        2000
    )

    // 动态设置/获取加速器开关
    var enableCloudflareAcceleration: Boolean
        get() = cloudflareConfig.enabled
        set(value) {
            // copy keeps the URL and the other values, but code still holding the old object keeps
            // seeing the old flag.
            cloudflareConfig = cloudflareConfig.copy(enabled = value)
        }

}
