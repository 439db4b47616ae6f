/*
 * Serves one local HLS playlist and its segment files over HTTP so a DLNA renderer on the network
 * can play them. Callers get the shared server from getInstance, which also starts listening. They
 * then call setM3U8File and give the renderer the result of getM3U8Url. Each request passes
 * through serve. Playlist requests go to serveM3U8File, which rewrites every segment line into an
 * absolute URL built from the current LAN address. Segment requests go to serveTsFile, which keeps
 * paths inside the playlist's directory and hands Range requests to serveFileWithRange. The
 * playlist path, its directory and the task id are mutable state that every request reads, and
 * shutdown stops the listener and clears the shared instance.
 */
package com.draveLio.androidApp.dlna

import android.util.Log
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * M3U8 流媒体服务器
 *
 * 功能：
 * 1. 提供 m3u8 文件（处理相对路径）
 * 2. 提供 ts 切片文件
 * 3. 支持 Range 请求（断点续传）
 * 4. 优化 DLNA 兼容性
 * 5. 编码 m3u8 文件名（支持中文）
 */
class M3U8StreamServer(private val port: Int = 8192) : NanoHTTPD(port) {

    companion object {
        private const val TAG = "M3U8StreamServer"
        /**
         * Playlist type sent for .m3u8 responses; MIME_TS is sent for segment bodies, both full
         * and partial.
         */
        private const val MIME_M3U8 = "application/vnd.apple.mpegurl"
        private const val MIME_TS = "video/MP2T"

        /**
         * Volatile so the unlocked first read in getInstance sees an instance written by another
         * thread inside the synchronized block.
         */
        @Volatile
        private var instance: M3U8StreamServer? = null

        /**
         * Double-checked creation: the instance is stored before start() is called. If start
         * throws IOException, the error is only logged and the unstarted server stays cached, so
         * later calls return it without trying to start it again.
         */
        fun getInstance(): M3U8StreamServer {
            return instance ?: synchronized(this) {
                instance ?: M3U8StreamServer().also {
                    instance = it
                    try {
                        it.start()
                        Log.i(TAG, "服务器启动成功，端口: ${it.listeningPort}")
                    } catch (e: IOException) {
                        Log.e(TAG, "服务器启动失败", e)
                    }
                }
            }
        }
    }

    // m3u8 文件所在的根目录
    private var m3u8Directory: String? = null
    // 当前 m3u8 文件路径
    private var m3u8FilePath: String? = null
    // 任务 ID（从文件名提取）
    private var taskId: String? = null

    /**
     * 设置要播放的 m3u8 文件
     *
     * @param filePath m3u8 文件的完整路径
     */
    fun setM3U8File(filePath: String) {
        this.m3u8FilePath = filePath
        val file = File(filePath)
        // For "/data/x/movie_60.m3u8" the directory is "/data/x" and the task id is "60". A name
        // without "_" gives an empty task id. A bare file name with no parent leaves the directory
        // null, which makes serveTsFile refuse every segment.
        this.m3u8Directory = file.parent
        // 从文件名提取任务 ID（取最后一个 "_" 之后的部分）
        this.taskId = file.nameWithoutExtension.substringAfterLast("_", "")

        Log.i(TAG, "设置 m3u8 文件: $filePath")
        Log.i(TAG, "m3u8 目录: $m3u8Directory")
        Log.i(TAG, "任务 ID: $taskId")
    }

    /**
     * 获取服务器的完整 URL
     *
     * @return 服务器 URL，例如: http://192.168.1.100:8192
     */
    fun getServerUrl(): String {
        // The IP address is looked up again on every call, so the URLs follow whichever interface
        // is preferred at that moment.
        return "http://${getLocalIpAddress()}:$port"
    }

    /**
     * 获取 m3u8 文件的播放 URL
     * 文件名会被 URL 编码，支持中文
     *
     * @return m3u8 播放地址，例如: http://192.168.1.100:8192/playlist_60.m3u8
     */
    fun getM3U8Url(): String {
        // With no file set, the URL still names "playlist.m3u8", but serveM3U8File answers that
        // request with 404 until setM3U8File is called.
        val fileName = m3u8FilePath?.let { File(it).name } ?: "playlist.m3u8"
        // URL 编码文件名，处理中文和特殊字符
        val encodedFileName = try {
            // URLEncoder uses form encoding, so "a b.m3u8" becomes "a+b.m3u8" and the replace
            // turns it into "a%20b.m3u8". Any literal plus sign was already escaped as %2B, so
            // only spaces are affected.
            URLEncoder.encode(fileName, "UTF-8")
                .replace("+", "%20")  // 空格编码为 %20 而不是 +
        } catch (e: Exception) {
            fileName
        }
        // The host comes from getServerUrl, so the address is looked up again each time a URL is
        // built.
        return "${getServerUrl()}/$encodedFileName"
    }

