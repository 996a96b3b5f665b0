/* Stand-in for Google Mobile Ads (an ad service, not rebuilt here): loads no ad. */
package com.google.android.gms.ads.rewarded;

/** The app reads nothing from a reward. */
public interface RewardItem {
}
