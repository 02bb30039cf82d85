/*
 * Builds the video playback options passed with mediation ad requests: sound on at full AdMob app
 * volume, plus GDT extras allowing click-through to the detail page, hiding custom controls and
 * limiting videos to 5–15 seconds. getRewardVideoOption supplies the options used by the reward
 * agent's config; both methods build the same settings.
 */
package com.privolio.gamesdk;

import com.bytedance.msdk.api.GDTExtraOption;
import com.ss.union.game.sdk.ad.ad_mediation.video.LGMediationAdVideoOption;

public class VideoOptionUtil {

	public static LGMediationAdVideoOption getVideoOption() {
		GDTExtraOption gdtOption = new GDTExtraOption.Builder()
				.setGDTAutoPlayMuted(false) // 代表声音是开着的
				.setGDTDetailPageMuted(false) // 代表声音是开着的
				.setGDTEnableDetailPage(true)// 是否支持视频点击跳转落地页
				.setGDTEnableUserControl(false)// 是否显示自定义控件
				.setGDTMaxVideoDuration(15)
				.setGDTMinVideoDuration(5)
				.setAutoPlayPolicy(0)
				.build();

		// The GDT-specific settings travel inside the general mediation option.
		return new LGMediationAdVideoOption.Builder()
				.setMuted(false)
				.setAdMobAppVolume(1.0f)
				.setGDTExtraOption(gdtOption).build();
	}

	public static LGMediationAdVideoOption getRewardVideoOption() {
		GDTExtraOption gdtOption = new GDTExtraOption.Builder()
				.setGDTAutoPlayMuted(false) // 代表声音是开着的
				.setGDTDetailPageMuted(false) // 代表声音是开着的
				.setGDTEnableDetailPage(true)// 是否支持视频点击跳转落地页
				.setGDTEnableUserControl(false)// 是否显示自定义控件
				.setGDTMaxVideoDuration(15)
				.setGDTMinVideoDuration(5)
				.setAutoPlayPolicy(0)
				.build();

		return new LGMediationAdVideoOption.Builder()
				.setMuted(false)
				.setAdMobAppVolume(1.0f)
				.setGDTExtraOption(gdtOption).build();
	}
}
