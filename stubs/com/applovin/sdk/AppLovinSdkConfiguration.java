/* Stand-in for AppLovin MAX (not served by any registry): loads no ad. */
package com.applovin.sdk;

/** The app reads nothing from it. */
public interface AppLovinSdkConfiguration {
}
