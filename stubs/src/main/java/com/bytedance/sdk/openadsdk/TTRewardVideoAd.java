// Stand-in for the ad SDK's TTRewardVideoAd (not served by any registry): showing it plays no
// video; on the main thread it reports show, video complete, reward arrived (valid, with the
// slot's reward amount and name in the extras) and close, in that order. An ad shows once.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class TTRewardVideoAd {
    private static final String TAG = "TTRewardVideoAd";
    private static final int REWARD_TYPE_DEFAULT = 0;

    private final AdSlot slot;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RewardAdInteractionListener listener;
    private boolean shown;

    TTRewardVideoAd(AdSlot slot) {
        this.slot = slot;
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onSkippedVideo();
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        if (shown) {
            Log.w(TAG, "ad already shown");
            return;
        }
        shown = true;
        mainHandler.post(() -> {
            RewardAdInteractionListener l = listener;
            if (l == null) {
                return;
            }
            l.onAdShow();
            l.onVideoComplete();
            Bundle extra = new Bundle();
            extra.putInt("rewardAmount", slot.rewardAmount);
            extra.putString("rewardName", slot.rewardName);
            l.onRewardArrived(true, REWARD_TYPE_DEFAULT, extra);
            l.onAdClose();
        });
    }
}
