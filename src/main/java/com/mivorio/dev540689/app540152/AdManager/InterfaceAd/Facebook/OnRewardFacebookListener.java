/*
 * Rewarded ad callbacks for Facebook: reward, skip, load and failure.
 */
package com.mivorio.dev540689.app540152.AdManager.InterfaceAd.Facebook;

public interface OnRewardFacebookListener {
    void onEarnedReward();
    void onVideoSkipped();
    void onAdRewardLoaded();
    void onAdRewardFailed(String error);
}
