package com.privolio.gamesdk;

import android.util.Log;
import android.widget.Toast;

import com.ss.union.game.sdk.ad.ad_mediation.dto.LGMediationAdBaseConfigAdDTO;
import com.ss.union.game.sdk.ad.ad_mediation.type.LGMediationAdBaseAd;

public abstract class PrivolioADAgent {
	protected String codeID;
	protected LGMediationAdBaseConfigAdDTO	configAD;
	protected LGMediationAdBaseAd			instanceAD;
	/**
	 * Handles are kept until the load or show outcome is reported; 0 means none is pending.
	 */
	protected long						loadCallback = 0;	// 广告加载回调
	protected long						showCallback = 0;	// 广告展示回调

	public PrivolioADAgent(String rit_id) {
		codeID = rit_id;
		instanceAD = null;
	}
	
	public String getCodeID() {
		return codeID;
	}
	
	public LGMediationAdBaseConfigAdDTO getConfigAD() {
		return configAD;
	}

	public long getLoadCallback() {
		return loadCallback;
	}
	
	public void setLoadCallback(long action) {
		loadCallback = action;
	}

	public abstract boolean	canShowAD();
	public abstract boolean	isLoadingAD();
	public abstract boolean	isShowingAD();

	/**
	 * The handle is stored before doLoadAD so the subclass's completion code can fire it. A request
	 * made while a load is in flight is rejected: it gets 0 and the pending handle is kept.
	 */
	public void loadAD(long action) {
		if (isLoadingAD())
			com.evrevel.ext.PrivolioSDK.FireWaitDoneAction(codeID, action, 0);
		else
			loadCallback = action;
		doLoadAD();
	}

	protected abstract void doLoadAD();

	/**
	 * Same order as loadAD: store the handle first, then start the show.
	 */
	public void showAD(long action) {
		showCallback = action;
		doShowAD();
	}
	
	protected abstract void doShowAD();
	
	protected void showToastError(String msg, int duration, String eTag) {
		Log.e(eTag, msg);
		Toast.makeText(com.evrevel.client.Application.getAppContext(), msg,
					duration).show();
	}
}
