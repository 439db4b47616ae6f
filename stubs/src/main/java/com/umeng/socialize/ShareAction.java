// Stand-in for Umeng share's ShareAction (not served by any registry): collects platform, text
// and web media; share() hands nothing to any other app or server and reports, on the main thread,
// onStart then onResult for the platform (onError when no platform was set).
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public final class ShareAction {
    private static final String TAG = "ShareAction";

    private final Activity activity;
    private SHARE_MEDIA platform;
    private String text;
    private UMWeb web;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public void share() {
        final SHARE_MEDIA target = platform;
        final UMShareListener l = callback;
        Log.d(TAG, "share to " + target + ": text=" + text
                + (web == null ? "" : ", url=" + web.getUrl() + ", title=" + web.getTitle()));
        if (l == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (target == null) {
                l.onError(null, new IllegalStateException("no platform set"));
                return;
            }
            l.onStart(target);
            l.onResult(target);
        });
    }
}
