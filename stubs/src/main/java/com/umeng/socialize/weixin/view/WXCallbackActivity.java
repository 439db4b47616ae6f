// Stand-in for Umeng share's WXCallbackActivity (not served by any registry): the activity WeChat
// returns to (the app's wxapi.WXEntryActivity extends it). With no WeChat there is no result to
// read, so it closes at once.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
