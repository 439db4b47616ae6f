/*
 * Lowercases Build.BRAND independently of the locale, so "HUAWEI" and "Huawei" both become
 * "huawei".
 */
package com.draveLio.androidApp.updateversion

import android.os.Build

/**
 * 设备品牌：小写的 Build.BRAND，与版本配置和应用商店表中的品牌键（xiaomi、huawei、honor、oppo、vivo）一致
 */
object DeviceBrandUtils {
    fun getBrand(): String = Build.BRAND.lowercase()
}
