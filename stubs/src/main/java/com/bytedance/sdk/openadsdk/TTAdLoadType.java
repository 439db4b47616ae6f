// Stand-in for the ad SDK's TTAdLoadType (not served by any registry): the load kind an AdSlot
// carries; RewardVideoManager asks for LOAD.
package com.bytedance.sdk.openadsdk;

public enum TTAdLoadType {
    LOAD
}
