/*
 * Gives the three outcomes of adding a download, each carrying its download id; because the class
 * is sealed, a when over them can be exhaustive.
 */
package com.draveLio.androidApp.util

sealed class AddDownloadResult {
    data class Success(val downloadId: String) : AddDownloadResult()
    data class AlreadyDownloading(val downloadId: String) : AddDownloadResult()
    data class AlreadyCompleted(val downloadId: String) : AddDownloadResult()
}
