/*
 * Drives one rewarded-video ad slot through the mediation service, tracking its progress in
 * phaseCode and answering the game's waiting actions through PrivolioSDK.FireWaitDoneAction. A
 * load starts in doLoadAD, which passes this object to the service as load listener;
 * onRewardVideoAdLoad, onRewardVideoCached or onError then move the phase on, and the cache or
 * error callback fires the stored load handle with 3 or 0. A show starts in doShowAD, which
 * registers this object as interaction callback; onRewardedAdClosed fires the show handle with 1
 * only if onRewardVerify reported a verified reward. Each handle is reset to 0 after it fires.
 */
package com.privolio.gamesdk;

import android.util.Log;
import android.widget.Toast;

import com.evrevel.client.Application;
import com.evrevel.ext.PrivolioSDK;
import com.ss.union.game.sdk.ad.LGAdManager;
import com.ss.union.game.sdk.ad.ad_mediation.LGMediationAdService;
import com.ss.union.game.sdk.ad.ad_mediation.dto.LGMediationAdRewardVideoAdDTO;
import com.ss.union.game.sdk.ad.ad_mediation.type.LGMediationAdRewardVideoAd;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivolioRewardADAgent extends PrivolioADAgent
			implements LGMediationAdService.MediationRewardVideoAdListener,
				LGMediationAdRewardVideoAd.InteractionCallback {

	/**
	 * Placement labels copied into the show and show-end analytics events; they stay null unless
	 * assigned from outside.
	 */
	public String	ad_position_type;
	public String	ad_position;
	/**
	 * Phases as set below: 0 idle, 1 load requested, 2 ad received, 3 cached and showable, 4 show
	 * requested, 5 on screen, 6 reward verified, 7 video completed; the three state tests read
	 * ranges of these values.
	 */
	protected int	phaseCode = 0;		// 阶段码
	/**
	 * Uses PrivolioSDK's simple name, so this agent's log lines share that tag.
	 */
	static final String	TAG = PrivolioSDK.class.getSimpleName();
	
	/**
	 * Cleared at each show start and set by onRewardVerify; read on close to choose result 1 or 0.
	 */
	private boolean		rewardVerified;	// 奖励已验证

	public PrivolioRewardADAgent(String rit_id) {
		super(rit_id);
		
		// Built once per agent and reused by every load; only the context is refreshed before each
		// request.
		LGMediationAdRewardVideoAdDTO  rewardVideoAdDTO = new LGMediationAdRewardVideoAdDTO();
		rewardVideoAdDTO.context = Application.getAppContext();
		rewardVideoAdDTO.codeID = rit_id;
		rewardVideoAdDTO.userID = "user123";// 用户id
		rewardVideoAdDTO.rewardName = "金币"; // 奖励的名称
		rewardVideoAdDTO.rewardAmount = 3; // 奖励的数量
		rewardVideoAdDTO.videoPlayOrientation = 2;
		rewardVideoAdDTO.videoOption = VideoOptionUtil.getRewardVideoOption();
		rewardVideoAdDTO.supDeepLink = true;// 设置当前广告是否支持Deeplink
		rewardVideoAdDTO.mediaExtra = "media_extra"; // 扩展参数
		configAD = rewardVideoAdDTO;
	}
	
	public int getPhaseCode() {
		return phaseCode;
	}
	
	public boolean	isLoadingAD() {
		// Phases 1 and 2: a request is out, or the ad arrived but its video is not cached yet.
		return (phaseCode >= 1 && phaseCode <= 2);
	}
	
	public boolean	isShowingAD() {
		return (phaseCode >= 4 && phaseCode <= 6);
	}
	
	public boolean	canShowAD() {
		return (phaseCode == 3);
	}

	public static interface RewardADCallback {
		public void onRewardADVerify(PrivolioRewardADAgent ad, boolean verified, String rewardName, float rewardAmount);
	}
	
	public void	setRewardADCallback() {};
	
	/**
	 * 请求广告
	 */
    public void doLoadAD() {
    	// loadAD calls this even while a load is in flight, so that path ends here with a toast
    	// and no second request.
    	if ( isLoadingAD() ) {
			showToastError("广告正在加载中...", Toast.LENGTH_LONG, TAG);
    		return;
    	}

        final LGMediationAdRewardVideoAdDTO mRewardVideoAdDTO = (LGMediationAdRewardVideoAdDTO) configAD;
        configAD.context = Application.getAppContext();
        LGAdManager.getMediationAdService().loadRewardVideoAd(
        			com.evrevel.Activity.instance, mRewardVideoAdDTO, this);
        // Phase 1 keeps isLoadingAD true until a cache or error callback changes it.
        phaseCode = 1;
		PrivolioSDK.ReportDeepEventArgs("privolio_game_request",
					new String[]{"ad_type", "激励视频", "rit_id", codeID});
    }

    /**
     * 广告加载事件
     */
    @Override
    public void onError(int code, String message) {
        // The failed load's waiter gets 0, then is cleared like in onRewardVideoCached.
        phaseCode = 0;	// Assigned to Idle phase
		PrivolioSDK.FireWaitDoneAction(codeID, loadCallback, 0);
        loadCallback = 0;
        showToastError("RewardVideoAd Load Error code:"
        			+ code + ",message:" + message,
                Toast.LENGTH_LONG, TAG);
		PrivolioSDK.ReportDeepEventArgs("privolio_game_send",
						new String[]{"ad_type", "激励视频",
						"rit_id", codeID,
                    	"ad_code",
                    	String.valueOf(code),
                    	"result", "失败",
                    	"message", message});
    }

    @Override
    public void onRewardVideoAdLoad(LGMediationAdRewardVideoAd ad) {
        phaseCode = 2;	// Note : ONLY loaded, not ready for showing.
        Log.i(TAG, "onRewardVideoAdLoad");
        instanceAD = ad;
    }

    @Override
    public void onRewardVideoCached(LGMediationAdRewardVideoAd ad) {
        phaseCode = 3;	// Note : Video Loaded, ready for showing
        Log.i(TAG, "onRewardVideoCached");
        instanceAD = ad;
		// Reports 3, the same value as the ready phase, to the load waiter.
		PrivolioSDK.FireWaitDoneAction(codeID, loadCallback, 3);
        loadCallback = 0;
		PrivolioSDK.ReportDeepEventArgs("privolio_game_send",
						new String[]{"ad_type", "激励视频",
						"rit_id", codeID,
                    	"ad_code", "2000",
                    	"result", "成功"});

    }
    
    @Override
    public void	doShowAD() {
    	// A show that cannot start reports 0 to its waiter at once.
    	if ( isLoadingAD() ) {
			showToastError("广告正在加载中...", Toast.LENGTH_LONG, TAG);
			PrivolioSDK.FireWaitDoneAction(codeID, showCallback, 0);
			showCallback = 0;
    		return;
    	}

    	// instanceAD is cleared after verify, skip, video error or close, so a second show without
    	// a new load fails the check below.
    	final LGMediationAdRewardVideoAd ad = (LGMediationAdRewardVideoAd) instanceAD;
        if (ad == null || !ad.isReady()) {
			showToastError("请先加载广告", Toast.LENGTH_LONG, TAG);
			PrivolioSDK.FireWaitDoneAction(codeID, showCallback, 0);
			showCallback = 0;
            return;
        }
        // Resetting rewardVerified stops a reward from an earlier show counting for this one.
        phaseCode = 4;
		rewardVerified = false;
        // The callback is attached before showing so the show, verify and close events reach this
        // agent.
        ad.setInteractionCallback(this);
		ad.showRewardVideoAd(com.evrevel.Activity.instance);
    }
    

    /**
     * 广告互动回调
     */
    @Override
    public void onRewardedAdShow() {
    	phaseCode = 5;
        Log.i(TAG, "RewardVideoAd show");
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ad_type", "激励视频");
            jsonObj.put("rit_id", codeID);
            jsonObj.put("ad_position_type", this.ad_position_type);
            jsonObj.put("ad_position", this.ad_position);
            jsonObj.put("rit_scene", this.ad_position_type);
            jsonObj.put("rit_scene_describe", this.ad_position);
    		PrivolioSDK.ReportDeepEventJson("privolio_game_show", jsonObj.toString());
        } catch ( JSONException e ) {
        	e.printStackTrace();
        }
    }

    @Override
    public void onRewardClick() {
        Log.i(TAG, "RewardVideoAd bar click");
    }

    @Override
    public void onRewardedAdClosed() {
    	phaseCode = 0;
        Log.i(TAG, "RewardVideoAd close");
		// Example: onRewardVerify(true, …) then close sends 1; a skip, or a close with no
		// verification, sends 0.
		PrivolioSDK.FireWaitDoneAction(codeID, showCallback,
								rewardVerified ? 1 : 0);
        showCallback = 0;
        instanceAD = null;
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ad_type", "激励视频");
            jsonObj.put("rit_id", codeID);
            jsonObj.put("ad_position_type", this.ad_position_type);
            jsonObj.put("ad_position", this.ad_position);
            jsonObj.put("result", rewardVerified ? "成功" : "失败");
    		PrivolioSDK.ReportDeepEventJson("privolio_game_show_end", jsonObj.toString());
        } catch ( JSONException e ) {
        	e.printStackTrace();
        }
    }

    @Override
    public void onVideoComplete() {
    	phaseCode = 7;
        Log.i(TAG, "RewardVideoAd complete");
    }

    @Override
    public void onVideoError() {
    	// Drops the ad and returns to idle, so another show needs a fresh load.
    	phaseCode = 0;
    	instanceAD = null;
        showToastError("RewardVideoAd error", Toast.LENGTH_LONG, TAG);
    }

    @Override
    public void onRewardVerify(boolean rewardVerify, float rewardAmount,
            final String rewardName) {
        Log.i(TAG, "RewardVideoAd verify:" + rewardVerify + " amount:"
                + rewardAmount + " name:" + rewardName);
    	// The verdict is held in rewardVerified until close; clearing instanceAD stops this ad
    	// being shown again.
    	phaseCode = 6;
		rewardVerified = rewardVerify;
		instanceAD = null;
    }

    @Override
    public void onSkippedVideo() {
    	phaseCode = 0;
    	instanceAD = null;
        Log.i(TAG, "RewardVideoAd onSkippedVideo");
    }
}
