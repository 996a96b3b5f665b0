/* Stand-in for AppLovin MAX (not served by any registry): loads no ad. */
package com.applovin.mediation;

/** Never created by this stand-in; the app reads nothing from it. */
public interface MaxAd {
}
