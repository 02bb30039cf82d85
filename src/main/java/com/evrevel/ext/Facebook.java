/*
 * Bridges Facebook log-in, log-out and profile fetch to native code. Native code passes a long
 * action handle; the Java side runs the SDK work on the UI thread of Activity.instance and answers
 * through a native method that carries the same handle. At most one log-in can be pending, held in
 * logInAction with 0L meaning none. The callback registered by onCreate consumes that slot, so
 * onCreate must run before logIn for a result to arrive. Activity results must be routed through
 * onActivityResult so the callback manager can deliver them.
 */
package com.evrevel.ext;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.evrevel.Activity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

import org.json.JSONObject;

public class Facebook {
    static final String TAG = "Facebook";
    
    /**
     * One callback manager for the whole class; the log-in callback is registered on it and
     * activity results are fed to it.
     */
    static CallbackManager callbackManager = CallbackManager.Factory.create();
    
    static void onCreate() {
        LoginManager.getInstance().registerCallback(callbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult result) {
                    // Check-and-clear makes each pending action report once; clearing before the
                    // native call lets a new logIn started from that call find the slot free.
                    if (logInAction != 0L) {
                        long action = logInAction;
                        logInAction = 0L;
                        AccessToken token = AccessToken.getCurrentAccessToken();
                        onLogIn(action, token.getUserId(), token.getToken());
                    }
                }
                @Override
                public void onCancel() {
                    if (logInAction != 0L) {
                        long action = logInAction;
                        logInAction = 0L;
                        onLogInCancelled(action);
                    }
                }
                @Override
                public void onError(FacebookException error) {
                    if (logInAction != 0L) {
                        long action = logInAction;
                        logInAction = 0L;
                        // The FacebookException is dropped, and every log-in failure reaches
                        // native code as Error.UNKNOWN.
                        onLogInError(action, Error.UNKNOWN);
                    }
                }
            }
        );
        // Starts an asynchronous refresh of the current access token without waiting for it to
        // finish.
        AccessToken.refreshCurrentAccessTokenAsync();
    }
    
    @Retention(RetentionPolicy.SOURCE)
    @interface Error {
        int UNKNOWN = 1;
    }
    
    static long logInAction = 0L; // pending log-in action, consumed by the login callback
    
    static void logIn(final long action, final String[] permissions) {
        Activity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The check runs inside the runnable, so a second log-in while one is pending
                // throws on the UI thread and not to the caller.
                if (Facebook.logInAction != 0L)
                    throw new RuntimeException();
                Facebook.logInAction = action;
                LoginManager manager = LoginManager.getInstance();
                // Logging out first drops any current session, so the result comes from a new
                // log-in with the given permissions.
                manager.logOut();
                manager.logInWithReadPermissions(Activity.instance,
                    Arrays.asList(permissions)
                );
            }
        });
    }
    
    /**
     * Returns true when the callback manager consumed the result; the activity then skips its own
     * handling.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return Facebook.callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * There is no pending-action slot here: onLogOut is always reported right after the SDK
     * log-out, with no failure path.
     */
    static void logOut(final long action) {
        Activity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginManager.getInstance().logOut();
                onLogOut(action);
            }
        });
    }
    
    static void getProfile(final long action) {
        Activity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccessToken token = AccessToken.getCurrentAccessToken();
                // A missing or expired token is reported as cancelled, not as an error, and no
                // Graph request is sent.
                if (token == null || token.isExpired()) {
                    onGetProfileCancelled(action);
                    return;
                }
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,first_name,last_name,email,gender,age_range");
                GraphRequest request = new GraphRequest(
                    token, "me", parameters, null,
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            // Any Graph error is reported as Error.UNKNOWN and no profile fields
                            // are read.
                            if (response.getError() != null) {
                                onGetProfileError(action, Error.UNKNOWN);
                                return;
                            }
                            JSONObject data = response.getJSONObject();
                            
                            String id, firstName, lastName, email, gender;
                            int minAge, maxAge;
                            
                            // optString gives an empty string for an absent field, so native code
                            // receives "" rather than null for fields the user did not share.
                            id        = data.optString("id");
                            firstName = data.optString("first_name");
                            lastName  = data.optString("last_name");
                            email     = data.optString("email");
                            gender    = data.optString("gender");
                            
                            // optInt gives 0 for a missing key, so {"min":21} yields minAge 21 and
                            // maxAge 0; with no age_range at all, both are 0.
                            JSONObject age = data.optJSONObject("age_range");
                            if (age != null) {
                                minAge = age.optInt("min");
                                maxAge = age.optInt("max");
                            } else {
                                minAge = 0;
                                maxAge = 0;
                            }
                            
                            onGetProfile(action, id, firstName, lastName, email, gender, minAge, maxAge);
                        }
                    }
                );
                // The request runs in the background; its callback reports to native code after
                // run has returned.
                request.executeAsync();
            }
        });
    }
    
    /**
     * Implemented in native code; each callback receives back the action handle that started the
     * request.
     */
    static native void onLogIn(long action, String userId, String token);
    static native void onLogInCancelled(long action);
    static native void onLogInError(long action, @Error int errorCode);
    
    static native void onGetProfile(long action,
        String id, String firstName, String lastName, String email, String gender,
        int minAge, int maxAge
    );
    static native void onGetProfileCancelled(long action);
    static native void onGetProfileError(long action, @Error int errorCode);
    
    static native void onLogOut(long action);
}
