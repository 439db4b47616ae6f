// Stand-in for the ad SDK's TTDelegateActivity (not served by any registry): the Activity that
// hosts the SDK's own ad screens. MyApplication only tests `activity !is TTDelegateActivity`;
// nothing here starts it.
package com.bytedance.sdk.openadsdk.core.activity.base;

import android.app.Activity;

public class TTDelegateActivity extends Activity {
}
