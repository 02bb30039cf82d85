/*
 * Runs the Facebook sign-in bridge through log in, profile, log out, cancel and error, and checks
 * the engine callbacks in order. account builds the result intent that answer feeds back for a
 * successful login; the callbacks echo its user id, token and profile fields.
 */
package com.evrevel.ext;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evrevel.AppTest;
import com.facebook.login.LoginManager;

import org.junit.Test;

import java.util.Arrays;

public class FacebookTest extends AppTest {
    static Intent account() {
        return new Intent().putExtra("user_id", "u1").putExtra("token", "t1").putExtra("id", "u1").putExtra("first_name", "Ann")
                .putExtra("last_name", "Lee").putExtra("email", "ann@example.com").putExtra("gender", "female")
                .putExtra("age_min", 18).putExtra("age_max", 20);
    }

    @Test
    public void facebookSignIn() {
        launch();
        Facebook.onCreate();
        Facebook.logIn(11, new String[] { "email" });
        // logIn starts the login activity under LoginManager's request code, so the result fed
        // back by answer reaches the login handling.
        assertEquals(LoginManager.REQUEST_CODE, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        answer(Activity.RESULT_OK, account());
        Facebook.getProfile(12);
        idle();
        Facebook.logOut(13);
        // After logOut, getProfile reports cancelled for 14. A cancelled result with no data
        // reports onLogInCancelled, while one carrying an error extra reports onLogInError(16, 1).
        Facebook.getProfile(14);
        Facebook.logIn(15, new String[] { "email" });
        answer(Activity.RESULT_CANCELED, null);
        Facebook.logIn(16, new String[] { "email" });
        answer(Activity.RESULT_CANCELED, new Intent().putExtra("error", "network"));
        assertEquals(Arrays.asList("Facebook.onLogIn(11, u1, t1)", "Facebook.onGetProfile(12, u1, Ann, Lee, ann@example.com, female, 18, 20)",
                "Facebook.onLogOut(13)", "Facebook.onGetProfileCancelled(14)", "Facebook.onLogInCancelled(15)", "Facebook.onLogInError(16, 1)"),
                last(6));
    }
}
