/* Stand-in for Facebook Audience Network (an ad service, not rebuilt here): loads no ad. */
package com.facebook.ads;

/** What the listeners are handed; the app only compares it. */
public interface Ad {
}
