/*
 * Rewarded ad callbacks for AdMob: reward, skip, load and failure.
 */
package com.mivorio.dev540689.app540152.AdManager.InterfaceAd.AdMob;

public interface OnRewardMobListener {
    void onEarnedReward();
    void onVideoSkipped();
    void onAdRewardLoaded();
    void onAdRewardFailed(String error);
}
