/*
 * Listener for the search box expand animation. When it starts, it records the target position on
 * the activity and shows suggestions. When it ends, it only logs the layout state and changes
 * nothing.
 */
package com.draveLio.androidApp

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.util.Log
import android.view.View

/**
 * 搜索框展开的属性动画监听器
 * 开始时记录目标位置并显示联想词，结束时输出搜索框状态日志
 */
class SearchAnimationListener(
    private val activity: MainActivity,
    private val targetY: Float
) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) {
        // The target is stored as a truncated Int before showSearchSuggestions runs, so a targetY
        // of 300.9 gives 300.
        activity.currentSearchBarY = targetY.toInt()
        activity.showSearchSuggestions()
        Log.d("SearchAnimation", """
                                            动画开始:
                                            起始位置Y: ${activity.expandedSearchLayout.translationY}
                                            目标位置Y: $targetY
                                        """.trimIndent())
    }
    
    /**
     * This is also called after a cancel, so the logged position can fall short of targetY.
     */
    override fun onAnimationEnd(animation: Animator) {
        Log.d("SearchAnimation", """
                                            动画结束:
                                            展开搜索框可见性: ${activity.expandedSearchLayout.visibility == View.VISIBLE}
                                            最终位置Y: ${activity.expandedSearchLayout.translationY}
                                            透明度: ${activity.expandedSearchLayout.alpha}
                                        """.trimIndent())
    }
}
