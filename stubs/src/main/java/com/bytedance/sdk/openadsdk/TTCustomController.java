// Stand-in for the ad SDK's TTCustomController (not served by any registry): the privacy
// switches an app overrides; each answer here is the most restrictive default.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.init.IMediationPrivacyConfig;

import java.util.HashMap;
import java.util.Map;

public abstract class TTCustomController {
    public TTCustomController() {
    }

    public Map<String, Object> userPrivacyConfig() {
        return new HashMap<>();
    }

    public boolean isCanUseLocation() {
        return false;
    }

    public LocationProvider getTTLocation() {
        return null;
    }

    public boolean isCanUsePhoneState() {
        return false;
    }

    public boolean alist() {
        return false;
    }

    public boolean isCanUseAndroidId() {
        return false;
    }

    public String getDevOaid() {
        return null;
    }

    public IMediationPrivacyConfig getMediationPrivacyConfig() {
        return null;
    }
}
