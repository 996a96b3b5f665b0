/* Stand-in for AppLovin MAX (an ad service, not rebuilt here): loads no ad. */
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;
import android.view.View;
import android.view.ViewGroup;

/** A plain view with a call-to-action button and an options area; never filled by this stand-in. */
public class MaxNativeAdView extends FrameLayout {
    private final Button callToActionButton;
    private final FrameLayout optionsContentViewGroup;

    public MaxNativeAdView(Context context) {
        this(context, null);
    }

    public MaxNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        callToActionButton = new Button(context);
        optionsContentViewGroup = new FrameLayout(context);
        addView(optionsContentViewGroup);
        addView(callToActionButton);
    }

    public View getMainView() {
        return this;
    }

    public Button getCallToActionButton() {
        return callToActionButton;
    }

    public ViewGroup getOptionsContentViewGroup() {
        return optionsContentViewGroup;
    }
}
