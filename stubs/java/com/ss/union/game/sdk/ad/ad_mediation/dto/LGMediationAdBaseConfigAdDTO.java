// Stand-in for the game SDK's ad request settings; it is not the SDK. It holds its values.
package com.ss.union.game.sdk.ad.ad_mediation.dto;

import android.content.Context;

public class LGMediationAdBaseConfigAdDTO {
    public Context context;
    public String codeID;
}
