// Stand-in for the ad SDK's TTNativeExpressAd (not served by any registry): a banner whose
// render() reports success on the main thread with a plain placeholder view (a grey TextView
// reading "AD") at the slot's express size. Attaching the view reports onAdShow, a tap reports
// onAdClicked. No network.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public final class TTNativeExpressAd {
    private static final int TYPE_BANNER = 1;

    private final Context context;
    private final AdSlot slot;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExpressAdInteractionListener interactionListener;
    private TTAdDislike.DislikeInteractionCallback dislikeCallback;
    private View adView;
    private boolean shown;
    private boolean destroyed;

    TTNativeExpressAd(Context context, AdSlot slot) {
        this.context = context;
        this.slot = slot;
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);

        /** Not overridden by every listener; the placeholder never dismisses itself. */
        default void onAdDismiss() {
        }
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.interactionListener = listener;
    }

    /**
     * The activity is not used and the callback is only stored, never called, so the placeholder
     * offers no dislike choice; the ad SDK uses the activity to show its dislike dialog and calls
     * this callback when the user picks a reason.
     */
    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) {
        this.dislikeCallback = callback;
    }

    public void render() {
        mainHandler.post(() -> {
            if (destroyed) {
                return;
            }
            if (adView == null) {
                adView = makePlaceholder();
            }
            if (interactionListener != null) {
                interactionListener.onRenderSuccess(adView, slot.expressWidthDp, slot.expressHeightDp);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        interactionListener = null;
        dislikeCallback = null;
        adView = null;
    }

    private View makePlaceholder() {
        TextView view = new TextView(context);
        view.setText("AD");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.DKGRAY);
        view.setBackgroundColor(Color.LTGRAY);
        float density = context.getResources().getDisplayMetrics().density;
        view.setMinimumHeight(Math.round(slot.expressHeightDp * density));
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (!shown && interactionListener != null) {
                    shown = true;
                    interactionListener.onAdShow(v, TYPE_BANNER);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        view.setOnClickListener(v -> {
            if (interactionListener != null) {
                interactionListener.onAdClicked(v, TYPE_BANNER);
            }
        });
        return view;
    }
}
