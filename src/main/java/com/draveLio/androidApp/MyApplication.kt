/*
 * Sets up app-wide services and tracks whether the app is in the foreground. onCreate registers
 * itself for activity callbacks, then initializes WorkManager, analytics and the Retrofit client.
 * It starts the ad SDK only when the stored privacy_agreed flag is true, then fetches banner
 * settings into the banner_config preferences. The lifecycle callbacks count started activities:
 * reaching 0 stores the time, and a first start more than 10 seconds later opens SplashActivity to
 * show an ad. initTTAd is public so it can also run later, once consent is given.
 */
package com.draveLio.androidApp

import android.app.Activity
import android.app.Application
import android.app.Application.ActivityLifecycleCallbacks
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.work.Configuration
import androidx.work.WorkManager
import com.bytedance.sdk.openadsdk.LocationProvider
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTCustomController
import com.bytedance.sdk.openadsdk.core.activity.base.TTDelegateActivity
import com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig
import com.draveLio.androidApp.model.BannerModel
import com.draveLio.androidApp.net.RetrofitManager
import com.draveLio.androidApp.net.api.RetrofitApiService
import com.draveLio.androidApp.net.response.BaseResponse
import com.draveLio.androidApp.umeng.UmengManger
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyApplication : Application(), ActivityLifecycleCallbacks {
    /**
     * Number of started but not yet stopped activities; 0 means the app is in the background.
     */
    private var mActivityCount = 0
    private val mActivityNameList: MutableList<String> = mutableListOf()
    /**
     * Time the count last fell to 0; it starts at 0, so on the very first start the 10-second
     * check always passes and only the class checks decide.
     */
    private var mQuitTime: Long = 0
    override fun onCreate() {
        super.onCreate()

        // Registered before anything else so the counter sees every activity started after launch.
        registerActivityLifecycleCallbacks(this)
        
        // 初始化 WorkManager
        initWorkManager()
        
        // 优先初始化不依赖隐私授权的基础功能
        UmengManger.initUmeng(this, getSharedPreferences("app_settings", MODE_PRIVATE).getBoolean("privacy_agreed", false))

        // 初始化RetrofitManager
        RetrofitManager.getInstance().create()

        // 关闭网络请求日志
        RetrofitManager.setPrintLog(false)

        // 检查隐私协议授权状态
        val preferences = getSharedPreferences("app_settings", MODE_PRIVATE)
        val privacyAgreed = preferences.getBoolean("privacy_agreed", false)
        // The ad SDK is started here only with stored consent; otherwise initTTAd must be called
        // after the user agrees.
        if (privacyAgreed) {
            // 已同意则立即初始化穿山甲广告SDK
            initTTAd()
        }

        // 从服务端拉取banner配置并缓存到本地
        fetchBannerConfig()
    }

    /**
     * 初始化 WorkManager
     * 在 Application.onCreate() 中显式调用，确保 WorkManager 在使用前已初始化
     */
    private fun initWorkManager() {
        // WorkManager.initialize throws if WorkManager is already initialized; the catch turns any
        // failure here into a log entry instead of a crash.
        try {
            val configuration = Configuration.Builder()
                .setMinimumLoggingLevel(Log.ERROR)
                .build()
            
            // 显式初始化 WorkManager
            WorkManager.initialize(this, configuration)
            
            Log.d("MyApplication", "WorkManager 初始化成功")
        } catch (e: Exception) {
            Log.e("MyApplication", "WorkManager 初始化失败", e)
        }
    }

    /**
     * 初始化穿山甲TTAdSdk广告SDK
     * 调用时机：
     *    1、如果用户已经在同意隐私政策界面点击了同意，则在Application的onCreate方法中调用 
     *    2、如果用户还未点击同意，那么需要在用户点击同意后，再调用此方法
     */
    fun initTTAd() {
        // The custom controller denies location, phone state, Android ID and alist access, and
        // returns a fixed developer OAID string.
        val builder = TTAdConfig.Builder()
            .appId("your_app_id")  //设置app_id
            .appName("小夸搜剧")
            .supportMultiProcess(false)      // 是否支持多进程,true支持
            .useMediation(false)  //不使用聚合功能
            .customController(object : TTCustomController() {
                override fun userPrivacyConfig(): MutableMap<String, Any> {
                    return mutableMapOf("mcod" to "0")
                }
                // 是否允许Sdk主动使用地理位置信息
                override fun isCanUseLocation(): Boolean {
                    return false
                }

                // 当isCanUseLocation=false时，可传入地理位置信息
                override fun getTTLocation(): LocationProvider? {
                    // No location provider is passed, so no location data reaches the SDK.
                    return null
                }

                // 是否允许SDK主动使用手机硬件参数,如：imei
                override fun isCanUsePhoneState(): Boolean {
                    return false
                }

                override fun alist(): Boolean {
                    return false
                }

                // 是否允许SDK主动使用Android ID
                override fun isCanUseAndroidId(): Boolean {
                    return false
                }

                // 获取开发者自定义的oaid信息
                override fun getDevOaid(): String? {
                    return "xiaokua11111111111111"
                }

                // The mediation privacy config also reports that OAID may not be used.
                override fun getMediationPrivacyConfig(): IMediationPrivacyConfig = object : MediationPrivacyConfig() {

                    override fun isCanUseOaid(): Boolean {
                        return false  // 是否允许穿山甲sdk获取设备的OAID
                    }
                }
            })
            .debug(false)
        // init must come before start; both start callbacks are empty, so success or failure is
        // not acted on.
        TTAdSdk.init(applicationContext, builder.build())
        TTAdSdk.start(object : TTAdSdk.Callback {
            override fun success() {
            }

            override fun fail(code: Int, msg: String?) {
            }
        })
    }

    /**
     * 从服务端拉取banner配置并缓存到本地
     */
    private fun fetchBannerConfig() {
        RetrofitManager.create(RetrofitApiService::class.java).getBannerData()
            .enqueue(object : Callback<BaseResponse<BannerModel>?> {
                override fun onResponse(
                    call: Call<BaseResponse<BannerModel>?>,
                    response: Response<BaseResponse<BannerModel>?>
                ) {
                    // A null body or null data leads to both flags being stored as false.
                    val data = response.body()?.data
                    getSharedPreferences("banner_config", MODE_PRIVATE).edit().apply {
                        putBoolean("display", data?.display ?: false)
                        // True only for a non-null, non-empty banner list.
                        putBoolean("has_banner", data?.banner?.isNotEmpty() ?: false)
                        // apply writes to disk asynchronously; readers in this process see the new
                        // values at once.
                        apply()
                    }
                    Log.d("MyApplication", "banner配置已同步: display=${data?.display}, hasBanner=${data?.banner?.isNotEmpty()}")
                }

                override fun onFailure(call: Call<BaseResponse<BannerModel>?>, t: Throwable) {
                    // On failure nothing is written, so values from an earlier successful fetch
                    // remain.
                    Log.e("MyApplication", "banner配置请求失败，保留本地缓存", t)
                }
            })
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {
        // The increment comes before the check, so a count of 1 means this start is the first one
        // since the app went to the background.
        mActivityCount++
        // 从后台返回超过10秒时跳转启动页展示广告，排除SplashActivity和TTDelegateActivity
        if (mActivityCount == 1 && activity !is SplashActivity && activity !is TTDelegateActivity
            && System.currentTimeMillis() - mQuitTime > 10000
        ) {
            Log.e("checkAdCode", "大于10秒触发广告")
            // 跳转到启动页
            val intent = Intent(activity, SplashActivity::class.java)
            intent.putExtra("fistStart", false)
            activity.startActivity(intent)
        }
        mActivityNameList.add(activity.javaClass.name)
    }

    override fun onActivityResumed(activity: Activity) {
    }
    override fun onActivityPaused(activity: Activity) {
    }
    override fun onActivityStopped(activity: Activity) {
        // Each stop undoes one start; the count falls to 0 when no started activity remains.
        mActivityCount--
        Log.d("ActivityLifecycle", "onActivityStopped: ${activity.javaClass.simpleName}, count=$mActivityCount")

        // 防止计数为负数
        if (mActivityCount < 0) {
            Log.e("ActivityLifecycle", "计数异常，重置为 0")
            // Clamping keeps later starts able to reach 1 and trigger the ad check.
            mActivityCount = 0
        }

        if (mActivityCount == 0) {
            // This timestamp is what the next first start compares against the 10-second
            // threshold.
            mQuitTime = System.currentTimeMillis()
            Log.d("checkAdCode", "应用进入后台，记录时间: $mQuitTime")
        }
    }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
