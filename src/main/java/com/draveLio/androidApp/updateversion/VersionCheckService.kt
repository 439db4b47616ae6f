/*
 * Checks a remote JSON file for a newer app version and, when one is found, shows an update dialog
 * that sends the user to a store page. The same JSON also carries a search-engine config and a
 * token-word config. Both are cached in memory and persisted in SharedPreferences so later calls
 * can read them offline. checkUpdate is the only path that fetches and replaces these configs.
 * getSearchEngine and matchTokenWord read the cached copies, falling back to stored JSON and then
 * to defaults. shouldCheckUpdate and the stored last-check time are meant to gate how often
 * checkUpdate runs.
 */
package com.draveLio.androidApp.updateversion

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.util.Log
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.draveLio.androidApp.R
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so instances come only from getInstance, which passes the
 * application context; the singleton therefore never holds an Activity.
 */
class VersionCheckService private constructor(private val context: Context) {

    /**
     * A null value means the config has not been read yet. The getters fill it lazily from
     * preferences, and checkUpdate overwrites it with the fetched values.
     */
    private var searchEngineConfig: SearchEngineConfig? = null
    private var tokenWordConfig: TokenWordConfig? = null

    private val gson: Gson = Gson()

    private val TAG = "VersionCheckService"
    /**
     * A single private preferences file holds the last check time plus the two configs, each
     * stored as Gson JSON.
     */
    private val sharedPreferences =
        context.getSharedPreferences("version_check", Context.MODE_PRIVATE)

    /**
     * When neither the keyword nor the fallback key is mapped, getSearchEngine returns
     * defaultEngine.
     */
    data class SearchEngineConfig(
        val defaultEngine: String = "shenma",
        val keywordEngines: Map<String, String> = emptyMap()
    )

    /**
     * Maps an exact input string to a URL; matchTokenWord treats a missing or blank URL as no
     * match.
     */
    data class TokenWordConfig @JvmOverloads constructor(
        val tokens: Map<String, String> = emptyMap()
    )


    companion object {
        private const val KEY_LAST_CHECK_TIME = "last_check_time"
        // 24 × 60 × 60 × 1000 = 86,400,000 ms.
        private const val CHECK_INTERVAL = 24 * 60 * 60 * 1000L // 24小时
        private const val VERSION_CONFIG_URL = 
            "https://updates.example/raw/VersionUpdate.json"
        private const val DEFAULT_UPDATE_MESSAGE = "该版本有显著的速度提升，请尽快升级！"
        @Volatile
        private var instance: VersionCheckService? = null

        // Double-checked locking: the volatile read skips the lock once created, and the second
        // null check inside synchronized stops two threads from each building an instance.
        fun getInstance(context: Context): VersionCheckService = instance ?: synchronized(this) {
            instance ?: VersionCheckService(context.applicationContext).also { instance = it }
        }
    }


    /**
     * Loads from preferences only on first use; afterwards the in-memory copy is returned until
     * checkUpdate replaces it.
     */
    fun getSearchEngineConfig(): SearchEngineConfig {
        if (searchEngineConfig == null) {
            searchEngineConfig = loadSearchEngineConfig()
            Log.d(TAG, "从 SharedPreferences 加载搜索引擎配置: ${gson.toJson(searchEngineConfig)}")
        }
        return searchEngineConfig!!
    }



    fun getSearchEngine(keyword: String): String {
        val config = getSearchEngineConfig()
        Log.d(TAG, "搜索关键词: '$keyword'")
        Log.d(TAG, "当前搜索引擎配置: defaultEngine = ${config.defaultEngine}")
        Log.d(TAG, "关键词映射配置: ${gson.toJson(config.keywordEngines)}")
        
        // Lookup order is exact keyword, then the "小夸默认搜索引擎" entry, then defaultEngine. Example:
        // with mappings {"a": "x"}, "a" gives "x" and "b" gives defaultEngine.
        val selectedEngine = config.keywordEngines[keyword]
            ?: config.keywordEngines["小夸默认搜索引擎"]
            ?: config.defaultEngine
            
        Log.d(TAG, "选择的搜索引擎: '$selectedEngine'" + 
            if (config.keywordEngines.containsKey(keyword)) "（来自关键词映射）" 
            else "（使用默认引擎）")
            
        return selectedEngine
    }

    private fun saveSearchEngineConfig(config: SearchEngineConfig) {
        sharedPreferences.edit()
            .putString("search_engine_config", gson.toJson(config))
            .apply()
        Log.d(TAG, "保存搜索引擎配置到 SharedPreferences: ${gson.toJson(config)}")
    }

