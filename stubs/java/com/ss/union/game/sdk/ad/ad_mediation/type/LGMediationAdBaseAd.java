// Stand-in for the game SDK's base ad type; it is not the SDK.
package com.ss.union.game.sdk.ad.ad_mediation.type;

public class LGMediationAdBaseAd {
}
