/*
 * Groups the acceleration settings as read-only values; data-class copy() produces changed
 * variants, and both time limits are in milliseconds.
 */
package com.draveLio.androidApp.accelerator

data class CloudflareConfig(
    val workerUrl: String = "", // Cloudflare Worker地址
    val enabled: Boolean = true, // 是否启用CF加速
    val speedTestTimeout: Int = 3000, // 测速超时时间(ms)
    val maxAcceptableLatency: Int = 2000 // 最大可接受延迟(ms)
)
