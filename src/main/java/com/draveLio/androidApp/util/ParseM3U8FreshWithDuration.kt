/*
 * Fetches the playlist again. If it is a master playlist, it follows the stream picked by
 * extractBestQualityStream and fetches that one instead. The encryption key, if any, and the
 * segment list are both resolved against that final stream URL. They are returned together with a
 * newly created temp directory.
 */
package com.draveLio.androidApp.util

import com.draveLio.androidApp.util.DownloadWorker.EncryptionInfo
import java.io.File
import okhttp3.OkHttpClient

/**
 * 解析 M3U8 获取分片列表和时长信息（用于重试，获取新的 URL）
 */
private suspend fun DownloadWorker.parseM3U8FreshWithDuration(
    m3u8Url: String,
    client: OkHttpClient,
    referer: String,
    outputPath: String,
    downloadId: String
): Triple<List<Pair<String, Double>>, File, EncryptionInfo?> {
    var actualM3u8Url = m3u8Url
    var m3u8Content = downloadM3U8(client, m3u8Url, referer)
    
    // If a master playlist has no usable stream, this throws an exception instead of returning an
    // empty segment list.
    if (isMasterPlaylist(m3u8Content)) {
        val streamPlaylistUrl = extractBestQualityStream(m3u8Content)
            ?: throw Exception("无法从 Master Playlist 中提取子播放列表")
        val fullStreamUrl = resolveUrl(streamPlaylistUrl, m3u8Url)
        actualM3u8Url = fullStreamUrl
        m3u8Content = downloadM3U8(client, fullStreamUrl, referer)
    }
    
    val tempDir = createTempDir(outputPath, downloadId)
    val encryptionInfo = downloadEncryptionKeyIfNeeded(
        m3u8Content,
        actualM3u8Url,
        tempDir,
        client,
        referer
    )
    val tsUrlsWithDuration = parseM3U8WithDuration(m3u8Content, actualM3u8Url)
    return Triple(tsUrlsWithDuration, tempDir, encryptionInfo)
}
