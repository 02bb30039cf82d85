/*
 * Connects native code to the LG game SDK for init, anti-addiction, real-name auth and account
 * log-in, to AppLog event reporting, and to per-id reward ad agents. onApplicationCreate must run
 * first: it creates the agent map and registers global SDK callbacks that forward each result to a
 * native method. Native requests carry a long action handle; pending ones sit in static fields
 * where 0L means none, and each is cleared before it is reported so it fires at most once. Ad
 * requests that cannot go ahead are answered at once through onWaitDoneAction with result 0.
 */
package com.evrevel.ext;

import android.app.Application;
import android.content.res.Resources;
import android.util.Log;

import com.bytedance.applog.AppLog;
import com.privolio.gamesdk.PrivolioADAgent;
import com.privolio.gamesdk.PrivolioRewardADAgent;
import com.ss.union.game.sdk.LGAccountManager;
import com.ss.union.game.sdk.account.callback.LGGlobalLoginCallback;
import com.ss.union.game.sdk.common.result.LGSDKResult;
import com.ss.union.game.sdk.core.LGSDKCore;
import com.ss.union.game.sdk.core.LGSDKDevKit;
import com.ss.union.game.sdk.core.antiAddiction.bean.LGAntiAddictionGlobalResult;
import com.ss.union.game.sdk.core.antiAddiction.callback.LGAntiAddictionGlobalCallback;
import com.ss.union.game.sdk.core.applog.header.AppLogHeaderHelper;
import com.ss.union.game.sdk.core.base.account.model.User;
import com.ss.union.game.sdk.core.init.callback.LGSdkInitCallback;
import com.ss.union.game.sdk.core.realName.callback.LGRealNameCallback;

import java.util.HashMap;

import org.json.JSONObject;

public class PrivolioSDK 
{

    static final String TAG = "PrivolioSDK";
    /**
     * Last user from a successful global log-in; null until then and left unchanged when a log-in
     * fails.
     */
    static User SDKUser;
    static String gameUserID;
    /**
     * Null until onApplicationCreate runs, so every ad method needs that call first.
     */
    static HashMap<String, PrivolioADAgent> adAgents;

    public static void onApplicationCreate(Application application) 
    {
        Log.d(TAG, "onApplicationCreate");

        adAgents = new HashMap<>(4);

        //初始化SDK完成回调
        LGSDKCore.addSdkInitCallback(new LGSdkInitCallback() {
            @Override
            public void onInitSuccess() {
                Log.d(TAG, "Create.onSdkInitSuccess");
                
                //获取渠道号，取不到时使用默认值
                String appchanel = "vapp";
                // Needs com.evrevel.Activity.instance to be set by the time init completes.
                Resources resources = com.evrevel.Activity.instance.getResources();
                // getIdentifier returns 0 when the package has no lg_app_channel string; the
                // default "vapp" then stays in use.
                int resId = resources.getIdentifier("lg_app_channel", "string", com.evrevel.Activity.instance.getPackageName());
                if(resId != 0)
                    appchanel = resources.getString(resId);
                // The same channel value goes to the header helper and into the custom AppLog
                // header map below.
                AppLogHeaderHelper.setChannel(appchanel);
                AppLogHeaderHelper.setUserType("0");
                //设置 APPLog header 信息
                HashMap<String, Object> customerHeader = new HashMap<>();
                customerHeader.put("app_id", "YOUR_APP_ID");
                customerHeader.put("os", "android");
                customerHeader.put("channel", appchanel);
                // The device id is read at init-success time and placed in the header.
                customerHeader.put("device_id", AppLog.getDid());
                AppLog.setHeaderInfo(customerHeader);
                
                // Native onInitSuccess runs before GLSurfaceView.tryResume, so native code hears
                // of init before that call.
                PrivolioSDK.onInitSuccess();

                com.evrevel.GLSurfaceView.tryResume();
            }
        });
        
        //设置防沉迷&实名认证时的回调
        LGSDKDevKit.getRealNameManager().setAntiAddictionGlobalCallback(new LGAntiAddictionGlobalCallback() {
            @Override
            public void onTriggerAntiAddiction(LGAntiAddictionGlobalResult authGlobalResult) {
                // For errno -5005 only a message with canPlayTime is logged; any other errno logs
                // autoPopup, errno and message.
                if(-5005 == authGlobalResult.getErrNo()) {
                    String msg = "CP 自定义处理，前置提醒：游戏时长还剩" + authGlobalResult.canPlayTime + "min";
                    Log.d(TAG, msg);
                } else {
                    String msg = "onTriggerAntiAddiction()：exit: " +
                            authGlobalResult.autoPopup + " | errno : " +
                            authGlobalResult.getErrNo() + " | errorMsg: " +
                            authGlobalResult.getErrMsg();
                    Log.d(TAG, msg);

                    if (authGlobalResult.autoPopup) {
                    } else {
                    }
                }
                // Every anti-addiction result goes to native code, whichever branch logged it.
                PrivolioSDK.onTriggerAntiAddiction(authGlobalResult.getErrNo(), authGlobalResult.canPlayTime, authGlobalResult.autoPopup);
            }
        });
        
        //设置实名认证回调
        LGSDKDevKit.getRealNameManager().setGlobalRealNameAuthCallback(new LGRealNameCallback() {

            @Override
            public void onSuccess(boolean isRealNameValid, boolean isAdult) {
                Log.d("RealNameAuthResult", "onSuccess isRealNameValid : " + isRealNameValid + "--isAdult = " + isAdult);
                
                PrivolioSDK.onRealNameAuthSuccess(isRealNameValid, isAdult);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                Log.d("RealNameAuthResult", "onFail errorCode : " + errorCode + "--errorMsg = " + errorMsg);
                
                PrivolioSDK.onRealNameAuthFail(errorCode, errorMsg);
            }
        });

        // The account callback is registered during application creation, so log-ins that finish
        // before any LogInAccount call still update SDKUser.
        initLGAccountSDK();
    }

