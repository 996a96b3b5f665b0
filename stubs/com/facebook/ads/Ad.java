/* Stand-in for Facebook Audience Network (not served by any registry): loads no ad. */
package com.facebook.ads;

/** What the listeners are handed; the app only compares it. */
public interface Ad {
}
