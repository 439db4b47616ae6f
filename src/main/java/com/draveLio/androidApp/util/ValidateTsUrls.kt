/*
 * Sends HEAD requests, one blocking call after another, for the first maxCheck segment URLs. Each
 * request carries a fixed mobile User-Agent plus a Referer when one is given, and the function
 * returns true only if every probed response is successful.
 */
package com.draveLio.androidApp.util

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request

private suspend fun validateTsUrls(
    tsUrls: List<String>,
    maxCheck: Int,
    client: OkHttpClient,
    worker: DownloadWorker,
    referer: String
): Boolean {
    // all stops at the first failure or exception. An empty list or a maxCheck of 0 returns true.
    return tsUrls.take(maxCheck).all { url ->
        try {
            val request = Request.Builder()
                .url(url)
                .head()
                .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36")
                .apply {
                    if (referer.isNotEmpty()) addHeader("Referer", referer)
                }
                .build()

            client.newCall(request).execute().use { response ->
                val isValid = response.isSuccessful
                if (!isValid) Log.w(worker.TAG, "URL 验证失败: $url (HTTP ${response.code})")
                return@use isValid
            }
        } catch (e: Exception) {
            Log.w(worker.TAG, "URL 验证异常: $url - ${e.message}")
            false
        }
    }
}
