/* Stand-in for AppLovin MAX (an ad service, not rebuilt here): loads no ad. */
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);
}
