// Stand-in for the game SDK's account service; it is not the SDK. The player is never a visitor;
// a switch (login type 3) or a bind (login type 2) logs in a user made for that log-in, reported
// to the global login callback, posted on the main thread.
package com.ss.union.game.sdk.account;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ss.union.game.sdk.account.callback.LGGlobalLoginCallback;
import com.ss.union.game.sdk.core.base.account.model.User;

import java.util.UUID;

public class LGAccountService {
    private LGGlobalLoginCallback callback;

    public void setGlobalLoginCallback(LGGlobalLoginCallback callback) {
        this.callback = callback;
    }

    public boolean isVisitor() {
        return false;
    }

    public void switchAccount(Activity activity) {
        logIn(3);
    }

    public void visitorBindAccount(Activity activity) {
        logIn(2);
    }

    private void logIn(final int loginType) {
        final User user = new User("open-" + UUID.randomUUID(), "token-" + UUID.randomUUID());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(user, loginType);
            }
        });
    }
}
