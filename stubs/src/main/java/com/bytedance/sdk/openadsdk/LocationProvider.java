// Stand-in for the ad SDK's LocationProvider (not served by any registry): only the type that
// TTCustomController.getTTLocation() returns; the app returns null, so it has no members.
package com.bytedance.sdk.openadsdk;

public interface LocationProvider {
}
