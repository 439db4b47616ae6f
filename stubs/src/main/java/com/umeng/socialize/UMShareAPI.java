// Stand-in for Umeng share's UMShareAPI (not served by any registry). UMConfigure.init looks this
// class up by reflection and checks that it declares a static isZyb field; the project's own
// com.umeng.socialize.a.e reads getSmartEnableFlag(), which stays off here.
package com.umeng.socialize;

public final class UMShareAPI {
    public static boolean isZyb = false;

    private static volatile boolean smartEnable = false;

    private UMShareAPI() {
    }

    public static boolean getSmartEnableFlag() {
        return smartEnable;
    }
}
