// Stand-in for Umeng share's UMImage (not served by any registry): a share thumbnail given as a
// drawable resource id or an image URL; it is only held, never loaded.
package com.umeng.socialize.media;

import android.content.Context;

public final class UMImage {
    private final int resId;
    private final String url;

    public UMImage(Context context, int resId) {
        this.resId = resId;
        this.url = null;
    }

    public UMImage(Context context, String url) {
        this.resId = 0;
        this.url = url;
    }
}
