package com.draveLio.androidApp

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.draveLio.androidApp.databinding.ActivitySplashBinding
import com.draveLio.androidApp.util.PrivacyDialogManager

/**
 * 启动页：首次启动先征得隐私同意，再展示开屏广告并进入首页；
 * 从后台返回超过10秒时（MyApplication 传入 fistStart = false）只展示开屏广告后关闭
 */
class SplashActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySplashBinding
    private val mHandler = Handler(Looper.getMainLooper())
    private var mSplashAd: TTNativeExpressAd? = null
    private var isFirstStart = true
    /**
     * Ad error, render failure, a missing ad and the delayed post can each call goNext. This flag
     * lets only the first one act.
     */
    private var isFinished = false

    companion object {
        private const val SPLASH_AD_TIME = 3000L // 开屏广告展示时长
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The extra key is spelled fistStart and must match the sender. Its absence means a cold
        // start.
        isFirstStart = intent.getBooleanExtra("fistStart", true)
        if (!isFirstStart) {
            loadSplashAd()
            return
        }
        // Read before the dialog, since agreeing changes it. This tells fresh consent apart from
        // consent given earlier.
        val agreedBefore = getSharedPreferences("app_settings", MODE_PRIVATE).getBoolean("privacy_agreed", false)
        PrivacyDialogManager(this).showPrivacyDialogIfNeeded {
            // 刚点同意时初始化穿山甲SDK；此前已同意的在 MyApplication 中已初始化
            if (!agreedBefore) {
                (application as MyApplication).initTTAd()
            }
            loadSplashAd()
        }
    }

    private fun loadSplashAd() {
        val metrics = resources.displayMetrics
        val adSlot = AdSlot.Builder()
            .setCodeId(BuildConfig.SplashAdCode.toString())
            .setExpressViewAcceptedSize(metrics.widthPixels / metrics.density, metrics.heightPixels / metrics.density)
            .build()
        TTAdSdk.getAdManager().createAdNative(this).loadBannerExpressAd(adSlot, object : TTAdNative.NativeExpressAdListener {
            override fun onError(code: Int, msg: String?) {
                Log.e("checkAdCode", "开屏广告加载失败: code=$code, msg=$msg")
                goNext()
            }

            override fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?) {
                // When the load returns no ad, goNext runs at once.
                val ad = ads?.firstOrNull() ?: return goNext()
                mSplashAd = ad
                ad.setExpressInteractionListener(object : TTNativeExpressAd.ExpressAdInteractionListener {
                    override fun onAdClicked(view: View?, type: Int) {
                    }

                    // 展示满时长后离开启动页
                    override fun onAdShow(view: View?, type: Int) {
                        // The timer starts when the ad is shown, not when it loads, so slow
                        // rendering does not shorten the display.
                        mHandler.postDelayed({ goNext() }, SPLASH_AD_TIME)
                    }

                    override fun onRenderFail(view: View?, msg: String?, code: Int) {
                        goNext()
                    }

                    override fun onRenderSuccess(view: View, width: Float, height: Float) {
                        binding.splashContainer.addView(view)
                    }
                })
                ad.render()
            }
        })
    }

    private fun goNext() {
        if (isFinished) return
        isFinished = true
        if (isFirstStart) {
            startActivity(Intent(this, MainActivity::class.java))
        }
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the pending goNext, so a destroyed splash never starts MainActivity.
        mHandler.removeCallbacksAndMessages(null)
        mSplashAd?.destroy()
    }
}