    /**
     * A missing key or JSON that Gson cannot parse both yield an all-default config, so callers
     * always get a non-null value.
     */
    private fun loadSearchEngineConfig(): SearchEngineConfig {
        return try {
            val json = sharedPreferences.getString("search_engine_config", null)
            if (json != null) {
                gson.fromJson(json, SearchEngineConfig::class.java)
            } else {
                SearchEngineConfig()
            }
        } catch (e: Exception) {
            Log.e(TAG, "加载搜索引擎配置失败", e)
            SearchEngineConfig()
        }
    }

    private fun saveTokenWordConfig(config: TokenWordConfig) {
        sharedPreferences.edit()
            .putString("token_word_config", gson.toJson(config))
            .apply()
        Log.d(TAG, "保存 TokenWord 配置到 SharedPreferences: ${gson.toJson(config)}")
    }

    private fun loadTokenWordConfig(): TokenWordConfig {
        return try {
            val json = sharedPreferences.getString("token_word_config", null)
            if (json != null) {
                gson.fromJson(json, TokenWordConfig::class.java)
            } else {
                TokenWordConfig()
            }
        } catch (e: Exception) {
            Log.e(TAG, "加载 TokenWord 配置失败", e)
            TokenWordConfig()
        }
    }

    /**
     * Same lazy load-once pattern as getSearchEngineConfig, for the token-word map.
     */
    private fun getTokenWordConfig(): TokenWordConfig {
        if (tokenWordConfig == null) {
            tokenWordConfig = loadTokenWordConfig()
            Log.d(TAG, "从 SharedPreferences 加载 TokenWord 配置: ${gson.toJson(tokenWordConfig)}")
        }
        return tokenWordConfig!!
    }

    /**
     * Example: with tokens {"k": "u"}, "k" returns (true, "u"). An unmapped input returns (false,
     * ""). A key mapped to "   " returns false with the blank string.
     */
    fun matchTokenWord(input: String): Pair<Boolean, String> {
        val url = getTokenWordConfig().tokens[input]
        val isMatch = !url.isNullOrBlank()
        Log.d(TAG, "TokenWord 匹配结果: input='$input', url='${url ?: ""}', isMatch=$isMatch")
        return isMatch to (url ?: "")
    }

    /**
     * With no stored time the default is 0, so the first call returns true. After that it returns
     * true only once at least 86,400,000 ms have passed.
     */
    fun shouldCheckUpdate(): Boolean {
        val lastCheckTime = sharedPreferences.getLong(KEY_LAST_CHECK_TIME, 0)
        val currentTime = System.currentTimeMillis()
        val shouldCheck = currentTime - lastCheckTime >= CHECK_INTERVAL
        Log.d(
            TAG,
            "shouldCheckUpdate: lastCheckTime=$lastCheckTime, currentTime=$currentTime, shouldCheck=$shouldCheck"
        )
        return shouldCheck
    }

