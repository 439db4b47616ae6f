// Stand-in for the ad SDK's TTAdDislike (not served by any registry): holds the callback type of
// the "not interested" choice on a banner. The placeholder banner offers no such choice, so the
// callback is kept but never fired.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
    interface DislikeInteractionCallback {
        void onShow();

        void onSelected(int position, String value, boolean enforce);

        void onCancel();
    }
}
