// Stand-in for the game SDK's dev kit; it is not the SDK. It keeps the APM tags it is given.
package com.ss.union.game.sdk.core;

import com.ss.union.game.sdk.core.realName.LGRealNameManager;

import java.util.HashMap;
import java.util.Map;

public class LGSDKDevKit {
    public static final Map<String, String> apmTags = new HashMap<>();
    private static final LGRealNameManager realNameManager = new LGRealNameManager();

    public static LGRealNameManager getRealNameManager() {
        return realNameManager;
    }

    public static void addApmTags(String key, String value) {
        apmTags.put(key, value);
    }
}
