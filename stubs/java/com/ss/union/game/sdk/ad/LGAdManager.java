// Stand-in for the game SDK's ad manager; it is not the SDK.
package com.ss.union.game.sdk.ad;

import com.ss.union.game.sdk.ad.ad_mediation.LGMediationAdService;

public class LGAdManager {
    private static final LGMediationAdService service = new LGMediationAdService();

    public static LGMediationAdService getMediationAdService() {
        return service;
    }
}
