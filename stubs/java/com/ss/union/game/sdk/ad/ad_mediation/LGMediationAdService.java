// Stand-in for the game SDK's ad mediation service; it is not the SDK. A reward video load
// reports, posted on the main thread, the ad loaded and then cached, ready to show.
package com.ss.union.game.sdk.ad.ad_mediation;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ss.union.game.sdk.ad.ad_mediation.dto.LGMediationAdRewardVideoAdDTO;
import com.ss.union.game.sdk.ad.ad_mediation.type.LGMediationAdRewardVideoAd;

public class LGMediationAdService {
    public interface MediationRewardVideoAdListener {
        void onError(int code, String message);
        void onRewardVideoAdLoad(LGMediationAdRewardVideoAd ad);
        void onRewardVideoCached(LGMediationAdRewardVideoAd ad);
    }

    public void loadRewardVideoAd(Activity activity, LGMediationAdRewardVideoAdDTO dto, final MediationRewardVideoAdListener listener) {
        final LGMediationAdRewardVideoAd ad = new LGMediationAdRewardVideoAd(dto);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRewardVideoAdLoad(ad);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRewardVideoCached(ad);
            }
        });
    }
}
