/* Stand-in for Google Mobile Ads (not served by any registry): loads no ad. */
package com.google.android.gms.ads.rewarded;

/** The app reads nothing from a reward. */
public interface RewardItem {
}
