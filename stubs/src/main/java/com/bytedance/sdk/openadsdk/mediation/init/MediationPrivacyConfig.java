// Stand-in for the ad SDK's MediationPrivacyConfig (not served by any registry): the base class
// an app extends to answer IMediationPrivacyConfig; the default refuses the OAID.
package com.bytedance.sdk.openadsdk.mediation.init;

public abstract class MediationPrivacyConfig implements IMediationPrivacyConfig {
    public MediationPrivacyConfig() {
    }

    @Override
    public boolean isCanUseOaid() {
        return false;
    }
}
