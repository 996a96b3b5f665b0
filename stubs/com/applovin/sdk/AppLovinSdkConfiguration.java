/* Stand-in for AppLovin MAX (an ad service, not rebuilt here): loads no ad. */
package com.applovin.sdk;

/** The app reads nothing from it. */
public interface AppLovinSdkConfiguration {
}
