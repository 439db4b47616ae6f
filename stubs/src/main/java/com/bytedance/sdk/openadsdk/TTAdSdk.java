// Stand-in for the ad SDK's TTAdSdk (not served by any registry): init keeps the config, start
// reports success once init has run, getAdManager hands out the loader factory. No network.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.util.Log;

public final class TTAdSdk {
    private static final String TAG = "TTAdSdk";
    private static final TTAdManager MANAGER = new TTAdManager();
    private static volatile TTAdConfig sConfig;

    private TTAdSdk() {
    }

    /** Result of {@link #start}. */
    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    public static void init(Context context, TTAdConfig config) {
        sConfig = config;
        Log.d(TAG, "init appId=" + (config == null ? null : config.appId));
    }

    /** Succeeds once init has been called; without it the callback gets fail(-1, ...). */
    public static void start(Callback callback) {
        if (callback == null) {
            return;
        }
        if (sConfig == null) {
            callback.fail(-1, "TTAdSdk.init was not called");
        } else {
            callback.success();
        }
    }

    public static TTAdManager getAdManager() {
        return MANAGER;
    }
}
