/*
 * Rewarded ad callbacks with an Adapter prefix: reward, skip, load, failure.
 */
package com.mivorio.dev540689.app540152.AdManager.InterfaceAd;

public interface OnRewardAdapter {
    void onAdapterEarnedReward();
    void onAdapterVideoSkipped();
    void onAdapterRewardLoaded();
    void onAdapterRewardFailed(String error);

}
