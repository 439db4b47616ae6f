/*
 * Builds and holds one shared Retrofit client, and offers helpers for multipart and JSON request
 * bodies. The instance's create() must run before the companion's create(cls), otherwise mRetrofit
 * is still null and the !! throws. Logging goes through one interceptor instance, so setPrintLog
 * changes the level on the client already built without rebuilding it.
 */
package com.draveLio.androidApp.net

import com.google.gson.Gson
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.LazyThreadSafetyMode
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitManager private constructor() {

    private var mRetrofit: Retrofit? = null
    /**
     * getSuccessCode returns this value, and nothing in this class changes it from 200.
     */
    private var mSuccessCode = 200

    private val mLogging by lazy { HttpLoggingInterceptor() }

    companion object {
        private const val DEFAULT_TIMEOUT = 30L
        private const val SUCCESS_CODE = 200
        /**
         * The SYNCHRONIZED lazy makes concurrent first callers share a single instance.
         */
        private val sInstance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            RetrofitManager()
        }

        internal fun getInstance() = sInstance

        fun <T> create(cls: Class<T>): T = sInstance.mRetrofit!!.create(cls)

        fun getSuccessCode(): Int {
            return sInstance.mSuccessCode
        }

        /**
         * 文件类型Multipart
         */
        fun createFileMultipartBody(name: String, file: File): MultipartBody.Part {
            // The content type is always multipart/form-data, and the filename sent is file.name,
            // e.g. a File at /tmp/a.jpg is uploaded as a.jpg.
            val requestBody = file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
            val part = MultipartBody.Part.createFormData(name, file.name, requestBody)
            return part
        }

        /**
         * 普通文本类型Multipart
         */
        fun createMultipartFormData(name: String, value: String): MultipartBody.Part {
            return MultipartBody.Part.createFormData(name, value)
        }

        /**
         * 上传json字符串
         */
        fun createJsonRequestBody(obj: Any): RequestBody {
            // Each call serialises obj with a new Gson, separate from the one the converter
            // factory uses.
            val json = Gson().toJson(obj)
            return json.toRequestBody("application/json".toMediaTypeOrNull())
        }

        fun setPrintLog(isPrintLog: Boolean) {
            if (isPrintLog) {
                sInstance.mLogging.level = HttpLoggingInterceptor.Level.BODY
            } else {
                sInstance.mLogging.level = HttpLoggingInterceptor.Level.NONE
            }
        }
    }

    internal fun create() {
        // Connect and read timeouts are both 30 seconds; the write timeout keeps OkHttp's default.
        val builder = OkHttpClient.Builder()
            .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
            .addInterceptor(mLogging)

        val client = builder.build()
        // Retrofit requires the base URL to end in a slash, so relative paths such as xk-app/...
        // resolve under /api/.
        mRetrofit = Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(getBaseUrl())
            .client(client)
            .build()
    }

    private fun getBaseUrl(): String {
        return "https://api.example/api/"
    }

}
