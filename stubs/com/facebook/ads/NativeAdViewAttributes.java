/* Stand-in for Facebook Audience Network (an ad service, not rebuilt here): loads no ad. */
package com.facebook.ads;

import android.content.Context;

/** Takes the colours the app sets; nothing uses them. */
public class NativeAdViewAttributes {

    public NativeAdViewAttributes(Context context) {
    }

    public void setButtonColor(int color) {
    }

    public void setButtonTextColor(int color) {
    }
}