    /**
     * Only logs; it has no other effect.
     */
    public static void Create() 
    {
        Log.d(TAG, "Create");
    }

    /**
     * Only logs; nothing is released.
     */
    public static void Destroy() 
    {
        Log.d(TAG, "PrivolioSDK onDestroy");
    }
    
    public static boolean IsSDKInitSuccess()
    {
        return LGSDKCore.isSdkInitSuccess();
    }
    
    private static void initLGAccountSDK()
    {
        //用户登陆、游客绑定、切换账号回调
        LGAccountManager.getAccountService().setGlobalLoginCallback(new LGGlobalLoginCallback() {
            @Override
            public void onSuccess(User user, int apiLoginType) {
                // Any successful log-in replaces the stored user and updates the AppLog headers,
                // even if no native action is waiting.
                SDKUser = user;
                
                AppLogHeaderHelper.setSdkOpenId(SDKUser.open_id);
                AppLog.setHeaderInfo("sdk_open_id", SDKUser.open_id);

                // Reaches native code only if LogInAccount left an action pending.
                FireLogInAccountAction(SDKUser.open_id, SDKUser.token);
            }


            @Override
            public void onFail(LGSDKResult result, int apiLoginType) {
                // A failure is reported as a null open id and token; SDKUser keeps its earlier
                // value.
                FireLogInAccountAction(null, null);
            }
        });
    }
    
    static long waitSDKInitAction = 0L;
    
