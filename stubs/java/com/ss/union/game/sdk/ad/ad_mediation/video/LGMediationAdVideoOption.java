// Stand-in for the game SDK's video options; it is not the SDK. The builder holds its values.
package com.ss.union.game.sdk.ad.ad_mediation.video;

import com.bytedance.msdk.api.GDTExtraOption;

/**
 * The builder sets fields on one shared option object, which build returns without copying.
 */
public class LGMediationAdVideoOption {
    public boolean muted;
    public float adMobAppVolume;
    public GDTExtraOption gdtExtraOption;

    public static class Builder {
        private final LGMediationAdVideoOption option = new LGMediationAdVideoOption();

        public Builder setMuted(boolean muted) {
            option.muted = muted;
            return this;
        }

        public Builder setAdMobAppVolume(float volume) {
            option.adMobAppVolume = volume;
            return this;
        }

        public Builder setGDTExtraOption(GDTExtraOption extraOption) {
            option.gdtExtraOption = extraOption;
            return this;
        }

        public LGMediationAdVideoOption build() {
            return option;
        }
    }
}
