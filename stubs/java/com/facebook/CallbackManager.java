// Stand-in for the Facebook SDK's callback manager; it is not the SDK. It takes the stand-in log-in
// screen's result (LoginManager.REQUEST_CODE) and hands it to the registered callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {
    public FacebookCallback<LoginResult> callback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE)
            return false;
        if (callback == null)
            return true;
        Bundle extras = data == null ? null : data.getExtras();
        if (extras != null && extras.getString(LoginManager.EXTRA_ERROR) != null) {
            callback.onError(new FacebookException(extras.getString(LoginManager.EXTRA_ERROR)));
        } else if (resultCode == Activity.RESULT_OK && extras != null) {
            AccessToken token = new AccessToken(extras.getString(LoginManager.EXTRA_USER_ID), extras.getString(LoginManager.EXTRA_TOKEN), extras);
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        } else {
            callback.onCancel();
        }
        return true;
    }
}
