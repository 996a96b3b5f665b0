/* Stand-in for Facebook Audience Network (an ad service, not rebuilt here): loads no ad. */
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** An empty view in place of the ad-choices icon. */
public class AdOptionsView extends FrameLayout {
    public AdOptionsView(Context context, NativeAdBase ad, NativeAdLayout layout) {
        super(context);
    }
}