    /**
     * Called by NanoHTTPD once per request. The first matching branch wins, so "/" and any path
     * ending in ".m3u8" all get the single playlist set through setM3U8File, whatever name was
     * requested.
     */
    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri

        // 打印请求信息
        Log.d(TAG, "========== 收到请求 ==========")
        Log.d(TAG, "URI: $uri")
        Log.d(TAG, "方法: ${session.method}")
        Log.d(TAG, "Headers:")
        session.headers.forEach { (key, value) ->
            Log.d(TAG, "  $key: $value")
        }
        Log.d(TAG, "================================")

        // Any exception thrown by a handler becomes a 500 response whose body carries the message
        // and the stack trace.
        return try {
            when {
                // 提供 m3u8 文件
                uri.endsWith(".m3u8") || uri == "/" -> {
                    serveM3U8File()
                }

                // 提供 ts 切片文件
                uri.endsWith(".ts") -> {
                    // The raw, still-encoded URI is passed on; serveTsFile decodes it itself.
                    serveTsFile(uri, session)
                }

                // 处理其他请求（如 favicon.ico）
                uri.contains("favicon") -> {
                    newFixedLengthResponse(
                        Response.Status.NOT_FOUND,
                        MIME_PLAINTEXT,
                        "Not Found"
                    )
                }

                else -> {
                    Log.w(TAG, "未知请求: $uri")
                    newFixedLengthResponse(
                        Response.Status.NOT_FOUND,
                        MIME_PLAINTEXT,
                        "404 Not Found"
                    )
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "服务请求失败:  $uri", e)
            newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                MIME_PLAINTEXT,
                "500 Error:  ${e.message}\n${e.stackTraceToString()}"
            )
        }
    }

    /**
     * 提供 m3u8 文件
     * 处理相对路径，替换为完整的服务器 URL
     */
    private fun serveM3U8File(): Response {
        // Copied into a local so the null check and the later use see the same value, even if
        // setM3U8File runs at the same time.
        val filePath = m3u8FilePath
        if (filePath == null) {
            return newFixedLengthResponse(
                Response.Status.NOT_FOUND,
                MIME_PLAINTEXT,
                "M3U8 file not set"
            )
        }

        val file = File(filePath)
        if (!file.exists()) {
            Log.e(TAG, "m3u8 文件不存在: $filePath")
            return newFixedLengthResponse(
                Response.Status.NOT_FOUND,
                MIME_PLAINTEXT,
                "M3U8 file not found"
            )
        }

        // 读取 m3u8 文件内容
        return try {
            // The whole playlist is read into memory as UTF-8 and rewritten on every request, so
            // changes to the file on disk show up on the next fetch.
            var content = file.readText()

            // 处理相对路径，替换为完整的服务器 URL
            content = replaceM3U8Paths(content)

            Log.d(TAG, "提供 m3u8 文件，大小: ${content.length} 字节")

            newFixedLengthResponse(
                Response.Status.OK,
                MIME_M3U8,
                content
            ).apply {
                addHeader("Content-Type", MIME_M3U8)
                addHeader("Accept-Ranges", "bytes")
                addHeader("Connection", "keep-alive")
                // Wildcard CORS lets browser-based players on other origins fetch the playlist.
                addHeader("Access-Control-Allow-Origin", "*")
                // DLNA headers mark the response as a streamed transfer for renderers that check
                // them.
                addHeader("transferMode.dlna.org", "Streaming")
                addHeader("contentFeatures.dlna.org",
                    "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000")
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理 m3u8 文件失败", e)
            newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                MIME_PLAINTEXT,
                "Error:  ${e.message}"
            )
        }
    }

    /**
     * 替换 m3u8 文件中的相对路径为完整的服务器 URL
     */
    private fun replaceM3U8Paths(content: String): String {
        // Computed once per playlist so every rewritten line uses the same host.
        val serverUrl = getServerUrl()
        val lines = content.lines()
        val modifiedLines = mutableListOf<String>()

        for (line in lines) {
            val trimmedLine = line.trim()

            // 跳过空行和注释行
            if (trimmedLine.isEmpty() || trimmedLine.startsWith("#")) {
                // Blank lines and tag lines are kept exactly as they were, including their
                // original whitespace.
                modifiedLines.add(line)
                continue
            }

            // 对于非注释行，替换为完整的服务器 URL
            val fullUrl = "$serverUrl/$trimmedLine"
            Log.d(TAG, "路径替换: $trimmedLine → $fullUrl")

            modifiedLines.add(fullUrl)
        }

        // lines() splits on both "\n" and "\r\n", so the output always uses "\n". A trailing
        // newline survives as an empty last element.
        val result = modifiedLines.joinToString("\n")
        Log.d(TAG, "========== 替换后的 m3u8 ==========")
        // Only the first 20 lines are logged, to keep long playlists from flooding logcat.
        result.lines().take(20).forEachIndexed { index, l ->
            Log.d(TAG, "${index + 1}:  $l")
        }
        Log.d(TAG, "===================================")
        return result
    }

    /**
     * 提供 ts 切片文件
     * 支持 Range 请求（断点续传）
     */
    private fun serveTsFile(requestUri: String, session: IHTTPSession): Response {
        Log.d(TAG, "========== 处理 TS 文件 ==========")
        Log.d(TAG, "原始 URI: $requestUri")

        // URL 解码 URI（处理中文）
        var decodedUri = requestUri
        try {
            // Reverses the percent-encoding of non-ASCII names. URLDecoder also turns '+' into a
            // space. If decoding fails, the raw URI is kept.
            decodedUri = URLDecoder.decode(requestUri, "UTF-8")
        } catch (e: Exception) {
            Log.w(TAG, "URL 解码失败", e)
        }
        Log.d(TAG, "解码 URI: $decodedUri")

        // 从 URI 中提取相对路径
        val relativePath = decodedUri.trimStart('/')
        Log.d(TAG, "相对路径: $relativePath")

        // 构建完整路径
        val tsPath = "$m3u8Directory/$relativePath"
        // For "/segments_60/000.ts" with directory "/data/x", this gives
        // "/data/x/segments_60/000.ts" before any containment check.
        val tsFile = File(tsPath)
        Log.d(TAG, "完整路径: $tsPath")

        // When no m3u8 file has been set, or it has no parent directory, every request is refused.
        // This check runs before the existence test, so nothing outside the base is probed.
        if (m3u8Directory == null || !isInsideDirectory(tsFile, File(m3u8Directory ?: ""))) {
            Log.w(TAG, "路径超出 m3u8 目录: $relativePath")
            return newFixedLengthResponse(
                Response.Status.FORBIDDEN,
                MIME_PLAINTEXT,
                "403 Forbidden"
            )
        }

        Log.d(TAG, "文件存在: ${tsFile.exists()}")

        // The existence check comes only after the containment test, so only paths inside the
        // directory are probed.
        if (tsFile.exists()) {
            Log.d(TAG, "文件大小: ${tsFile.length()} bytes")
        }

        // A missing segment only triggers diagnostics: the playlist directory and up to ten
        // entries of "segments_<taskId>" are logged, and then a 404 is returned.
        if (!tsFile.exists()) {
            Log.e(TAG, "❌ ts 文件不存在!")

            // 尝试列出目录内容
            val dirFile = File(m3u8Directory ?: "")
            if (dirFile.exists() && dirFile.isDirectory) {
                Log.d(TAG, "m3u8 目录内容:")
                dirFile.listFiles()?.forEach { file ->
                    Log.d(TAG, "  ${if (file.isDirectory) "[DIR]" else "[FILE]"} ${file.name}")
                }

                // 尝试查找对应的 segments 目录
                val segmentsDir = File("$m3u8Directory/segments_$taskId")
                // The segments directory name depends on the task id that setM3U8File took from
                // the playlist name.
                if (segmentsDir.exists()) {
                    Log.d(TAG, "segments_$taskId 目录内容:")
                    segmentsDir.listFiles()?.take(10)?.forEach { file ->
                        Log.d(TAG, "  ${file.name} (${file.length()} bytes)")
                    }
                } else {
                    Log.w(TAG, "segments_$taskId 目录不存在")
                }
            }

            Log.d(TAG, "==================================")

            return newFixedLengthResponse(
                Response.Status.NOT_FOUND,
                MIME_PLAINTEXT,
                "TS file not found:  $relativePath"
            )
        }

        return try {
            Log.d(TAG, "✅ 发送 ts 文件")

            // 检查 Range 请求头
            val rangeHeader = session.headers["range"]
            // A Range header that does not start with "bytes=" is ignored, and the whole file is
            // sent with 200.
            if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
                Log.d(TAG, "Range 请求:  $rangeHeader")
                serveFileWithRange(tsFile, rangeHeader)
            } else {
                // 普通请求，返回整个文件
                val inputStream = FileInputStream(tsFile)
                // Without a Range header the whole file is streamed from a fresh FileInputStream.
                newChunkedResponse(
                    Response.Status.OK,
                    MIME_TS,
                    inputStream
                ).apply {
                    addHeader("Content-Type", MIME_TS)
                    addHeader("Accept-Ranges", "bytes")
                    addHeader("Connection", "keep-alive")
                    addHeader("Access-Control-Allow-Origin", "*")
                    addHeader("Content-Length", tsFile.length().toString())
                    addHeader("transferMode.dlna.org", "Streaming")
                    addHeader("contentFeatures.dlna.org",
                        "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA. ORG_FLAGS=01700000000000000000000000000000")
                }.also {
                    Log.d(TAG, "✅ 响应创建成功")
                    Log.d(TAG, "==================================")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ 读取失败", e)
            Log.d(TAG, "==================================")
            newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                MIME_PLAINTEXT,
                "Error: ${e.message}"
            )
        }
    }

    /**
     * 判断文件是否位于指定目录之内
     */
    private fun isInsideDirectory(file: File, directory: File): Boolean {
        return try {
            // Canonical paths resolve ".." and symlinks. "/data/x/../y.ts" becomes "/data/y.ts",
            // which lacks the "/data/x/" prefix, so the request is refused.
            val basePath = directory.canonicalFile.path
            val targetPath = file.canonicalFile.path
            // The trailing separator keeps a sibling such as "/data/xy/a.ts" from passing as a
            // child of "/data/x". An IOException is treated as outside.
            val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
            targetPath.startsWith(prefix)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * 处理 Range 请求（断点续传）
     * Range 格式: bytes=start-end
     */
    private fun serveFileWithRange(file: File, rangeHeader: String): Response {
        return try {
            val fileLength = file.length()

            // 解析 Range 头
            val rangeValue = rangeHeader.substringAfter("bytes=")
            val ranges = rangeValue.split("-")

            // A start that is not a number becomes 0. An end that is not a number throws, and the
            // outer catch turns that into a 500.
            val start = ranges[0].toLongOrNull() ?: 0L
            val end = if (ranges.size > 1 && ranges[1].isNotEmpty()) {
                ranges[1].toLong()
            } else {
                // An open range runs to the last byte. With "bytes=100-" on a 1000-byte file,
                // start is 100, end is 999 and the length is 900.
                fileLength - 1
            }

            // Both ends are inclusive, so "bytes=100-199" yields 100 bytes.
            val contentLength = end - start + 1

            Log.d(TAG, "Range:  $start-$end (length: $contentLength, total: $fileLength)")

            // 读取指定范围的字节
            val inputStream = FileInputStream(file)
            // skip moves the stream to the first requested byte. The fixed-length response then
            // sends contentLength bytes from there.
            inputStream.skip(start)

            newFixedLengthResponse(
                Response.Status.PARTIAL_CONTENT,
                MIME_TS,
                inputStream,
                contentLength
            ).apply {
                addHeader("Content-Type", MIME_TS)
                addHeader("Accept-Ranges", "bytes")
                // Reports the served span and the total size, for example "bytes 100-999/1000".
                addHeader("Content-Range", "bytes $start-$end/$fileLength")
                addHeader("Content-Length", contentLength.toString())
                addHeader("Connection", "keep-alive")
                addHeader("transferMode.dlna.org", "Streaming")
                addHeader("contentFeatures.dlna.org",
                    "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA. ORG_FLAGS=01700000000000000000000000000000")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Range 请求处理失败", e)
            newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                MIME_PLAINTEXT,
                "Range error: ${e.message}"
            )
        }
    }

    /**
     * 获取本机 IP 地址
     */
    private fun getLocalIpAddress(): String {
        var fallback: String? = null
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                val addresses = networkInterface.inetAddresses

                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    if (!address.isLoopbackAddress && address is Inet4Address) {
                        val ip = address.hostAddress
                        if (ip != null) {
                            val name = networkInterface.name ?: ""
                            if (name.startsWith("wlan") || name.startsWith("eth")) {
                                Log.i(TAG, "本机 IP: $ip")
                                return ip
                            }
                            // Only the first non-preferred address is kept. The loop goes on
                            // looking for a wlan or eth match.
                            if (fallback == null) fallback = ip
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // If enumeration throws partway, any fallback found before the error is still
            // returned.
            Log.e(TAG, "获取 IP 失败", e)
        }

        fallback?.let {
            Log.i(TAG, "本机 IP: $it")
            return it
        }
        return "127.0.0.1"
    }

    /**
     * 停止服务器
     */
    fun shutdown() {
        // Clearing the instance after stop means the next getInstance call builds and starts a new
        // server on the default port.
        stop()
        instance = null
        Log.i(TAG, "服务器已停止")
    }
}
