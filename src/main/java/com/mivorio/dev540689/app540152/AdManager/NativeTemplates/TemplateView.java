/*
 * Builds a minimal native ad view in code: a vertical LinearLayout stacks the headline, the body
 * text and a button inside this frame. setStyles colors the frame and the button, and setNativeAd
 * copies the ad's three texts into them. The views exist from construction, so the two setters may
 * be called in either order.
 */
package com.mivorio.dev540689.app540152.AdManager.NativeTemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Shows an AdMob native ad as a headline, a body and a call-to-action button.
 */
public class TemplateView extends FrameLayout {
    private final TextView headline;
    private final TextView body;
    private final Button callToAction;

    public TemplateView(Context context) {
        this(context, null);
    }

    /**
     * Both constructors end here; the children are added in stacking order from top to bottom:
     * headline, body, then the call-to-action button.
     */
    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        headline = new TextView(context);
        body = new TextView(context);
        callToAction = new Button(context);
        content.addView(headline);
        content.addView(body);
        content.addView(callToAction);
        addView(content);
    }

    /**
     * Both colors are packed ARGB ints: the whole frame takes backgroundColor, and only the button
     * takes callToActionColor.
     */
    public void setStyles(NativeTemplateStyle style, int backgroundColor, int callToActionColor) {
        setBackgroundColor(backgroundColor);
        callToAction.setBackgroundColor(callToActionColor);
    }

    /**
     * Each text is taken as the ad returns it; a null asset gives the matching view empty text.
     */
    public void setNativeAd(NativeAd nativeAd) {
        headline.setText(nativeAd.getHeadline());
        body.setText(nativeAd.getBody());
        callToAction.setText(nativeAd.getCallToAction());
    }
}
