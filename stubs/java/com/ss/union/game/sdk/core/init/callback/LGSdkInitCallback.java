// Stand-in for the game SDK's init callback; it is not the SDK.
package com.ss.union.game.sdk.core.init.callback;

public interface LGSdkInitCallback {
    void onInitSuccess();
}
