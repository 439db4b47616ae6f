/*
 * Streams media bytes to Media3 over OkHttp. open() builds one GET request with the default
 * headers, the User-Agent and, when needed, a Range header, then runs it synchronously. It then
 * moves the body stream to dataSpec.position and returns the number of bytes still expected.
 * read() pulls from that stream and counts bytesRemaining down, and close() releases the stream
 * and the body. All three methods share the fields set in open(), and the transfer listener sees
 * transferInitializing before the call, transferStarted after a successful reply, and
 * transferEnded only from close() after a successful open.
 */
package com.draveLio.androidApp.factory

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import java.io.IOException
import java.io.InputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

/**
 * The true passed to BaseDataSource marks this source as a network source for transfer listeners.
 */
@UnstableApi
class OkHttpDataSource(
    private val okHttpClient: OkHttpClient,
    private val userAgent: String,
    private val defaultRequestProperties: Map<String, String> = emptyMap()
) : BaseDataSource(true) {

    private var dataSpec: DataSpec? = null
    private var inputStream: InputStream? = null
    private var responseBody: ResponseBody? = null
    /**
     * Holds -1 when the length is unknown, which read() treats as unbounded, and 0 when every
     * expected byte has been read.
     */
    private var bytesRemaining: Long = 0
    /**
     * Set only after a successful reply, so close() after a failed open skips transferEnded.
     */
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec

        val requestBuilder = Request.Builder()
            .url(dataSpec.uri.toString())

        // 添加默认请求头
        defaultRequestProperties.forEach { (name, value) ->
            requestBuilder.addHeader(name, value)
        }

        // 添加 User-Agent
        requestBuilder.addHeader("User-Agent", userAgent)

        // 添加 Range 请求头用于从指定位置读取
        if (dataSpec.position != 0L || dataSpec.length != C.LENGTH_UNSET.toLong()) {
            // For position 100 and length 50 the header is "bytes=100-149", and with the length
            // unset it is "bytes=100-".
            requestBuilder.addHeader(
                "Range",
                buildRangeHeader(dataSpec)
            )
        }

        val request = requestBuilder.build()
        transferInitializing(dataSpec)

        val response = try {
            okHttpClient.newCall(request).execute()
        } catch (e: IOException) {
            // Network failures during the call are wrapped as TYPE_OPEN errors that carry the
            // failing dataSpec.
            throw HttpDataSource.HttpDataSourceException(
                "Failed to open URL: ${dataSpec.uri}",
                e,
                dataSpec,
                HttpDataSource.HttpDataSourceException.TYPE_OPEN
            )
        }

        responseBody = response.body

        if (!response.isSuccessful) {
            val responseCode = response.code
            // The body is closed before throwing because opened is still false and close() would
            // otherwise be the only place it is released.
            responseBody?.close()
            throw HttpDataSource.HttpDataSourceException(
                "Response code: $responseCode",
                IOException("HTTP error: $responseCode"),
                dataSpec,
                HttpDataSource.HttpDataSourceException.TYPE_OPEN
            )
        }

        opened = true
        inputStream = responseBody?.byteStream()
        // A 200 reply to a request for a non-zero position carries the whole resource, so the
        // bytes before that position are skipped after transferStarted.
        val bytesToSkip = if (response.code == 200 && dataSpec.position != 0L) dataSpec.position else 0L
        // contentLength() is -1 when unknown, the same as C.LENGTH_UNSET. When nothing is skipped it
        // is returned as is, so the caller treats the length as unbounded.
        bytesRemaining = responseBody?.contentLength() ?: -1
        if (bytesToSkip != 0L) {
            // Suppose the server ignores Range and replies 200 with contentLength 1000 while
            // position is 300 and length is unset; then bytesRemaining becomes 700 and 300 bytes
            // are skipped.
            bytesRemaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
                dataSpec.length
            } else if (bytesRemaining != -1L) {
                bytesRemaining - bytesToSkip
            } else {
                -1
            }
        }

        transferStarted(dataSpec)
        skipFully(bytesToSkip)

        return bytesRemaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        // A zero-length request returns 0 before any end-of-input check.
        if (length == 0) return 0

        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT

        val bytesToRead = if (bytesRemaining == -1L) {
            length
        } else {
            // Clamps the read so it never goes past the expected length, for example length 8192
            // with 500 remaining reads 500.
            minOf(length.toLong(), bytesRemaining).toInt()
        }

        val bytesRead = try {
            inputStream?.read(buffer, offset, bytesToRead) ?: throw IOException("Input stream is null")
        } catch (e: IOException) {
            throw HttpDataSource.HttpDataSourceException(
                e,
                dataSpec!!,
                HttpDataSource.HttpDataSourceException.TYPE_READ
            )
        }

        // Reaching end of stream while a known count is still pending is an error, but with an
        // unknown length it is the normal end.
        if (bytesRead == -1) {
            if (bytesRemaining != -1L) {
                throw HttpDataSource.HttpDataSourceException(
                    "Unexpected end of stream",
                    dataSpec!!,
                    HttpDataSource.HttpDataSourceException.TYPE_READ
                )
            }
            return C.RESULT_END_OF_INPUT
        }

        if (bytesRemaining != -1L) {
            bytesRemaining -= bytesRead
        }

        // Only bytes actually read are reported to listeners.
        bytesTransferred(bytesRead)
        return bytesRead
    }

    override fun getUri(): Uri? = dataSpec?.uri

    /**
     * Can run after a failed open or twice, because each field is nulled and transferEnded is
     * guarded by opened.
     */
    override fun close() {
        try {
            inputStream?.close()
        } catch (_: IOException) {
        } finally {
            inputStream = null
        }

        try {
            responseBody?.close()
        } catch (_: IOException) {
        } finally {
            responseBody = null
        }

        if (opened) {
            opened = false
            transferEnded()
        }
    }

    /**
     * Reads and discards data in 4096-byte chunks until the count is reached, so skipping 10000
     * bytes takes at least three reads (4096, 4096, 1808). An early end of stream is reported as
     * an open failure.
     */
    private fun skipFully(bytesToSkip: Long) {
        val skipBuffer = ByteArray(4096)
        var skipped = 0L
        try {
            while (skipped < bytesToSkip) {
                val toRead = minOf(skipBuffer.size.toLong(), bytesToSkip - skipped).toInt()
                val read = inputStream?.read(skipBuffer, 0, toRead)
                    ?: throw IOException("Input stream is null")
                if (read == -1) throw IOException("Unexpected end of stream")
                skipped += read
            }
        } catch (e: IOException) {
            throw HttpDataSource.HttpDataSourceException(
                e,
                dataSpec!!,
                HttpDataSource.HttpDataSourceException.TYPE_OPEN
            )
        }
    }

    private fun buildRangeHeader(dataSpec: DataSpec): String {
        val builder = StringBuilder().append("bytes=").append(dataSpec.position).append("-")
        if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
            builder.append(dataSpec.position + dataSpec.length - 1)
        }
        return builder.toString()
    }
}
