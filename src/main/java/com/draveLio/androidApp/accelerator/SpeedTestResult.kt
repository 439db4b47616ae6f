package com.draveLio.androidApp.accelerator

/**
 * Latencies are in milliseconds; chosen names the selected source as free text.
 */
data class SpeedTestResult(
    val cfLatency: Long,      // Cloudflare latency
    val orLatency: Long,      // Original source latency
    val chosen: String        // Selected source
)
