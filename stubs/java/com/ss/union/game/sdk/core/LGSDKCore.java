// Stand-in for the game SDK's core; it is not the SDK. Each init callback runs, posted on the main
// thread, one second after it is added; from the first of them on, the SDK counts as initialised.
package com.ss.union.game.sdk.core;

import android.os.Handler;
import android.os.Looper;

import com.ss.union.game.sdk.core.init.callback.LGSdkInitCallback;

public class LGSDKCore {
    private static boolean initSuccess;

    public static void addSdkInitCallback(final LGSdkInitCallback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                initSuccess = true;
                callback.onInitSuccess();
            }
        }, 1000);
    }

    public static boolean isSdkInitSuccess() {
        return initSuccess;
    }
}
