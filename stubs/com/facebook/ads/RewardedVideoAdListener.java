/* Stand-in for Facebook Audience Network (not served by any registry): loads no ad. */
package com.facebook.ads;

public interface RewardedVideoAdListener extends AdListener {
    void onRewardedVideoCompleted();

    void onRewardedVideoClosed();
}
