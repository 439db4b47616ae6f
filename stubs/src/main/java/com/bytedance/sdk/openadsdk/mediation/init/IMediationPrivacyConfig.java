// Stand-in for the ad SDK's IMediationPrivacyConfig (not served by any registry): the privacy
// answers that TTCustomController.getMediationPrivacyConfig() hands over.
package com.bytedance.sdk.openadsdk.mediation.init;

public interface IMediationPrivacyConfig {
    boolean isCanUseOaid();
}
