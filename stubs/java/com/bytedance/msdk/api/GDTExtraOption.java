// Stand-in for the ad network's extra video options; it is not the SDK. The builder holds its
// values.
package com.bytedance.msdk.api;

/**
 * Each setter writes straight into one option object, and build returns that same object, so later
 * setter calls on the builder still change it.
 */
public class GDTExtraOption {
    public boolean autoPlayMuted, detailPageMuted, enableDetailPage, enableUserControl;
    public int maxVideoDuration, minVideoDuration, autoPlayPolicy;

    public static class Builder {
        private final GDTExtraOption option = new GDTExtraOption();

        public Builder setGDTAutoPlayMuted(boolean value) {
            option.autoPlayMuted = value;
            return this;
        }

        public Builder setGDTDetailPageMuted(boolean value) {
            option.detailPageMuted = value;
            return this;
        }

        public Builder setGDTEnableDetailPage(boolean value) {
            option.enableDetailPage = value;
            return this;
        }

        public Builder setGDTEnableUserControl(boolean value) {
            option.enableUserControl = value;
            return this;
        }

        public Builder setGDTMaxVideoDuration(int value) {
            option.maxVideoDuration = value;
            return this;
        }

        public Builder setGDTMinVideoDuration(int value) {
            option.minVideoDuration = value;
            return this;
        }

        public Builder setAutoPlayPolicy(int value) {
            option.autoPlayPolicy = value;
            return this;
        }

        public GDTExtraOption build() {
            return option;
        }
    }
}
