// Stand-in for the game SDK's reward video ad; it is not the SDK. Showing it reports, posted on the
// main thread: shown, video complete, reward verified with the request's reward, closed. It can be
// shown once.
package com.ss.union.game.sdk.ad.ad_mediation.type;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ss.union.game.sdk.ad.ad_mediation.dto.LGMediationAdRewardVideoAdDTO;

public class LGMediationAdRewardVideoAd extends LGMediationAdBaseAd {
    public interface InteractionCallback {
        void onRewardedAdShow();
        void onRewardClick();
        void onRewardedAdClosed();
        void onVideoComplete();
        void onVideoError();
        void onRewardVerify(boolean rewardVerify, float rewardAmount, String rewardName);
        void onSkippedVideo();
    }

    private final LGMediationAdRewardVideoAdDTO dto;
    private InteractionCallback callback;
    private boolean ready = true;

    public LGMediationAdRewardVideoAd(LGMediationAdRewardVideoAdDTO dto) {
        this.dto = dto;
    }

    public boolean isReady() {
        return ready;
    }

    public void setInteractionCallback(InteractionCallback callback) {
        this.callback = callback;
    }

    public void showRewardVideoAd(Activity activity) {
        ready = false;
        final InteractionCallback callback = this.callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onRewardedAdShow();
                callback.onVideoComplete();
                callback.onRewardVerify(true, dto.rewardAmount, dto.rewardName);
                callback.onRewardedAdClosed();
            }
        });
    }
}
