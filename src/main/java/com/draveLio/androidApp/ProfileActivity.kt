/*
 * Runs the personal page: two ad-related settings switches, horizontal lists of watch history and
 * favorites read as JSON from SharedPreferences, a banner card that shows either server banners, a
 * loaded express ad or nothing, and rows and bottom tabs that open other activities. onCreate
 * builds the switches, rows and navigation first. It then posts the list setup to the main-thread
 * queue so that it runs after onCreate returns, and finally starts the banner decision. Once their
 * adapters exist, both lists are rebuilt from storage on every onResume, so changes made in the
 * full list screens show on return.
 */
package com.draveLio.androidApp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.youth.banner.Banner
import com.youth.banner.indicator.CircleIndicator
import com.draveLio.androidApp.adapter.FavoriteAdapter
import com.draveLio.androidApp.adapter.MyBannerAdapter
import com.draveLio.androidApp.adapter.WatchHistoryAdapter
import com.draveLio.androidApp.model.BannerModel
import com.draveLio.androidApp.model.FavoriteItem
import com.draveLio.androidApp.model.WatchHistoryItem
import com.draveLio.androidApp.net.RetrofitManager
import com.draveLio.androidApp.net.api.RetrofitApiService
import com.draveLio.androidApp.net.response.BaseResponse
import com.draveLio.androidApp.tt.UIUtils
import com.draveLio.androidApp.umeng.UmengManger
import com.draveLio.androidApp.util.ShareUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * registerPageId is overridden at the end for the base class, and mPageId is sent with each click
 * event recorded from this screen.
 */
