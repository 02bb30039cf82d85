/*
 * Tests the PrivolioSDK bridge against the game SDK classes imported here: waiting for start-up,
 * account login, real-name and anti-addiction callbacks, analytics events and rewarded ads. Tests
 * that need a cold start set LGSDKCore.initSuccess to false before launch, so initialisation
 * completes only after the looper has advanced about a second. events collects the messages logged
 * under the AppLog tag, which is how the reported analytics are read back.
 */
package com.evrevel.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bytedance.applog.AppLog;
import com.evrevel.AppTest;
import com.ss.union.game.sdk.core.LGSDKCore;
import com.ss.union.game.sdk.core.LGSDKDevKit;
import com.ss.union.game.sdk.core.antiAddiction.bean.LGAntiAddictionGlobalResult;
import com.ss.union.game.sdk.core.applog.header.AppLogHeaderHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

public class PrivolioSDKTest extends AppTest {
    static List<String> events() {
        List<String> events = new java.util.ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppLog"))
            events.add(item.msg);
        return events;
    }

    @Test
    public void gameSdkStartAccountRealName() {
        ReflectionHelpers.setStaticField(LGSDKCore.class, "initSuccess", false);
        launch();
        PrivolioSDK.WaitSDKInitSuccess(21);
        // Both waits are issued while initialisation is pending, and IsSDKInitSuccess stays false
        // until 1100 ms of looper time have passed.
        PrivolioSDK.WaitSDKInitSuccess(22);
        assertFalse(PrivolioSDK.IsSDKInitSuccess());
        idleFor(1100);
        assertTrue(PrivolioSDK.IsSDKInitSuccess());
        // After initialisation the channel is set and the device id is copied into the AppLog
        // header.
        assertEquals("vapp", AppLogHeaderHelper.channel);
        assertEquals(AppLog.getDid(), AppLog.header.get("device_id"));
        assertEquals(Arrays.asList("PrivolioSDK.onInitSuccess()", "PrivolioSDK.onWaitSDKInitSuccess(21)"), last(2));
        PrivolioSDK.LogInAccount(23);
        idle();
        assertTrue(PrivolioSDK.IsAccountLogIn());
        // The login answer carries the SDK user's open_id and token, and the same open_id is also
        // set in the AppLog header.
        assertEquals("PrivolioSDK.onLogInAccount(23, " + PrivolioSDK.SDKUser.open_id + ", " + PrivolioSDK.SDKUser.token + ")", last(1).get(0));
        assertEquals(PrivolioSDK.SDKUser.open_id, AppLogHeaderHelper.sdkOpenId);
        // The game's user id goes to both the APM tags and the AppLog header under user_unique_id.
        PrivolioSDK.SetGameUserID("player-9");
        assertEquals("player-9", LGSDKDevKit.apmTags.get("user_unique_id"));
        assertEquals("player-9", AppLog.header.get("user_unique_id"));
        // Each real-name manager callback is relayed with its arguments; for the anti-addiction
        // result the code, 10 and false pass through, but the message is not included.
        LGSDKDevKit.getRealNameManager().antiAddictionCallback.onTriggerAntiAddiction(new LGAntiAddictionGlobalResult(-5005, "soon", 10, false));
        LGSDKDevKit.getRealNameManager().realNameCallback.onSuccess(true, false);
        LGSDKDevKit.getRealNameManager().realNameCallback.onFail(3, "busy");
        assertEquals(Arrays.asList("PrivolioSDK.onTriggerAntiAddiction(-5005, 10, false)", "PrivolioSDK.onRealNameAuthSuccess(true, false)",
                "PrivolioSDK.onRealNameAuthFail(3, busy)"), last(3));
    }

    @Test
    public void analyticsEvents() {
        launch();
        // Valid JSON is logged as the name followed by the JSON, while malformed "{level" logs
        // nothing. Args are taken as key and value pairs, and an unpaired last entry is dropped,
        // so { item, sword, dangling } becomes {"item":"sword"}.
        PrivolioSDK.ReportDeepEventJson("level_up", "{\"level\":3}");
        PrivolioSDK.ReportDeepEventJson("broken", "{level");
        PrivolioSDK.ReportDeepEventArgs("shop", new String[] { "item", "sword", "dangling" });
        assertEquals(Arrays.asList("level_up {\"level\":3}", "shop {\"item\":\"sword\"}"), events());
    }

