// Stand-in for the ad SDK's TTAdNative (not served by any registry): the loader that
// TTAdManager.createAdNative(context) returns. Loads answer on the main thread, with no network:
// a banner-express load gives one placeholder TTNativeExpressAd, a reward-video load gives one
// TTRewardVideoAd.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class TTAdNative {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    TTAdNative(Context context) {
        this.context = context;
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    /** Answers with a list of one ad, whatever count the slot asks for. */
    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        if (listener == null) {
            return;
        }
        mainHandler.post(() -> {
            if (slot == null) {
                listener.onError(-1, "AdSlot is null");
                return;
            }
            List<TTNativeExpressAd> ads = new ArrayList<>();
            ads.add(new TTNativeExpressAd(context, slot));
            listener.onNativeExpressAdLoad(ads);
        });
    }

    /** Reports the load, then the cache (both forms), for one ad. */
    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        if (listener == null) {
            return;
        }
        mainHandler.post(() -> {
            if (slot == null) {
                listener.onError(-1, "AdSlot is null");
                return;
            }
            TTRewardVideoAd ad = new TTRewardVideoAd(slot);
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached();
            listener.onRewardVideoCached(ad);
        });
    }
}
