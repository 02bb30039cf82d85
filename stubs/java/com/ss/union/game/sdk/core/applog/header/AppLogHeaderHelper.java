// Stand-in for the game SDK's analytics header helper; it is not the SDK. It keeps its values.
package com.ss.union.game.sdk.core.applog.header;

public class AppLogHeaderHelper {
    public static String channel, userType, sdkOpenId;

    public static void setChannel(String value) {
        channel = value;
    }

    public static void setUserType(String value) {
        userType = value;
    }

    public static void setSdkOpenId(String value) {
        sdkOpenId = value;
    }
}