    public static void WaitSDKInitSuccess(long action)
    {
        Log.d(TAG, "WaitSDKInitSuccess");
        // Only one wait can be pending; a second call is logged and its action is never answered.
        if(waitSDKInitAction != 0L)
        {
            Log.e(TAG, "WaitSDKInitAction EXIST!");
            return;
        }
        waitSDKInitAction = action;

        // Each accepted call adds another init callback; the handle is read and cleared on the UI
        // thread, so later callbacks find 0L and do nothing.
        LGSDKCore.addSdkInitCallback(new LGSdkInitCallback() {
            @Override
            public void onInitSuccess() {
                com.evrevel.Activity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(waitSDKInitAction != 0L) {
                            long action = waitSDKInitAction;
                            waitSDKInitAction = 0L;
                            Log.d(TAG, "onWaitSDKInitSuccess.onSdkInitSuccess");
                            onWaitSDKInitSuccess(action);
                        }
                    }
                });
            }
        });
    }
    
    static long logInAccountAction = 0L;
    
    static void FireLogInAccountAction(String OpenID, String Token)
    {
        // The slot is cleared whether or not it held an action, so a log-in result with nothing
        // pending leaves it at 0L.
        long action = logInAccountAction;
        logInAccountAction = 0L;

        if (action != 0L)
        {
            Log.d(TAG, "FireLogInAccountAction");
            onLogInAccount(action, OpenID, Token);
        }
    }

    public static void LogInAccount(long action)
    {
        Log.d(TAG, "LogInAccount");
        // Unlike the ad calls, this runs on the caller's thread, so a second request while one is
        // pending throws straight to the caller.
        if (logInAccountAction != 0L)
            throw new RuntimeException();
        logInAccountAction = action;

        // A visitor account goes through account binding; any other state goes through
        // switchAccount.
        if (LGAccountManager.getAccountService().isVisitor())
            LGAccountManager.getAccountService().visitorBindAccount(com.evrevel.Activity.instance);
        else if (IsAccountLogIn())
            LGAccountManager.getAccountService().switchAccount(com.evrevel.Activity.instance);
        else
            LGAccountManager.getAccountService().switchAccount(com.evrevel.Activity.instance);
    }
    
    public static boolean IsAccountLogIn()
    {
        // Requires a stored user with a non-empty token; a user whose token is "" counts as logged
        // out.
        return (SDKUser != null) && (SDKUser.token != null) && !SDKUser.token.isEmpty();
    }

    /**
     * The id is stored and set both as the AppLog user_unique_id header and as an APM tag.
     */
    public static void SetGameUserID(String userID)
    {
        gameUserID = userID;
        AppLog.setHeaderInfo("user_unique_id", userID);
        LGSDKDevKit.addApmTags("user_unique_id", gameUserID);
    }
    
    public static void ReportDeepEventJson(String eventName, String jsonString)
    {
        try {
            // Malformed JSON throws inside the try, so the stack trace is printed and no event is
            // sent.
            AppLog.onEventV3(eventName, new JSONObject(jsonString));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void ReportDeepEventArgs(String eventName, final String[] keyValues)
    {
        try {
            JSONObject jsonObject = new JSONObject();
            // Reads the array as key, value pairs; a trailing key without a value is dropped, so
            // ["a","1","b"] sends {"a":"1"}. A repeated key keeps its last value.
            for (int i = 0; i < keyValues.length; i += 2)
            {
                if(i + 1 < keyValues.length)
                    jsonObject.put(keyValues[i], keyValues[i + 1]);
            }
            AppLog.onEventV3(eventName, jsonObject);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    protected static PrivolioADAgent GetADAgent(String ADCodeID)
    {
        // Returns null for an id that has no agent yet.
        if(!adAgents.containsKey(ADCodeID))
            return null;
        return adAgents.get(ADCodeID);
    }
    
    /**
     * Creates a reward agent only when bAutoMake is set and there is no entry for the id. An
     * existing agent of another type yields null and is not replaced. Synchronized, since
     * ShowRewardAD and SetRewardADPosition run on the caller's thread and the loads on the UI thread.
     */
    public static synchronized PrivolioRewardADAgent GetRewardADAgent(String ADCodeID, boolean bAutoMake)
    {
        PrivolioADAgent adAgent = GetADAgent(ADCodeID);
        if(adAgent == null && !adAgents.containsKey(ADCodeID) && bAutoMake)
        {
            adAgent = new PrivolioRewardADAgent(ADCodeID);
            adAgents.put(ADCodeID, adAgent);
        }

        // Also catches the null case, so an absent id with bAutoMake false returns null.
        if (!(adAgent instanceof PrivolioRewardADAgent)) {
            return null;
        }
        return (PrivolioRewardADAgent) adAgent;
    }

    public static boolean IsRewardADReady(String ADCodeID)
    {
        // The result depends only on whether the SDK has initialised.
        if(!LGSDKCore.isSdkInitSuccess())
            return false;

        return true;
    }

    public static void LoadRewardAD(final String _ADCodeID)
    {
        com.evrevel.Activity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Log.d(TAG, "LoadRewardAD");
                if(!LGSDKCore.isSdkInitSuccess())
                    return;

                // Creates the agent on first use for this id.
                PrivolioRewardADAgent adAgent = GetRewardADAgent(_ADCodeID, true);
                if(adAgent == null)
                    return;

                // 0L means no action waits on this load, so FireWaitDoneAction reports nothing for
                // it.
                adAgent.loadAD(0L);
            }
        });
    }
    
    public static void WaitLoadRewardAD(final long _action, final String _ADCodeID)
    {
        com.evrevel.Activity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Log.d(TAG, "WaitLoadRewardAD");

                // The checks run in order: no init, no agent, or an ad already showing answers
                // with 0; a ready ad answers with its phase code.
                if(!LGSDKCore.isSdkInitSuccess())
                {
                    FireWaitDoneAction(_ADCodeID, _action, 0);
                    return;
                }

                PrivolioRewardADAgent adAgent = GetRewardADAgent(_ADCodeID, true);
                if(adAgent == null)
                {
                    FireWaitDoneAction(_ADCodeID, _action, 0);
                    return;
                }
                if(adAgent.isShowingAD())
                {
                    FireWaitDoneAction(_ADCodeID, _action, 0);
                    return;
                }
                if(adAgent.canShowAD())
                {
                    FireWaitDoneAction(_ADCodeID, _action, adAgent.getPhaseCode());
                    return;
                }
                // Only one waiter per load: if action A is waiting and B arrives, A is answered
                // with 0 and B takes its place.
                if(adAgent.isLoadingAD())
                {
                    FireWaitDoneAction(_ADCodeID, adAgent.getLoadCallback(), 0);
                    adAgent.setLoadCallback(_action);
                    return;
                }

                // Any other state starts a load that carries this action.
                adAgent.loadAD(_action);
            }
        });
    }
    
    public static void FireWaitDoneAction(String ADCodeID, final long action, int doneResult)
    {
        // 0L means no waiter, so nothing is reported.
        if(action != 0L)
        {
            onWaitDoneAction(action, ADCodeID, doneResult);
        }
    }

    /**
     * Runs on the caller's thread; each failed precondition answers the action with 0 instead of
     * showing.
     */
    public static void ShowRewardAD(final long action, String ADCodeID)
    {
        if(!LGSDKCore.isSdkInitSuccess())
        {
            FireWaitDoneAction(ADCodeID, action, 0);
            return;
        }

        PrivolioRewardADAgent adAgent = GetRewardADAgent(ADCodeID, true);
        if(adAgent == null)
        {
            FireWaitDoneAction(ADCodeID, action, 0);
            return;
        }
        if(!adAgent.canShowAD())
        {
            FireWaitDoneAction(ADCodeID, action, 0);
            return;
        }

        adAgent.showAD(action);
    }
    
    public static void SetRewardADPosition(String ADCodeID, String ad_position_type, String ad_position)
    {
        // Creates the agent if it does not exist, so a position can be set before any load.
        PrivolioRewardADAgent adAgent = GetRewardADAgent(ADCodeID, true);
        adAgent.ad_position_type = ad_position_type;
        adAgent.ad_position = ad_position;
    }
    
    /**
     * Implemented in native code and called from the SDK callbacks and the action paths above.
     */
    static native void onInitSuccess();
    
    static native void onTriggerAntiAddiction(int errno, int canPlayTime, boolean autoPopup);
    
    static native void onRealNameAuthSuccess(boolean isRealNameValid, boolean isAdult);
    
    static native void onRealNameAuthFail(int errorCode, String errorMsg);
    
    static native void onLogInAccount(long Action, String OpenID, String Token);
    
    static native void onWaitDoneAction(long Action, String ADCodeID, int Result);
    
    static native void onWaitSDKInitSuccess(long Action);
}