class ProfileActivity : MobClickAgentBaseActivity() {
    private val deleteModeDuration = 8000L
    private var deleteTimer: CountDownTimer? = null
    private lateinit var favoriteAdapter: FavoriteAdapter
    private lateinit var watchHistoryAdapter: WatchHistoryAdapter
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread after the current
     * message, here onCreate, has finished.
     */
    private val handler = Handler(Looper.getMainLooper())


    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            Log.d("ProfileDebug", "ProfileActivity onCreate started")
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_profile)
            
            // 初始化视图
            initializeViews()
            setupBottomNavigation()
            
            // 延迟加载非必要功能
            handler.post {
                // Both lateinit adapters are assigned only inside this posted block; onResume
                // checks isInitialized because it can run before this block does.
                setupWatchHistory()
                setupFavorites()
            }
            
            // 清除按钮设置
            setupClearButtons()

        } catch (e: Exception) {
            Log.e("ProfileDebug", "Error in onCreate", e)
            e.printStackTrace()
        }
        Log.d("Performance", "ProfileActivity onCreate end: ${(System.nanoTime() - startTime) / 1000000}ms")

        // Called outside the try, so an exception thrown while deciding the banner is not caught
        // here.
        loadBannerData()
    }

    /**
     * Chooses what the banner card shows. Example: has_banner true and the server returns two
     * banners, so the card shows the Banner view. If has_banner is false, or the reply is empty,
     * null or failed, then display true calls loadBannerAd and display false hides the card. Both
     * keys read as false when absent, so a fresh install hides the card.
     */
    private fun loadBannerData() {
        // 检查是否显示 banner 位
        // 从SharedPreferences中获取开关状态
        val sharedPreferences = getSharedPreferences("banner_config", Context.MODE_PRIVATE)
        // Read once and captured by the callbacks below, so changing the flag while the request is
        // in flight does not affect this load.
        val display = sharedPreferences.getBoolean("display", false)
        if (sharedPreferences.getBoolean("has_banner", false)){
            // 从后台获取到banner信息
            val retrofitApiService  = RetrofitManager.create(RetrofitApiService::class.java)
            // Retrofit on Android delivers enqueue callbacks on the main thread, which is why the
            // callbacks change views directly.
            retrofitApiService.getBannerData().enqueue(object : Callback<BaseResponse<BannerModel>> {
                override fun onResponse(call: Call<BaseResponse<BannerModel>>, response: Response<BaseResponse<BannerModel>>) {
                    // A null body or null data falls through to the run branch, which treats it
                    // like an empty banner list.
                    response.body()?.data?.let { bannerModel ->
                        if (bannerModel.banner.isNotEmpty()) {
                            val bannerView = findViewById<Banner<*, *>>(R.id.banner)
                            // 显示包含banner的卡片
                            findViewById<CardView>(R.id.bannerCard).visibility = View.VISIBLE
                            // Each setter returns the banner, so the calls chain; the activity is
                            // registered as the banner's lifecycle owner.
                            bannerView.addBannerLifecycleObserver(this@ProfileActivity)
                                .setAdapter(MyBannerAdapter(bannerModel.banner))
                                .setIndicator(CircleIndicator(this@ProfileActivity))
                                .setOnBannerListener(ProfileBannerClickListener(this@ProfileActivity))
                        } else {
                            // 如果没有banner数据，根据自身banner的开关状态决定是否显示
                            if (display) loadBannerAd() else findViewById<CardView>(R.id.bannerCard).visibility = View.GONE
                        }
                    } ?: run {
                        // 没有返回数据时，根据自身banner的开关状态决定是否显示
                        if (display) loadBannerAd() else findViewById<CardView>(R.id.bannerCard).visibility = View.GONE
                    }
                }

                override fun onFailure(call: Call<BaseResponse<BannerModel>>, t: Throwable) {
                    // 后台接口数据获取失败，根据自身banner的开关状态决定是否显示
                    if (display) loadBannerAd() else findViewById<CardView>(R.id.bannerCard).visibility = View.GONE
                }
            })

        } else {
            // 后台没有banner位时，根据自身banner的开关状态决定是否显示
            if (display) loadBannerAd() else findViewById<CardView>(R.id.bannerCard).visibility = View.GONE
        }
    }

    /**
     * Holds the first loaded ad so that onDestroy can destroy it; it stays null until a load
     * returns a non-empty list.
     */
    private var mBannerAd: TTNativeExpressAd? = null
    private fun loadBannerAd() {
        val screenWidthDp = UIUtils.getScreenWidthDp(this)
        val ttAdNative = TTAdSdk.getAdManager().createAdNative(this)
        // Read from app_settings, the same preference file the switches in initializeViews write;
        // the literal is returned only when load_id_Profile is absent.
        val profileCode = getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("load_id_Profile", "YOUR_AD_CODE_ID")
        Log.e("checkAdCode","profileCode is ${profileCode}")
        // The accepted size is in dp: a 360 dp wide screen asks for 336 x 52.
        val adSlot = AdSlot.Builder().setCodeId(profileCode)
            .setAdCount(3).setExpressViewAcceptedSize(screenWidthDp - 24.0f, 52.0f)
            .build()
        ttAdNative?.loadBannerExpressAd(adSlot, object : TTAdNative.NativeExpressAdListener {
            // Load errors are ignored, so the card keeps whatever visibility it already had.
            override fun onError(i: Int, s: String) {
            }
            override fun onNativeExpressAdLoad(list: MutableList<TTNativeExpressAd>?) {
                // Three ads are requested but only the first is used; a null or empty list leaves
                // the card untouched.
                if (list != null && list.size > 0) {
                    mBannerAd = list[0]
                    mBannerAd!!.setExpressInteractionListener(object : TTNativeExpressAd.ExpressAdInteractionListener {
                        override fun onAdDismiss() {
                        }
                        override fun onAdClicked(view: View?, i: Int) {
                        }
                        override fun onAdShow(view: View?, i: Int) {
                        }
                        override fun onRenderFail(view: View?, s: String?,i: Int ) {
                        }
                        override fun onRenderSuccess(view: View?, width: Float, height: Float) {
                            // 渲染成功后放入 banner 卡片显示（此路径下卡片里的服务端 banner 不使用）
                            findViewById<CardView>(R.id.bannerCard).apply {
                                removeAllViews()
                                addView(view)
                                visibility = View.VISIBLE
                            }
                        }
                    })
                    // The dislike choices are only logged; the ad view stays in the card.
                    mBannerAd!!.setDislikeCallback(this@ProfileActivity, object : TTAdDislike.DislikeInteractionCallback {
                        override fun onShow() {
                        }
                        override fun onSelected(i: Int, s: String?, b: Boolean) {
                            Log.d("checkAdInfo","ProfileActivity----  mBannerAd!!.setDislikeCallback(2)---")
                        }
                        override fun onCancel() {
                            Log.d("checkAdInfo","ProfileActivity----  mBannerAd!!.setDislikeCallback(2)****")
                        }
                    })
                    // Called after both listeners are attached, because the ad view only arrives
                    // through onRenderSuccess.
                    mBannerAd!!.render()
                }
            }
        })
    }

    private var isHistoryDeleteMode = false
    private var isFavoriteDeleteMode = false
    private var isVideoUrl = false

    private fun setupWatchHistory() {
        // Taps are routed to onWatchHistoryItemClick, which opens the item in WebViewActivity.
        watchHistoryAdapter = WatchHistoryAdapter(this) { item ->
            onWatchHistoryItemClick(item)
        }
        
        // 确保空视图默认显示
        findViewById<View>(R.id.emptyHistoryView)?.apply {
            visibility = View.VISIBLE
        }
        
        findViewById<RecyclerView>(R.id.watchHistoryRecyclerView).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = watchHistoryAdapter
            // RecyclerView keeps every decoration it is given, so running this setup twice would
            // stack spacing; it runs once per activity instance.
            addItemDecoration(WatchHistoryItemDecoration(this))
        }
        
        // The first load replaces the forced-visible empty view with the real state.
        loadWatchHistory()
    }

    /**
     * Reads the whole list from the JSON string under history_items. A missing key yields "[]", an
     * empty list, so the empty view shows and the list hides. Malformed JSON, or a stored null
     * hitting the !!, throws inside the try and is only logged, leaving both views as they were.
     */
    private fun loadWatchHistory() {
        try {
            val sharedPreferences = getSharedPreferences("watch_history", Context.MODE_PRIVATE)
            val historyJson = sharedPreferences.getString("history_items", "[]")
            val type = object : TypeToken<List<WatchHistoryItem>>() {}.type
            val items = Gson().fromJson<List<WatchHistoryItem>>(historyJson, type)

            // The adapter receives the full list before visibility is set, so switching the list
            // visible never shows stale items.
            watchHistoryAdapter.updateItems(items!!)
            
            // 更新空视图状态
            findViewById<View>(R.id.emptyHistoryView)?.visibility = 
                if (items.isEmpty()) View.VISIBLE else View.GONE
                
            // 有记录时才显示列表
            findViewById<RecyclerView>(R.id.watchHistoryRecyclerView)?.visibility =
                if (items.isEmpty()) View.GONE else View.VISIBLE
                
        } catch (e: Exception) {
            Log.e("ProfileActivity", "加载观看记录失败", e)
        }
    }

    /**
     * Both buttons are relabelled "更多 >" and open the full list activities; nothing is cleared
     * from this screen.
     */
    private fun setupClearButtons() {
        findViewById<TextView>(R.id.btnClearHistory).apply {
            text = "更多 >"
            setOnClickListener {
                val intent = Intent(this@ProfileActivity, WatchHistoryListActivity::class.java)
                startActivity(intent)
                // Zero for both resources turns off the enter and exit animations; the same call
                // follows each startActivity in this class.
                overridePendingTransition(0, 0) // 设置动画
            }
        }

        findViewById<TextView>(R.id.btnClearFavorites).apply {
            text = "更多 >"
            setOnClickListener {
                val intent = Intent(this@ProfileActivity, FavoriteListActivity::class.java)
                startActivity(intent)
                overridePendingTransition(0, 0) // 设置动画
            }
        }
    }

    /**
     * Leaves history delete mode in this order: the adapter leaves delete mode, the countdown is
     * cancelled so it cannot fire later, then the label and flag reset. It touches
     * watchHistoryAdapter, so it must only run after the posted setup.
     */
    private fun exitDeleteMode() {
        watchHistoryAdapter.setDeleteMode(false)
        deleteTimer?.cancel()
        findViewById<TextView>(R.id.btnClearHistory).apply {
            text = "编辑"
        }
        isHistoryDeleteMode = false
    }

    private var favoriteDeleteTimer: CountDownTimer? = null

    /**
     * Mirrors exitDeleteMode for favorites, with its own timer and flag, and needs favoriteAdapter
     * initialized.
     */
    private fun exitFavoriteDeleteMode() {
        favoriteAdapter.setDeleteMode(false)
        favoriteDeleteTimer?.cancel()
        findViewById<TextView>(R.id.btnClearFavorites).apply {
            text = "编辑"
        }
        isFavoriteDeleteMode = false
    }


    /**
     * Same structure as setupWatchHistory, using the favorites views, adapter and decoration.
     */
    private fun setupFavorites() {
        favoriteAdapter = FavoriteAdapter(this) { item ->
            onFavoriteItemClick(item)
        }
        
        // 确保空视图默认显示
        findViewById<View>(R.id.emptyFavoritesView)?.apply {
            visibility = View.VISIBLE
        }
        
        findViewById<RecyclerView>(R.id.favoritesRecyclerView).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = favoriteAdapter
            addItemDecoration(FavoriteItemDecoration(this))
        }
        
        loadFavorites()
    }

    /**
     * Same flow as loadWatchHistory, using the favorites file and the favorite_items key; a
     * missing key gives an empty list and the empty view.
     */
    private fun loadFavorites() {
        try {
            val sharedPreferences = getSharedPreferences("favorites", Context.MODE_PRIVATE)
            val favoritesJson = sharedPreferences.getString("favorite_items", "[]")
            val type = object : TypeToken<List<FavoriteItem>>() {}.type
            val items = Gson().fromJson<List<FavoriteItem>>(favoritesJson, type)

            favoriteAdapter.updateItems(items!!)
            
            // 更新空视图状态
            findViewById<View>(R.id.emptyFavoritesView)?.visibility = 
                if (items.isEmpty()) View.VISIBLE else View.GONE
            
            // 有收藏时才显示列表
            findViewById<RecyclerView>(R.id.favoritesRecyclerView)?.visibility =
                if (items.isEmpty()) View.GONE else View.VISIBLE
            
        } catch (e: Exception) {
            Log.e("ProfileActivity", "加载收藏失败", e)
        }
    }

    private fun onFavoriteItemClick(item: FavoriteItem) {
        try {
            val isLocal = item.pageUrl.startsWith("file://") || item.pageUrl.startsWith("/")
            val intent = Intent(this, WebViewActivity::class.java).apply {
                putExtra("URL", item.pageUrl)
                putExtra("RECORD_TITLE", item.title)
                putExtra("PLAY_POSITION", item.playPosition)
                // FROM_FAVORITE and the page type "bookmark" are what set this launch apart from
                // the history one below, which sends FROM_HISTORY and "history".
                putExtra("FROM_FAVORITE", true)
                putExtra("key_page_type", "bookmark")
                putExtra("key_page_source", "personalpage")
                
                if (isLocal) {
                    putExtra("is_local_video", true)
                    putExtra("local_video_title", item.title)
                }
            }
            startActivity(intent)
            overridePendingTransition(0, 0) // 设置动画

        } catch (e: Exception) {
            // A failed launch is only logged; the user sees no message.
            Log.e("ProfileActivity", "打开收藏失败: ${e.message}")
        }
    }


    private fun onWatchHistoryItemClick(item: WatchHistoryItem) {
        try {
            // Same local-path test as for favorites.
            val isLocal = item.pageUrl.startsWith("file://") || item.pageUrl.startsWith("/")
            val intent = Intent(this, WebViewActivity::class.java).apply {
                putExtra("URL", item.pageUrl)
                putExtra("RECORD_TITLE", item.title)
                putExtra("PLAY_POSITION", item.playPosition)
                putExtra("FROM_HISTORY", true)
                putExtra("key_page_type", "history")
                putExtra("key_page_source", "personalpage")
                
                if (isLocal) {
                    putExtra("is_local_video", true)
                    putExtra("local_video_title", item.title)
                }
            }
            startActivity(intent)
            overridePendingTransition(0, 0) // 设置动画

        } catch (e: Exception) {
            Log.e("ProfileActivity", "打开观看记录失败: ${e.message}")
        }
    }

    /**
     * Marks the profile tab selected before wiring the listeners. Home leaves this page, while the
     * window tab keeps it in the back stack.
     */
    private fun setupBottomNavigation() {
        updateNavSelection(R.id.nav_profile)
        
        // 首页按钮点击事件
        findViewById<LinearLayout>(R.id.nav_home).setOnClickListener {
            UmengManger.clickEvent(this, "homebutton", mPageId)
            startActivity(Intent(this, MainActivity::class.java).apply {
                // REORDER_TO_FRONT brings an existing MainActivity forward instead of creating a
                // new one; the finish below removes this page so that Back does not return to it.
                flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                putExtra("key_page_source", "personalpage")
            })
            overridePendingTransition(0, 0) // 设置动画

            finish()
        }
        
        // 多窗口按钮点击事件
        findViewById<LinearLayout>(R.id.nav_window).setOnClickListener {
            // This page is not finished here, so going back from TabsActivity returns to it.
            startActivity(Intent(this, TabsActivity::class.java).apply {
                putExtra("FROM_WEBVIEW", false)
                putExtra("key_page_source", "personalpage")
                flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            })
            overridePendingTransition(0, 0) // 设置动画
            UmengManger.clickEvent(this, "multibutton", mPageId)
        }

        // 我的按钮点击事件
        findViewById<LinearLayout>(R.id.nav_profile).setOnClickListener {
            // 已经在个人页面，不需要跳转
        }


    }


    /**
     * Clears all three tabs before setting one, so exactly one stays selected when selectedId is
     * one of them; any id missing from the layout makes findViewById return null and throws.
     */
    private fun updateNavSelection(selectedId: Int) {
        findViewById<LinearLayout>(R.id.nav_home).isSelected = false
        findViewById<LinearLayout>(R.id.nav_window).isSelected = false
        findViewById<LinearLayout>(R.id.nav_profile).isSelected = false
        findViewById<LinearLayout>(selectedId).isSelected = true
    }


    /**
     * Wires the two settings switches and the link, download and share rows. Safe calls skip any
     * view missing from the layout, and the outer catch logs any other failure.
     */
    @Suppress("DEPRECATION")
    private fun initializeViews() {
        try {
            // 获取 SharedPreferences
            val sharedPreferences = getSharedPreferences("app_settings", Context.MODE_PRIVATE)

            // 广告拦截开关设置
            findViewById<SwitchCompat>(R.id.blockAdSwitch)?.apply {
                // Defaults to true when never saved, so ad blocking starts on.
                isChecked = sharedPreferences.getBoolean("ad_block_enabled", true)
                setOnCheckedChangeListener { _, isChecked ->
                    // 保存拦截广告状态
                    sharedPreferences.edit().apply {
                        putBoolean("ad_block_enabled", isChecked)
                        // apply() writes asynchronously, so the toggle returns at once and each
                        // change is persisted as it happens.
                        apply()
                    }
                }
            }

            // 开启跳过广告自动检查
            findViewById<SwitchCompat>(R.id.skipAdSwitch)?.apply {
                // Also defaults to true, and is stored under skip_ad_size_comparison in the same
                // file.
                isChecked = sharedPreferences.getBoolean("skip_ad_size_comparison", true)
                setOnCheckedChangeListener { _, isChecked ->
                    sharedPreferences.edit().apply {
                        putBoolean("skip_ad_size_comparison", isChecked)
                        apply()
                    }
                }
            }

            // 设置点击监听器
            findViewById<View>(R.id.privacyPolicy)?.setOnClickListener {
                // The link rows pass their address as SEARCH_QUERY with IS_URL true, unlike the
                // list items, which use the URL extra.
                startActivity(Intent(this@ProfileActivity, WebViewActivity::class.java).apply{
                    putExtra("SEARCH_QUERY", "https://docs.example/privacy-policy")
                    putExtra("IS_URL", true)
                })
                overridePendingTransition(0, 0) // 设置动画
            }

            findViewById<View>(R.id.userAgreement)?.setOnClickListener {
                startActivity(Intent(this@ProfileActivity, WebViewActivity::class.java).apply{
                    putExtra("SEARCH_QUERY", "https://docs.example/user-agreement")
                    putExtra("IS_URL", true)
                })
                overridePendingTransition(0, 0) // 设置动画
            }

            findViewById<View>(R.id.contactUs)?.setOnClickListener {
                startActivity(Intent(this@ProfileActivity, WebViewActivity::class.java).apply{
                    putExtra("SEARCH_QUERY", "https://docs.example/contact-us")
                    putExtra("IS_URL", true)
                })
                overridePendingTransition(0, 0) // 设置动画
            }

            findViewById<View>(R.id.icpText)?.setOnClickListener {
                startActivity(Intent(this@ProfileActivity, WebViewActivity::class.java).apply{
                    putExtra("SEARCH_QUERY", "https://beian.miit.gov.cn/")
                    putExtra("IS_URL", true)
                })
                overridePendingTransition(0, 0) // 设置动画
            }

            findViewById<LinearLayout>(R.id.enterDownloadPage)?.setOnClickListener {
                try {
                    // Any failure to start the download screen is printed rather than thrown.
                    val intent = Intent(this, DownloadManagerActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(0, 0) // 设置动画
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Unlike the rows above, this uses no safe call, so a layout without tvShare throws
            // into the outer catch; since it comes last, no other setup is skipped.
            findViewById<TextView>(R.id.tvShare).setOnClickListener{
                UmengManger.clickEvent(it.context, "share", mPageId)
                ShareUtil.getInstance().showShareBoard(this)
            }

        } catch (e: Exception) {
            Log.e("ProfileDebug", "Error initializing views", e)
            e.printStackTrace()
        }
    }

    /**
     * Cancels both countdowns so that neither can fire on a destroyed page, and releases the
     * express ad if one was loaded.
     */
    override fun onDestroy() {
        super.onDestroy()
        deleteTimer?.cancel()
        favoriteDeleteTimer?.cancel()
        isHistoryDeleteMode = false
        isFavoriteDeleteMode = false

        if (mBannerAd != null){ mBannerAd!!.destroy() }

    }

    /**
     * Reloads both lists so that items added or removed elsewhere appear on return; each reload is
     * skipped until the posted setup has created its adapter.
     */
    override fun onResume() {
        super.onResume()
        if (::favoriteAdapter.isInitialized) {
            loadFavorites()
        }

        if (::watchHistoryAdapter.isInitialized) {
            loadWatchHistory()
        }

    }

    /**
     * The same string is sent as key_page_source in the intents started from this screen.
     */
    override fun registerPageId(): String {
        return "personalpage"
    }
}
