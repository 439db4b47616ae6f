/*
 * Reports page analytics for every subclass. onCreate and onNewIntent capture the source extra.
 * onResume starts MobclickAgent tracking, records a start time and, unless the subclass turns it
 * off, sends a page_show event with page id, source and extra properties. onPause stops tracking
 * and reports the stay time in seconds, measured from the most recent onResume.
 */
package com.draveLio.androidApp

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import com.umeng.analytics.MobclickAgent
import com.draveLio.androidApp.umeng.UmengManger

open class MobClickAgentBaseActivity : AppCompatActivity() {

    companion object {
        // 定义统一的页面来源参数名
        const val KEY_PAGE_SOURCE = "key_page_source"
        // 页面类型参数名
        const val KEY_PAGE_TYPE = "key_page_type"
    }

    /**
     * Reset on each onResume and read in the following onPause.
     */
    var startTime: Long = 0

    private var endTime: Long = 0

    // 页面唯一标识（子类重写注册）
    var mPageId: String? = null

    // 自动保存的页面来源（从Intent中获取）
    private var mPageSource: String? = null

    /**
     * 提供给子类获取页面来源的接口
     */
    fun getPageSource(): String? {
        return mPageSource
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 自动从当前Intent中读取页面来源参数
        mPageSource = intent.getStringExtra(KEY_PAGE_SOURCE)
    }

    /**
     * 子类重写注册页面ID（页面唯一标识）
     */
    open fun registerPageId(): String = ""

    /**
     * 子类重写返回页面额外埋点属性（与页面来源参数独立）
     */
    open fun registerPageProperties(): Map<String, String> = emptyMap()

    /**
     * 控制是否上报页面展示事件，子类可重写此方法
     */
    open fun onShowEventOpen(): Boolean {
        return true
    }

    // 当托管Activity的任务栈所在的程序进程，重新调用startActivity方法重新启动该Activity，该Activity的onNewIntent方法会被回调
    override fun onNewIntent(i: Intent?) {
        super.onNewIntent(i)
        // A new intent without the extra sets the source back to null.
        mPageSource = i?.getStringExtra(KEY_PAGE_SOURCE)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        startTime = System.currentTimeMillis()

        // Returning here also skips registerPageId, so mPageId keeps its old value, null by
        // default.
        if (!onShowEventOpen()) {
            return
        }

        // 构建基础埋点参数（页面ID + 来源参数）
        val params = mutableMapOf(
            "pageid" to registerPageId().also { mPageId = it }
        )

        // 添加页面来源（如果有值）
        if (!TextUtils.isEmpty(mPageSource)) {
            params["src"] = mPageSource!!
        }

        // 合并子类自定义属性
        params += registerPageProperties()

        // 上报页面展示事件
        UmengManger.onParamsShowEvent(this, "page_show", params)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
        endTime = System.currentTimeMillis()

        // 计算页面停留时间
        val stayDuration = ((endTime - startTime) / 1000f).toString()
        UmengManger.pageStayEvent(this, stayDuration, mPageId)
    }
}
