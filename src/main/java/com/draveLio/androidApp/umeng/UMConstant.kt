/*
 * Holds the string ids sent to Umeng analytics: page names used as the pageid and src attribute
 * values, and event ids passed to MobclickAgent.onEvent by UmengManger.
 */
package com.draveLio.androidApp.umeng

/**
 * homePage and searchPage are also compared by UmengManger.getDetailSrc, so changing their values
 * changes which sources are mapped to resultPage.
 */
object UMConstant {
    /**页面 */
    /**首页 */
    const val homePage = "homepage"

    /**详情页 */
    const val detailPage = "detailpage"

    /**搜索页 */
    const val searchPage = "searchpage"

    /**搜索结果页 */
    const val resultPage = "resultpage"

    /**热榜 */
    const val hotlistPage = "hotlist"

    /**个人中心 */
    const val personalPage = "personalpage"

    /**弹框 */
    const val popupDialog = "popup"

    /**多线路弹框 */
    const val multiPage = "multipage"


    /**事件 */

    const val eventPageShow = "page_show"

    const val eventLoadDetails = "load_details"

    const val eventPageStay = "page_stay"

    const val eventButtonClick = "button_click"

    const val eventPlayControl = "play_control"

    const val eventShare = "share"

    const val eventMirrorCastStatus = "mirror_cast_status"

    const val eventPopShow = "pop_show"

    const val eventMirrorCastClick = "mirror_cast_click"

    const val eventMirrorCastShow = "mirror_cast_show"

}
