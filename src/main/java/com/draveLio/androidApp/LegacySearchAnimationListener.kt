/*
 * Listens to the search box expand animation. At start it stores the target Y on the activity and
 * shows suggestions; at end it only logs the expanded layout's visibility, translationY and alpha.
 * Its behaviour matches SearchAnimationListener, and only the log text differs.
 */
package com.draveLio.androidApp

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.util.Log
import android.view.View

/**
 * 搜索框展开的属性动画监听器（旧版 API 路径）
 * 与 [SearchAnimationListener] 逻辑相同
 */
class LegacySearchAnimationListener(
    private val activity: MainActivity,
    private val targetY: Float
) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        // toInt truncates toward zero, so a targetY of -120.7 is stored as -120.
        activity.currentSearchBarY = targetY.toInt()
        activity.showSearchSuggestions()
        Log.d("SearchAnimation", """
                                                    动画开始(旧版API):
                                                    起始位置Y: ${activity.expandedSearchLayout.translationY}
                                                    目标位置Y: $targetY
                                                """.trimIndent())
    }
    
    /**
     * This also runs after a cancel, so the logged values can be mid-animation rather than final.
     */
    override fun onAnimationEnd(animation: Animator) {
        Log.d("SearchAnimation", """
                                                    动画结束(旧版API):
                                                    展开搜索框可见性: ${activity.expandedSearchLayout.visibility == View.VISIBLE}
                                                    最终位置Y: ${activity.expandedSearchLayout.translationY}
                                                    透明度: ${activity.expandedSearchLayout.alpha}
                                                """.trimIndent())
    }
}