    /**
     * Fetch, parsing and config saving run on the IO dispatcher, and the dialog runs on Main. Any
     * exception is caught here, so the last-check time is written only when the whole sequence
     * succeeds.
     */
    suspend fun checkUpdate(activity: Activity) {
        try {
            val updateInfo = withContext(Dispatchers.IO) {
                Log.d(TAG, "开始检查更新")
                val jsonString = URL(VERSION_CONFIG_URL).readText()
                Log.d(TAG, "获取到的配置响应: $jsonString")

                val versionConfig = gson.fromJson(jsonString, VersionConfig::class.java)
                Log.d(TAG, "解析后的版本配置: ${gson.toJson(versionConfig)}")

                // The configs are replaced and saved before the version comparison, so they
                // refresh even when no update is offered.
                this@VersionCheckService.searchEngineConfig = versionConfig.searchEngine
                saveSearchEngineConfig(versionConfig.searchEngine)
                Log.d(TAG, "已保存搜索引擎配置: ${gson.toJson(this@VersionCheckService.searchEngineConfig)}")

                this@VersionCheckService.tokenWordConfig = versionConfig.tokenWord
                saveTokenWordConfig(versionConfig.tokenWord)

                val currentBrand = DeviceBrandUtils.getBrand()
                Log.d(TAG, "当前设备品牌: $currentBrand")

                // The first entry whose brand string equals the device brand wins; later
                // duplicates are ignored.
                val brandVersion = versionConfig.versions.find { it.brand == currentBrand }
                Log.d(TAG, "找到的品牌版本信息: $brandVersion")

                val localVersionName = context.packageManager
                    .getPackageInfo(context.packageName, 0).versionName ?: ""
                Log.d(TAG, "当前本地版本: $localVersionName")


                // The brand-specific entry takes priority. Without one, the yingyongbao entry is
                // compared instead. If neither exists the result is (false, null) and no dialog is
                // shown.
                val updateInfo = if (brandVersion != null) {
                    // 使用品牌版本信息
                    val isNewer = isNewerVersion(brandVersion.version, localVersionName)
                    Log.d(TAG, "版本比较结果: cloud=${brandVersion.version}, local=$localVersionName, isNewer=$isNewer")
                    isNewer to brandVersion
                } else if (versionConfig.yingyongbao != null) {
                    // 品牌没有专属版本时，使用应用宝版本信息
                    Log.d(TAG, "使用应用宝版本信息进行检查")
                    val isNewer = isNewerVersion(versionConfig.yingyongbao.version, localVersionName)
                    Log.d(TAG, "应用宝版本比较结果: cloud=${versionConfig.yingyongbao.version}, local=$localVersionName, isNewer=$isNewer")
                    isNewer to versionConfig.yingyongbao
                } else {
                    Log.d(TAG, "未找到任何可用的版本信息")
                    false to null
                }

                updateInfo
            }

            if (updateInfo.first && updateInfo.second != null) {
                withContext(Dispatchers.Main) {
                    Log.d(TAG, "发现新版本，显示更新对话框")
                    showUpdateDialog(activity, updateInfo.second!!)
                }
            }

            // Recording the time after every successful check, dialog or not, is what makes
            // shouldCheckUpdate return false for the next interval.
            withContext(Dispatchers.IO) {
                sharedPreferences.edit().putLong(KEY_LAST_CHECK_TIME, System.currentTimeMillis())
                    .apply()
                Log.d(TAG, "更新最后检查时间完成")
            }
        } catch (e: Exception) {
            Log.e(TAG, "检查更新时发生错误", e)
            e.printStackTrace()
        }
    }

    /**
     * Compares dot-separated integers left to right. Example: "1.3" vs "1.2.5" gives true at index
     * 1, and "1.2" vs "1.2.0" gives false because the 2-part cloud list is not longer. Any
     * non-numeric part makes toInt throw, which returns false.
     */
    private fun isNewerVersion(cloudVersion: String, localVersion: String): Boolean {
        return try {
            val cloudParts = cloudVersion.split(".").map { it.toInt() }
            val localParts = localVersion.split(".").map { it.toInt() }
            Log.d(TAG, "版本号比较: cloud=$cloudParts, local=$localParts")

            for (i in 0 until minOf(cloudParts.size, localParts.size)) {
                if (cloudParts[i] > localParts[i]) return true
                if (cloudParts[i] < localParts[i]) return false
            }
            cloudParts.size > localParts.size
        } catch (e: Exception) {
            false
        }
    }

