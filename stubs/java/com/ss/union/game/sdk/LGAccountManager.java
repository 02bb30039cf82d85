// Stand-in for the game SDK's account manager; it is not the SDK.
package com.ss.union.game.sdk;

import com.ss.union.game.sdk.account.LGAccountService;

public class LGAccountManager {
    private static final LGAccountService service = new LGAccountService();

    public static LGAccountService getAccountService() {
        return service;
    }
}
