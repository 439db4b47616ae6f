/*
 * Converts the display width from pixels to dp, for example 1080 px at density 3.0 gives 360.
 */
package com.draveLio.androidApp.tt

import android.content.Context

object UIUtils {
    // 屏幕宽度（dp），用于设置模板广告的期望宽度
    fun getScreenWidthDp(context: Context): Float {
        val metrics = context.resources.displayMetrics
        return metrics.widthPixels / metrics.density
    }
}
