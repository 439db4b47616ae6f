package com.draveLio.androidApp

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.progressindicator.LinearProgressIndicator

/**
 * 顶部网页加载进度条（activity_web_view.xml 中的 searchHorizonProgress）
 */
class SpringProgressIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearProgressIndicator(context, attrs)
