package com.draveLio.androidApp.model

/**
 * Download status enum
 */
enum class DownloadStatus {
    /**
     * Initial state before any transfer starts.
     */
    PENDING,      // Waiting
    DOWNLOADING,  // Downloading
    PAUSED,       // Paused
    /**
     * Terminal state.
     */
    COMPLETED,    // Completed
    FAILED        // Failed
}
