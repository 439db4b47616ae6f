// Stand-in for the ad SDK's TTAdConfig (not served by any registry): the values that
// MyApplication hands to TTAdSdk.init, built through TTAdConfig.Builder.
package com.bytedance.sdk.openadsdk;

public final class TTAdConfig {
    final String appId;
    final String appName;
    final boolean supportMultiProcess;
    final boolean useMediation;
    final TTCustomController customController;
    final boolean debug;

    private TTAdConfig(Builder b) {
        appId = b.appId;
        appName = b.appName;
        supportMultiProcess = b.supportMultiProcess;
        useMediation = b.useMediation;
        customController = b.customController;
        debug = b.debug;
    }

    public static final class Builder {
        private String appId;
        private String appName;
        private boolean supportMultiProcess;
        private boolean useMediation;
        private TTCustomController customController;
        private boolean debug;

        public Builder() {
        }

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder supportMultiProcess(boolean support) {
            this.supportMultiProcess = support;
            return this;
        }

        public Builder useMediation(boolean use) {
            this.useMediation = use;
            return this;
        }

        public Builder customController(TTCustomController controller) {
            this.customController = controller;
            return this;
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig(this);
        }
    }
}
