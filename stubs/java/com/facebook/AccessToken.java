// Stand-in for the Facebook SDK's access token; it is not the SDK. It holds the user id, the token
// and the profile fields that the stand-in log-in screen handed back.
package com.facebook;

import android.os.Bundle;
import android.util.Log;

public class AccessToken {
    private static AccessToken current;

    private final String userId;
    private final String token;
    final Bundle profile;

    public AccessToken(String userId, String token, Bundle profile) {
        this.userId = userId;
        this.token = token;
        this.profile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public static void refreshCurrentAccessTokenAsync() {
        Log.i("Facebook", "refreshCurrentAccessTokenAsync");
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return false;
    }
}
