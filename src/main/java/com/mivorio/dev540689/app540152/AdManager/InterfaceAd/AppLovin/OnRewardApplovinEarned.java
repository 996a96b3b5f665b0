/*
 * Rewarded ad callbacks for AppLovin, with an Applovin prefix: reward, skip, load, failure.
 */
package com.mivorio.dev540689.app540152.AdManager.InterfaceAd.AppLovin;

public interface OnRewardApplovinEarned {
    void onApplovinEarnedReward();
    void onApplovinVideoSkipped();
    void onApplovinRewardLoaded();
    void onApplovinRewardFailed(String error);
}
