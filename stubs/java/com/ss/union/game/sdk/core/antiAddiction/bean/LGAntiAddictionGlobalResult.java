// Stand-in for the game SDK's anti-addiction result; it is not the SDK. It holds its values.
package com.ss.union.game.sdk.core.antiAddiction.bean;

public class LGAntiAddictionGlobalResult {
    public int canPlayTime;
    public boolean autoPopup;
    private final int errNo;
    private final String errMsg;

    public LGAntiAddictionGlobalResult(int errNo, String errMsg, int canPlayTime, boolean autoPopup) {
        this.errNo = errNo;
        this.errMsg = errMsg;
        this.canPlayTime = canPlayTime;
        this.autoPopup = autoPopup;
    }

    public int getErrNo() {
        return errNo;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