    @Test
    public void rewardAds() {
        launch();
        // The 1100 ms let initialisation finish before any ad call is made.
        idleFor(1100);
        PrivolioSDK.SetRewardADPosition("code1", "shop", "top");
        // The wait answers 3 for 31 once the ad is ready. Showing it answers 1 for 32 and logs a
        // show event carrying the position type and position set above.
        PrivolioSDK.WaitLoadRewardAD(31, "code1");
        idle();
        assertTrue(PrivolioSDK.IsRewardADReady("code1"));
        PrivolioSDK.ShowRewardAD(32, "code1");
        idle();
        assertEquals(Arrays.asList("PrivolioSDK.onWaitDoneAction(31, code1, 3)", "PrivolioSDK.onWaitDoneAction(32, code1, 1)"), last(2));
        assertTrue(events().toString().contains("privolio_game_show {\"ad_type\":\"激励视频\",\"rit_id\":\"code1\",\"ad_position_type\":\"shop\",\"ad_position\":\"top\""));
        // Showing code1 again after it was shown answers 0 for 33; loading code2 makes its agent
        // able to show.
        PrivolioSDK.ShowRewardAD(33, "code1");
        PrivolioSDK.LoadRewardAD("code2");
        idle();
        assertTrue(PrivolioSDK.GetRewardADAgent("code2", false).canShowAD());
        assertEquals("PrivolioSDK.onWaitDoneAction(33, code1, 0)", last(1).get(0));
        // A failed load, a load asked for while one runs, and an ad no longer ready each answer their waiter.
        PrivolioSDK.WaitLoadRewardAD(34, "code3");
        // Forcing an error on the pending load answers 34 with 0. The wait for 35, issued before
        // the next load, then gets 3 when that load completes.
        PrivolioSDK.GetRewardADAgent("code3", false).onError(20001, "no fill");
        PrivolioSDK.WaitLoadRewardAD(35, "code3");
        PrivolioSDK.LoadRewardAD("code3");
        idle();
        // Clearing the inner ad's ready flag by reflection makes ShowRewardAD answer 0 at once for
        // 36.
        ReflectionHelpers.setField(ReflectionHelpers.getField(PrivolioSDK.GetRewardADAgent("code3", false), "instanceAD"), "ready", false);
        PrivolioSDK.ShowRewardAD(36, "code3");
        assertEquals(Arrays.asList("PrivolioSDK.onWaitDoneAction(34, code3, 0)", "PrivolioSDK.onWaitDoneAction(35, code3, 3)",
                "PrivolioSDK.onWaitDoneAction(36, code3, 0)"), last(3));
    }

    /** Each WaitLoadRewardAD branch: not initialised, showing, ready, and loading with its waiter replaced. */
    @Test
    public void waitLoadRewardAdBranches() {
        ReflectionHelpers.setStaticField(LGSDKCore.class, "initSuccess", false);
        launch();
        // Before initialisation a wait answers 0 at once for 40.
        PrivolioSDK.WaitLoadRewardAD(40, "code");
        idleFor(1100);
        // While the load runs, 42 replaces 41 as the waiter: 41 gets 0 at once and 42 gets 3 when
        // the load completes.
        PrivolioSDK.WaitLoadRewardAD(41, "code");
        PrivolioSDK.WaitLoadRewardAD(42, "code");
        idle();
        // Once the ad is ready a wait answers 3 at once (43). While the ad shows, a wait answers 0
        // (45), and this comes ahead of the show's own answer 1 for 44, which arrives after idle.
        PrivolioSDK.WaitLoadRewardAD(43, "code");
        PrivolioSDK.ShowRewardAD(44, "code");
        PrivolioSDK.WaitLoadRewardAD(45, "code");
        idle();
        assertEquals(Arrays.asList("PrivolioSDK.onWaitDoneAction(40, code, 0)", "PrivolioSDK.onWaitDoneAction(41, code, 0)",
                "PrivolioSDK.onWaitDoneAction(42, code, 3)", "PrivolioSDK.onWaitDoneAction(43, code, 3)",
                "PrivolioSDK.onWaitDoneAction(45, code, 0)", "PrivolioSDK.onWaitDoneAction(44, code, 1)"),
                heard("PrivolioSDK.onWaitDoneAction"));
    }
}
