// Stand-in for the game SDK's real-name callback; it is not the SDK.
package com.ss.union.game.sdk.core.realName.callback;

public interface LGRealNameCallback {
    void onSuccess(boolean isRealNameValid, boolean isAdult);
    void onFail(int errorCode, String errorMsg);
}
