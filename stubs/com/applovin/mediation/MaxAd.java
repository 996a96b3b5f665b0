/* Stand-in for AppLovin MAX (an ad service, not rebuilt here): loads no ad. */
package com.applovin.mediation;

/** Never created by this stand-in; the app reads nothing from it. */
public interface MaxAd {
}