    private fun showUpdateDialog(activity: Activity, brandVersion: BrandVersion) {
        Log.d(TAG, "准备显示更新对话框")
        // The caller's Activity hosts the dialog (the singleton keeps only the application
        // context); one that is already finishing cannot, so this returns silently.
        if (activity.isFinishing) return

        val message = buildUpdateMessage(brandVersion)
        Log.d(TAG, "更新对话框信息: $message")
        val dialog = MaterialAlertDialogBuilder(activity, R.style.UpdateDialogStyle)
            .setTitle("小夸搜剧更新啦")
            .setMessage(message)
            .setPositiveButton("立即更新", null)
            .setNegativeButton("稍后再说", null)
            .create()
        
        // The buttons exist only after show(), so getButton, the listener and the styling must
        // come after this call.
        dialog.show()
        
        // 设置对话框大小
        dialog.window?.setLayout(
            (context.resources.displayMetrics.widthPixels * 0.9).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        
        // 获取按钮并设置颜色与点击事件
        (dialog.getButton(AlertDialog.BUTTON_POSITIVE))?.apply {
            setTextColor(ContextCompat.getColor(activity, R.color.app_blue_color))
            // Replacing the listener after show() overrides the builder's auto-dismiss, so the
            // dialog is dismissed explicitly once the store is opened.
            setOnClickListener {
                openAppStore()
                dialog.dismiss()
            }
        }
        
        (dialog.getButton(AlertDialog.BUTTON_NEGATIVE))?.apply {
            setTextColor(ContextCompat.getColor(activity, R.color.text_secondary))
            // 设置粗体字重
            typeface = Typeface.DEFAULT_BOLD
        }
    }

    /**
     * A null or blank description falls back to the fixed default text; otherwise the description
     * is prefixed with a heading line.
     */
    private fun buildUpdateMessage(brandVersion: BrandVersion): String {
        return if (brandVersion.description.isNullOrBlank()) {
            DEFAULT_UPDATE_MESSAGE
        } else {
            StringBuilder().apply {
                append("本次更新：\n")
                append("${brandVersion.description}\n")
            }.toString()
        }
    }


    /**
     * The remote JSON root, parsed by Gson in checkUpdate.
     */
    private data class VersionConfig(
        val versions: List<BrandVersion>,
        val yingyongbao: BrandVersion? = null,
        val searchEngine: SearchEngineConfig = SearchEngineConfig(),
        val tokenWord: TokenWordConfig = TokenWordConfig()
    )

    internal data class BrandVersion(
        val brand: String,
        val version: String,
        val description: String? = null  // 更新描述
    )

    /**
     * Keys are matched exactly against the brand string; any brand not listed goes to the web
     * fallback page.
     */
    private val storePackage = mapOf(
        "vivo" to "com.bbk.appstore",
        "oppo" to "com.oppo.market",
        "xiaomi" to "com.xiaomi.market",
        "huawei" to "com.huawei.appmarket",
        "honor" to "com.hihonor.appmarket"
    )

    /**
     * openAppStore checks containsKey before calling this, so the throw is reached only if another
     * caller passes an unlisted brand. NEW_TASK is needed because the intent is started from the
     * application context.
     */
    private fun createBrandStoreIntent(brand: String, packageName: String): Intent {
        val storePackageName = storePackage[brand] 
            ?: throw IllegalArgumentException("Unsupported brand: $brand")
        
        Log.d(TAG, "创建应用商店意图: 品牌=$brand, 商店包名=$storePackageName, 应用包名=$packageName")
        
        return Intent().apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse("market://details?id=$packageName")
            setPackage(storePackageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    /**
     * If createBrandStoreIntent or brand lookup throws, the catch opens the web fallback page
     * instead.
     */
    private fun openAppStore() {
        val applicationContext = context.applicationContext
        val packageName = applicationContext.packageName
        Log.d(TAG, "准备打开应用商店，包名：$packageName")

        try {
            val brand = DeviceBrandUtils.getBrand()
            Log.d(TAG, "当前设备品牌：$brand")

            if (storePackage.containsKey(brand)) {
                Log.d(TAG, "使用${brand}应用商店")
                startStoreIntent(createBrandStoreIntent(brand, packageName))
            } else {
                Log.d(TAG, "未知品牌或不支持的品牌：$brand，使用应用宝")
                openYYBStore(applicationContext, packageName)
            }

        } catch (e: Exception) {
            Log.e(TAG, "打开应用商店失败，尝试打开应用宝", e)
            openYYBStore(applicationContext, packageName)
        }
    }

    private fun startStoreIntent(intent: Intent) {
        try {
            Log.d(TAG, "尝试启动应用商店: ${intent.component}")
            Log.d(TAG, "Intent详情: action=${intent.action}, data=${intent.data}")
            
            // resolveActivity returns null when no installed activity in the named store package
            // handles the market URI; that case, and any failure to start, both fall back to the
            // web page.
            val activities = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            if (activities != null) {
                Log.d(TAG, "找到对应的应用商店应用: ${activities.activityInfo.packageName}")
                context.startActivity(intent)
            } else {
                Log.d(TAG, "未找到对应的应用商店应用，转向应用宝")
                openYYBStore(context, context.packageName)
            }
        } catch (e: Exception) {
            Log.e(TAG, "启动应用商店失败，错误信息: ${e.message}")
            Log.e(TAG, "转为打开应用宝")
            openYYBStore(context, context.packageName)
        }
    }

    /**
     * Opens the fallback store page in whatever app handles ACTION_VIEW for the URI. NEW_TASK lets
     * it start from a non-Activity context.
     */
    private fun openYYBStore(context: Context, packageName: String) {
        Log.d(TAG, "打开应用宝")
        val uri = "https://a.app.qq.com/o/simple.jsp?pkgname=$packageName".toUri()
        Intent(Intent.ACTION_VIEW, uri).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(this)
        }
    }
}
