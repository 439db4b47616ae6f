/*
 * Declares an activity whose behavior is inherited from Umeng's WXCallbackActivity base class.
 */
package com.draveLio.androidApp.wxapi

import android.os.Bundle

import com.umeng.socialize.weixin.view.WXCallbackActivity

/**
 * 承接微信的回调。
 */
class WXEntryActivity : WXCallbackActivity() {
    /**
     * Only delegates to the superclass, adding no behavior of its own.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
