/*
 * Decides when to show a swipe guide again by storing the last display time in its own preferences
 * file. shouldShowGuide is true if the guide was never shown, or once at least 15 whole days have
 * passed. Callers show the guide and then call markGuideAsShown to restart the interval. One
 * shared instance is created lazily through getInstance.
 */
package com.draveLio.androidApp.util

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.TimeUnit

/**
 * 管理滑动引导提示的显示状态
 */
class SwipeGuideManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    
    companion object {
        private const val PREFS_NAME = "swipe_guide_prefs"
        private const val KEY_LAST_SHOWN_TIME = "last_shown_time"
        private const val KEY_HAS_SEEN_GUIDE = "has_seen_guide"
        private const val SHOW_INTERVAL_DAYS = 15L // 距离上次展示满15天才再次展示
        
        // Volatile plus the synchronized re-check makes concurrent first calls create only one
        // instance. Using applicationContext means the cached instance doesn't hold the caller's
        // context.
        @Volatile
        private var instance: SwipeGuideManager? = null
        
        fun getInstance(context: Context): SwipeGuideManager {
            return instance ?: synchronized(this) {
                instance ?: SwipeGuideManager(context.applicationContext).also { 
                    instance = it 
                }
            }
        }
    }
    
    /**
     * 检查是否应该显示引导提示
     * @return true 如果应该显示提示，false 如果不应该显示
     */
    fun shouldShowGuide(): Boolean {
        // 0 is the sentinel for never shown. resetGuideState brings it back by clearing all keys.
        val lastShownTime = prefs.getLong(KEY_LAST_SHOWN_TIME, 0)
        val currentTime = System.currentTimeMillis()
        
        // 如果从未展示过，或者距离上次展示已经达到设定的天数，则展示
        return if (lastShownTime == 0L) {
            true
        } else {
            // toDays truncates: 14.9 days gives 14, which is below 15, so nothing is shown. If the
            // clock moved back, the difference is negative and the result stays false until the
            // time has really passed.
            val daysSinceLastShown = TimeUnit.MILLISECONDS.toDays(currentTime - lastShownTime)
            daysSinceLastShown >= SHOW_INTERVAL_DAYS
        }
    }
    
    /**
     * 标记为已展示，记录时间
     */
    fun markGuideAsShown() {
        val currentTime = System.currentTimeMillis()
        prefs.edit().apply {
            putLong(KEY_LAST_SHOWN_TIME, currentTime)
            // Stored for hasSeenGuide only; shouldShowGuide decides from the timestamp alone.
            putBoolean(KEY_HAS_SEEN_GUIDE, true)
            apply()
        }
    }
    
    /**
     * 重置引导状态
     */
    fun resetGuideState() {
        prefs.edit().clear().apply()
    }
    
    /**
     * 获取上次展示时间
     * @return 上次展示时间戳，如果从未展示则返回0
     */
    fun getLastShownTime(): Long {
        return prefs.getLong(KEY_LAST_SHOWN_TIME, 0)
    }
    
    /**
     * 检查用户是否已经看过引导
     * @return true 如果用户已经看过引导
     */
    fun hasSeenGuide(): Boolean {
        return prefs.getBoolean(KEY_HAS_SEEN_GUIDE, false)
    }
}
