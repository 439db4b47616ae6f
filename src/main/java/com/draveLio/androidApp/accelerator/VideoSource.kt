package com.draveLio.androidApp.accelerator

/**
 * Latency starts at Long.MAX_VALUE, so an unmeasured source reads as unavailable until a measured
 * value replaces it.
 */
data class VideoSource(
    val url: String,
    val type: SourceType,
    val priority: Int,
    var latency: Long = Long.MAX_VALUE
) {
    enum class SourceType {
        CLOUDFLARE_PROXY,
        ORIGINAL,
        BACKUP
    }
    
    // Long.MAX_VALUE marks a source without a measured latency
    fun isAvailable() = latency != Long.MAX_VALUE
}
