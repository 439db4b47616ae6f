/*
 * Wraps the Umeng analytics SDK. initUmeng always pre-initializes with the channel read from the
 * manifest meta-data, and it only fully initializes once privacy consent is given. The event
 * methods build attribute maps and send them through MobclickAgent.onEvent under the event ids in
 * UMConstant, and each also writes its map to Logcat. resetType and getDetailSrc normalize values
 * before callers use them as attributes.
 */
package com.draveLio.androidApp.umeng

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import android.util.Log
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

object UmengManger {

    const val appkey = "YOUR_UMENG_APPKEY"

    /**
     * 带解析脚本的站点（host），WebViewActivity.siteHasParse 用它判断
     */
    val ADJUST_SET: Set<String> = setOf("bdys.com")
    /**
     * 1.开启日志输出
     * 2.预初始化，同意隐私协议后才正式初始化
     * @param context */
    fun initUmeng(context: Context, isAgree: Boolean) {
        UMConfigure.setLogEnabled(true)
        val channelName = getChannelName(context)
        UMConfigure.preInit(context, appkey, channelName)
        // Without consent only preInit has run, so callers must call init later themselves with a
        // channel, since getChannelName is private.
        if (isAgree) {
            init(context, channelName)
        }
    }

    // 获取渠道名
    private fun getChannelName(context: Context): String? {
        var channel: String? = ""
        try {
            val packageManager = context.packageManager
            val applicationInfo =
                packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            // getString gives null when the APP_CHANNEL key is absent. A manifest with no
            // meta-data at all leaves metaData null, which throws here and falls to the catch,
            // returning "official".
            channel = applicationInfo.metaData.getString("APP_CHANNEL")
        } catch (e: Exception) {
            e.printStackTrace()
            return "official"
        }
        return channel
    }

    fun init(context: Context?, channel: String?) {
        // The empty last argument is the push secret, which analytics does not need.
        UMConfigure.init(
            context, appkey, channel,
            UMConfigure.DEVICE_TYPE_PHONE, ""
        )
        //统计组件配置
        UMConfigure.setProcessEvent(true) //支持多进程打点
        //页面数据采集模式设置
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.LEGACY_MANUAL)
    }

    /**
     * @param context
     * @param pageId 页面
     * @param src 来源
     * @param clearMode  点击模式
     * @param tips
     * @param keyword  关键词
     * @param website  网址
     * @param by   by渠道
     */
    fun onShowEvent(
        context: Context,
        pageId: String? = "",
        from: String? = "",
        src: String? = "",
        clearMode: String? = "",
        tips: String? = "",
        keyword: String? = "",
        website: String? = "",
        by: String? = ""
    ) {
        //当该事件需要统计多个属性时，可以调用该接口上传
        val map: MutableMap<String, String?> = LinkedHashMap()
        // pageid is always put, even when empty or null, while every other attribute is added only
        // when non-empty. For example, pageId="detailpage" and keyword="abc" with the rest
        // defaulted gives {pageid=detailpage, keyword=abc}, in insertion order.
        map["pageid"] = pageId // 页面
        if (!TextUtils.isEmpty(from)) map["from"] = from //渠道
        if (!TextUtils.isEmpty(src)) map["src"] = src // 入口positon
        if (!TextUtils.isEmpty(clearMode)) map["clearmode"] = clearMode // 点击模式
        if (!TextUtils.isEmpty(tips)) map["tips"] = tips  // 备用
        if (!TextUtils.isEmpty(keyword)) map["keyword"] = keyword  // 搜索关键词
        if (!TextUtils.isEmpty(website)) map["website"] = website  //网址
        if (!TextUtils.isEmpty(by)) map["by"] = by  //by渠道
        Log.e("MobclickAgent", "onShowEvent=$map")
        MobclickAgent.onEvent(context, UMConstant.eventPageShow, map);
    }

    /**
     * @param context
     * @param buttonId 按键
     * @param src 来源
     */
    fun clickEvent(
        context: Context,
        buttonId: String? = "",
        src: String? = "",
    ) {
        val map: MutableMap<String, String?> = LinkedHashMap()
        // Unlike onShowEvent, both keys are always present, so a missing buttonId or src is sent
        // as an empty or null value rather than left out.
        map["buttonid"] = buttonId;
        map["src"] = src
        Log.e("MobclickAgent", "clickEvent=$map")
        MobclickAgent.onEvent(context, UMConstant.eventButtonClick, map);
    }

    /**
     * @param context
     * @param func 点击事件
     */
    fun playControlEvent(
        context: Context,
        func: String? = "",
    ) {
        val map: MutableMap<String, String?> = LinkedHashMap()
        map["func"] = func;
        Log.e("MobclickAgent", "playControlEvent=$map")
        MobclickAgent.onEvent(context, UMConstant.eventPlayControl, map)
    }

    // 只统计事件id，不带属性
    fun onEvent(context: Context, eventId: String) {
        Log.e("MobclickAgent", "onEvent=$eventId")
        MobclickAgent.onEvent(context, eventId)
    }

    /**
     * Sends a map built by the caller unchanged under any event id, for events that have no
     * dedicated helper here.
     */
    fun onParamsShowEvent(
        context: Context,
        eventId: String?,
        params: Map<String, String>
    ) {
        //当该事件需要统计多个属性时，可以调用该接口上传
        Log.e("MobclickAgent", "$eventId=$params")
        MobclickAgent.onEvent(context, eventId, params)
    }

    fun pageStayEvent(
        context: Context,
        time: String? = "",
        pageId: String? = "",
    ) {
        val map: MutableMap<String, String?> = LinkedHashMap()
        // The stay time arrives already formatted as a string, and both keys are always sent.
        map["time"] = time;
        map["pageid"] = pageId;
        Log.e("MobclickAgent", "pageStayEvent=$map")
        MobclickAgent.onEvent(context, UMConstant.eventPageStay, map)
    }

    // 只保留 history / bookmark 类型，其余返回 null
    fun resetType(type: String?): String? {
        var str: String? = null
        // For example, "history" returns "history", while "search" or null returns null.
        when (type) {
            "history" -> str = type
            "bookmark" -> str = type
        }
        return str
    }

    // 来自首页或搜索页时归为搜索结果页
    fun getDetailSrc(src: String?): String? {
        var srcStr = src
        // For example, "homepage" or "searchpage" becomes "resultpage", while "hotlist" and null
        // come back unchanged.
        if (srcStr == UMConstant.homePage || srcStr == UMConstant.searchPage) {
            srcStr = UMConstant.resultPage
        }
        return srcStr
    }
}
