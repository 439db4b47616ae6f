// Stand-in for the ad SDK's AdSlot (not served by any registry): what a load asks for, built
// through AdSlot.Builder. The express size (dp) becomes the size a banner render reports.
package com.bytedance.sdk.openadsdk;

public final class AdSlot {
    final String codeId;
    final int adCount;
    final float expressWidthDp;
    final float expressHeightDp;
    final TTAdLoadType loadType;
    final int rewardAmount;
    final String rewardName;

    private AdSlot(Builder b) {
        codeId = b.codeId;
        adCount = b.adCount;
        expressWidthDp = b.expressWidthDp;
        expressHeightDp = b.expressHeightDp;
        loadType = b.loadType;
        rewardAmount = b.rewardAmount;
        rewardName = b.rewardName;
    }

    public static final class Builder {
        private String codeId;
        private int adCount = 1;
        private float expressWidthDp;
        private float expressHeightDp;
        private TTAdLoadType loadType = TTAdLoadType.LOAD;
        private int rewardAmount;
        private String rewardName;

        public Builder() {
        }

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder setAdCount(int count) {
            this.adCount = count;
            return this;
        }

        public Builder setExpressViewAcceptedSize(float widthDp, float heightDp) {
            this.expressWidthDp = widthDp;
            this.expressHeightDp = heightDp;
            return this;
        }

        public Builder setAdLoadType(TTAdLoadType type) {
            this.loadType = type;
            return this;
        }

        public Builder setRewardAmount(int amount) {
            this.rewardAmount = amount;
            return this;
        }

        public Builder setRewardName(String name) {
            this.rewardName = name;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
