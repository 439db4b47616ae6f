package com.draveLio.androidApp.net.response

/**
 * 接口统一返回格式：code 为 RetrofitManager.getSuccessCode() 时表示成功，data 为业务数据
 */
data class BaseResponse<T>(
    val code: Int = 0,
    val msg: String? = null,
    val data: T? = null
)
