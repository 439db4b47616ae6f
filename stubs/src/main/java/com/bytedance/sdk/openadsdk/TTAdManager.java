// Stand-in for the ad SDK's ad manager (not served by any registry): the object that
// TTAdSdk.getAdManager() returns; it only makes loaders bound to a context.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdManager {
    TTAdManager() {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }
}
