/*
 * Keeps one process-wide manager that loads reward video ads through the ad SDK, shows them in the
 * current activity, and forwards their events to a single caller-supplied callback. loadAndShow
 * and preload both store the activity weakly, create the loader on demand, and start a load only
 * when no ad is held. Load results go to handleAd, which keeps the first ad and wires its
 * interaction listener. It shows the ad at once only when a callback is set, so a preload with no
 * callback just caches it. Closing the ad clears the held ad and the callback.
 */
package com.draveLio.androidApp.tt

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import java.lang.ref.WeakReference

/**
 * 激励广告（Reward Video）推广通用类
 * 支持广告预加载（preload）、展示（loadAndShow）、回调（onAdLoaded/onAdShow/onRewardArrived/onAdLoadFailed）
 *
 * 使用方式：
 * 在需要的 Activity 中调用：
 *   RewardVideoManager.getInstance().init(activity)
 *   RewardVideoManager.getInstance().loadAndShow(activity, callback)
 */
class RewardVideoManager private constructor() {
    /**
     * The loader is built from the application context, so it does not hold the activity; the
     * activity itself is kept only weakly.
     */
    fun init(activity: Activity) {
        mActivityRef = WeakReference(activity)
        mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity.applicationContext)
    }

    /**
     * Each call replaces the callback, so a previous caller stops getting events, even for an ad
     * still loading. With an ad already held it shows at once; otherwise the show happens in
     * handleAd once loading finishes.
     */
    fun loadAndShow(activity: Activity, callback: RewardVideoCallback) {
        mActivityRef = WeakReference(activity)
        mCallback = callback
        if (mTTAdNative == null) {
            init(activity)
        }
        if (mAd != null) {
            showAd()
        } else {
            loadAd()
        }
    }

    /**
     * Leaves any existing callback in place. If one is still set, the ad loaded here is shown
     * immediately rather than cached.
     */
    fun preload(activity: Activity) {
        mActivityRef = WeakReference(activity)
        if (mTTAdNative == null) {
            init(activity)
        }
        if (mAd == null) {
            loadAd()
        }
    }
    /**
     * The loader is kept, so later calls skip init. loadAndShow and preload set a new activity
     * reference before loading.
     */
    fun release() {
        mAd = null
        mCallback = null
        mActivityRef = null
    }

    private fun loadAd() {
        val activity = mActivityRef?.get()
        // The weak reference may already be cleared. The failure is reported with code -1, and
        // with no callback set it is only logged.
        if (activity == null || activity.isFinishing) {
            Log.e(TAG, "Activity 不可用，无法加载广告")
            mCallback?.onAdLoadFailed(-1, "Activity 不可用")
            return
        }

        val codeId = getCodeId(activity)
        val slot = AdSlot.Builder()
            .setCodeId(codeId)
            .setAdLoadType(TTAdLoadType.LOAD)
            .setRewardAmount(12)
            .setRewardName("加速券")
            .build()

        mTTAdNative?.loadRewardVideoAd(slot, object : TTAdNative.RewardVideoAdListener {
            override fun onError(code: Int, message: String) {
                Log.e(TAG, "广告加载失败: $code, $message")
                mCallback?.onAdLoadFailed(code, message)
            }

            override fun onRewardVideoAdLoad(ad: TTRewardVideoAd) {
                Log.d(TAG, "广告加载成功")
                handleAd(ad)
            }
            // Both the loaded and the cached notifications pass the ad to handleAd; its non-null
            // guard keeps only the first ad delivered.
            override fun onRewardVideoCached(ad: TTRewardVideoAd) {
                handleAd(ad)
            }
            override fun onRewardVideoCached() {

            }
        })
    }

    private fun handleAd(ad: TTRewardVideoAd?) {
        // While an ad is held, any newly delivered ad is dropped without being shown.
        if (mAd != null) return
        mAd = ad

        // The listener reads mCallback when each event fires, so events go to whichever callback
        // is current at that moment, not the one set at load time.
        mAd?.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
            override fun onAdShow() {
                Log.d(TAG, "广告展示")
                mCallback?.onAdShow()
            }

            override fun onAdVideoBarClick() {
                Log.d(TAG, "广告点击")
            }

            override fun onAdClose() {
                Log.d(TAG, "广告关闭")
                mCallback?.onAdClosed()
                // Clearing the held ad after it closes makes the next loadAndShow request a fresh
                // ad instead of showing the used one again; clearing the callback lets a later
                // preload only cache its ad.
                mAd = null // 销毁引用
                mCallback = null
            }

            override fun onVideoComplete() {
                Log.d(TAG, "视频播放完成")
            }

            override fun onVideoError() {
                Log.e(TAG, "视频播放出错")
                mCallback?.onVideoError()
            }

            override fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?) {
                Log.d(TAG, "奖励到达:  isValid=$isRewardValid, type=$rewardType")
                // Only the validity flag reaches the callback; the reward type and extras are only
                // logged or dropped.
                mCallback?.onRewardArrived(isRewardValid)
            }

            override fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int, rewardName: String?, errorCode: Int, errorMsg: String?) {
                // 这里可以处理奖励验证逻辑
            }

            override fun onSkippedVideo() {
                Log.d(TAG, "用户跳过视频")
                // 可根据业务需求决定是否给奖励
                mCallback?.onVideoSkipped()
            }
        })

        // 通知预加载完成
        mCallback?.onAdLoaded()

        // 有回调时加载完成后立即展示
        if (mCallback != null) {
            // 注意：如果预加载前没有调用 loadAndShow, mCallback 可能为 null。
            // 具体逻辑取决于你的业务流程，这里假设预加载只用于缓存。
            showAd()
        }
    }

    /**
     * With no ad held this does nothing and fires no callback. An unusable activity is reported
     * through onAdLoadFailed with code -1.
     */
    private fun showAd() {
        val activity = mActivityRef?.get()
        if (activity == null || activity.isFinishing) {
            Log.e(TAG, "Activity 不可用，无法展示广告")
            mCallback?.onAdLoadFailed(-1, "Activity 不可用")
            return
        }
        mAd?.showRewardVideoAd(activity)
    }

    /**
     * 激励广告回调接口
     */
    interface RewardVideoCallback {
        fun onAdLoaded()
        fun onAdLoadFailed(code: Int, message: String)
        fun onAdShow()
        fun onAdClosed()
        fun onVideoError()
        fun onVideoSkipped()
        fun onRewardArrived(isRewardValid: Boolean)
    }

    private fun getCodeId(context: Context): String {
        val sharedPref = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val codeId = sharedPref.getString("load_id_reward", null)
        // 替换为你申请的激励广告位ID
        val localCodeId = DEFAULT_CODE_ID
        // The stored ad slot ID in app_settings overrides the default. A missing or empty value,
        // such as "", falls back to DEFAULT_CODE_ID.
        if (codeId.isNullOrEmpty()) {
            Log.d(TAG, "使用默认广告位 ID:  " + localCodeId)
            return localCodeId
        } else {
            Log.d(TAG, "使用自定义广告位 ID:  " + codeId)
            return codeId
        }
    }

    companion object {
        private const val TAG = "RewardVideoManager"
        private const val DEFAULT_CODE_ID = "YOUR_REWARD_CODE_ID"
        /**
         * Volatile plus the locked second null check makes getInstance create at most one manager
         * across threads.
         */
        @Volatile private var instance: RewardVideoManager? = null
        fun getInstance(): RewardVideoManager {
            return instance ?: synchronized(this) {
                instance ?: RewardVideoManager().also { instance = it }
            }
        }
    }

    private var mTTAdNative: TTAdNative? = null
    private var mAd: TTRewardVideoAd? = null
    private var mCallback: RewardVideoCallback? = null
    /**
     * Weak, so the manager's lifetime does not keep a finished activity alive.
     */
    private var mActivityRef: WeakReference<Activity?>? = null
}
