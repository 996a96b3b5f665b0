/*
 * Wraps the Audience Network SDK to load and show banner, interstitial, native and rewarded ads
 * inside one Activity. The constructor starts the SDK if it is not already running. Banner and
 * native loads find their views in the activity layout by id and show a shimmer placeholder until
 * the SDK's onAdLoaded callback puts the ad view in place. An interstitial must be built before
 * showInterstitial can show it. showInterstitial stores the caller's OnAdClosed in a field, and
 * the dismissal listener calls it and then starts the next load. Rewarded callbacks go to the
 * listener set by setOnRewardFacebookListener, which should be set before buildRewardFacebook.
 */
package com.mivorio.dev540689.app540152.AdManager.AdNetwork;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.mivorio.dev540689.app540152.AdManager.DialogAd;
import com.mivorio.dev540689.app540152.AdManager.InterfaceAd.Facebook.OnRewardFacebookListener;
import com.mivorio.dev540689.app540152.AdManager.InterfaceAd.OnAdClosed;
import com.mivorio.dev540689.app540152.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdViewAttributes;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.List;

public class FacebookManager {

    /**
     * Host screen used for view lookups, layout inflation, the dialog and resources. The SDK
     * constructors get its application context.
     */
    private final Activity activity;
    private AdView adView;
    /**
     * Reused across shows: after each dismissal the listener reloads this same object, so a later
     * showInterstitial can find it loaded.
     */
    private InterstitialAd interstitialAd;
    /**
     * Set only while showInterstitial's pre-ad dialog is pending, and reset to null in its finish
     * callback.
     */
    private DialogAd dialogAd;
    /**
     * Written by showInterstitial just before show() and read by onInterstitialDismissed, so it
     * always belongs to the most recent show.
     */
    private OnAdClosed onAdClosed;
    /**
     * The most recent native request. Both native listeners compare the loaded ad with this field,
     * so any callback from an older request returns early.
     */
    private NativeAd fanNativeAd;
    /**
     * shimmerAd and layoutAd are assigned only in buildBannerFacebook. shimmerLayout and
     * displayBannerAd use them, so that method must run first.
     */
    private ConstraintLayout shimmerAd;
    private RelativeLayout layoutAd;

    private OnRewardFacebookListener onRewardFacebookListener;
    private RewardedVideoAd rewardedVideoAd;

    /**
     * Native container found by id. buildNativeFacebook adds the ad view to it, while the item
     * variant uses it only as the inflation parent and the AdOptionsView layout.
     */
    NativeAdLayout fanNativeAdLayout;
    LinearLayout nativeAdViewContainer;
    private int nativeBackgroundLight = R.color.white;

    public FacebookManager(Activity act) {
        activity = act;

        // Checking first avoids starting the SDK a second time when several screens each build
        // their own manager.
        if (!AudienceNetworkAds.isInitialized(act.getApplicationContext()))
            AudienceNetworkAds.initialize(act.getApplicationContext());
    }

    /**
     * Loads a 50dp-high banner into the view with id adView. The shimmer stays visible while
     * loading and also after an error; only a successful load swaps in the banner.
     */
    public void buildBannerFacebook(String placementId) {
        layoutAd = activity.findViewById(R.id.adView);
        shimmerAd = activity.findViewById(R.id.shimmerBanner);
        // false means the placeholder is shown and the banner container is hidden while the
        // request runs.
        shimmerLayout(false);

        adView = new AdView(activity.getApplicationContext(), placementId, AdSize.BANNER_HEIGHT_50);
        adView.loadAd(adView.buildLoadAdConfig().withAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                shimmerLayout(false);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                displayBannerAd();
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        }).build());
    }

    /**
     * Starts loading an interstitial for later use by showInterstitial. Errors are not passed on;
     * showInterstitial then finds no loaded ad and calls the caller's callback at once.
     */
    public void buildInterstitialFacebook(String placementId) {
        interstitialAd = new InterstitialAd(activity.getApplicationContext(), placementId);
        interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Reloading before calling back means the next show has a fresh ad coming. The
                // callback is skipped if no OnAdClosed was stored.
                interstitialAd.loadAd();
                if (onAdClosed != null)
                    onAdClosed.onAdClosed();
            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }
        }).build());
    }

    /**
     * Loads one native ad into the activity's fan_native_ad_container, showing the shimmerNative
     * placeholder until it arrives. On error nothing changes, so the placeholder stays.
     */
    public void buildNativeFacebook(String placementId) {

        RelativeLayout shimmer = activity.findViewById(R.id.shimmerNative);
        FrameLayout frameLayout = activity.findViewById(R.id.native_ad_layout);
        fanNativeAdLayout = activity.findViewById(R.id.fan_native_ad_container);
        // The placeholder is shown and native_ad_layout is hidden for the duration of the load.
        shimmer.setVisibility(View.VISIBLE);
        frameLayout.setVisibility(View.GONE);

        fanNativeAd = new NativeAd(activity.getApplicationContext(), placementId);
        fanNativeAd.loadAd(fanNativeAd.buildLoadAdConfig().withAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // This runs before the staleness check below, so even an outdated callback makes
                // the container visible.
                fanNativeAdLayout.setVisibility(View.VISIBLE);

                if (fanNativeAd == null || fanNativeAd != ad) {
                    // Ignore callbacks for an ad that is not the current one.
                    return;
                }
                // Clears any earlier registration on this ad before binding it to the newly
                // inflated views.
                fanNativeAd.unregisterView();
                // Inflated with attachToRoot false, so it gets layout params from
                // fanNativeAdLayout but is added by hand at the end.
                LinearLayout nativeAdViewContainer = (LinearLayout) LayoutInflater
                        .from(activity.getApplicationContext())
                        .inflate(R.layout.gnt_fan_radio_template_view,
                                fanNativeAdLayout,
                                false);

                LinearLayout adChoicesContainer =
                        nativeAdViewContainer.findViewById(R.id.ad_choices_container);
                // The AdChoices control is built from the ad and its layout. The container is
                // emptied first, so it holds exactly this one control.
                AdOptionsView adOptionsView =
                        new AdOptionsView(activity, fanNativeAd, fanNativeAdLayout);
                adChoicesContainer.removeAllViews();
                adChoicesContainer.addView(adOptionsView, 0);

                TextView nativeAdTitle = nativeAdViewContainer.findViewById(R.id.native_ad_title);
                MediaView nativeAdMedia = nativeAdViewContainer.findViewById(R.id.native_ad_media);
                MediaView nativeAdIcon = nativeAdViewContainer.findViewById(R.id.native_ad_icon);
                TextView nativeAdSocialContext =
                        nativeAdViewContainer.findViewById(R.id.native_ad_social_context);
                TextView nativeAdBody = nativeAdViewContainer.findViewById(R.id.native_ad_body);
                TextView sponsoredLabel =
                        nativeAdViewContainer.findViewById(R.id.native_ad_sponsored_label);
                Button nativeAdCallToAction =
                        nativeAdViewContainer.findViewById(R.id.native_ad_call_to_action);
                LinearLayout adUnit = nativeAdViewContainer.findViewById(R.id.ad_unit);

                nativeAdTitle.setText(fanNativeAd.getAdvertiserName());
                nativeAdBody.setText(fanNativeAd.getAdBodyText());
                nativeAdSocialContext.setText(fanNativeAd.getAdSocialContext());
                // INVISIBLE rather than GONE keeps the button's space, so the layout does not
                // shift when an ad has no call to action.
                nativeAdCallToAction.setVisibility(fanNativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
                nativeAdCallToAction.setText(fanNativeAd.getAdCallToAction());
                sponsoredLabel.setText(fanNativeAd.getSponsoredTranslation());
                adUnit.setBackgroundResource(R.drawable.costume_native_bg);

                NativeAdViewAttributes viewAttributes =
                        new NativeAdViewAttributes(activity.getApplicationContext());
                viewAttributes.setButtonColor(activity.getResources().getColor(R.color.color_native_button));
                viewAttributes.setButtonTextColor(Color.WHITE);

                // Taps on any of these seven views count as ad clicks once they are registered
                // below.
                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(nativeAdTitle);
                clickableViews.add(sponsoredLabel);
                clickableViews.add(nativeAdIcon);
                clickableViews.add(nativeAdMedia);
                clickableViews.add(nativeAdBody);
                clickableViews.add(nativeAdSocialContext);
                clickableViews.add(nativeAdCallToAction);

                // Binds the container, icon and media views to the ad so the SDK fills the media
                // views and tracks impressions and clicks.
                fanNativeAd.registerViewForInteraction(
                        nativeAdViewContainer, nativeAdIcon, nativeAdMedia, clickableViews);
                // The placeholder is hidden only after the view is fully bound, just before it is
                // added to the container.
                shimmer.setVisibility(View.GONE);
                fanNativeAdLayout.addView(nativeAdViewContainer);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        }).withMediaCacheFlag(NativeAdBase.MediaCacheFlag.ALL).build());
    }

    /**
     * Same rendering as buildNativeFacebook, but the ad goes into a frame and placeholder passed
     * in by the caller. Because fanNativeAd is shared, two quick calls for items A then B leave
     * A's callback failing the check, so A keeps its shimmer and only B shows an ad.
     */
    public void buildNativeFacebookItemViews(String placementId, final FrameLayout frameLayout, final RelativeLayout shimmer) {
        // Placeholder shown and frame hidden until this request's ad arrives; on error they stay
        // that way.
        shimmer.setVisibility(View.VISIBLE);
        frameLayout.setVisibility(View.GONE);
        fanNativeAdLayout = activity.findViewById(R.id.fan_native_ad_container);

        fanNativeAd = new NativeAd(activity.getApplicationContext(), placementId);
        fanNativeAd.loadAd(fanNativeAd.buildLoadAdConfig().withAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (fanNativeAd == null || fanNativeAd != ad) {
                    // Ignore callbacks for an ad that is not the current one.
                    return;
                }
                fanNativeAd.unregisterView();
                NativeAdViewAttributes adViewAttributes = new NativeAdViewAttributes(activity.getApplicationContext());

                LayoutInflater inflater = LayoutInflater.from(activity.getApplicationContext());
                // The caller's placeholder and frame are swapped here, before the view is built.
                shimmer.setVisibility(View.GONE);
                frameLayout.setVisibility(View.VISIBLE);
                LinearLayout nativeAdViewContainer = (LinearLayout) inflater.inflate(R.layout.gnt_fan_radio_template_view, fanNativeAdLayout, false);

                LinearLayout adChoicesContainer = nativeAdViewContainer.findViewById(R.id.ad_choices_container);
                AdOptionsView adOptionsView = new AdOptionsView(activity, fanNativeAd, fanNativeAdLayout);
                adChoicesContainer.removeAllViews();
                adChoicesContainer.addView(adOptionsView, 0);

                TextView nativeAdTitle = nativeAdViewContainer.findViewById(R.id.native_ad_title);
                MediaView nativeAdMedia = nativeAdViewContainer.findViewById(R.id.native_ad_media);
                MediaView nativeAdIcon = nativeAdViewContainer.findViewById(R.id.native_ad_icon);
                TextView nativeAdSocialContext = nativeAdViewContainer.findViewById(R.id.native_ad_social_context);
                TextView nativeAdBody = nativeAdViewContainer.findViewById(R.id.native_ad_body);
                TextView sponsoredLabel = nativeAdViewContainer.findViewById(R.id.native_ad_sponsored_label);
                Button nativeAdCallToAction = nativeAdViewContainer.findViewById(R.id.native_ad_call_to_action);
                LinearLayout adUnit = nativeAdViewContainer.findViewById(R.id.ad_unit);

                nativeAdTitle.setText(fanNativeAd.getAdvertiserName());
                nativeAdBody.setText(fanNativeAd.getAdBodyText());
                nativeAdSocialContext.setText(fanNativeAd.getAdSocialContext());
                nativeAdCallToAction.setVisibility(fanNativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
                nativeAdCallToAction.setText(fanNativeAd.getAdCallToAction());
                sponsoredLabel.setText(fanNativeAd.getSponsoredTranslation());
                adUnit.setBackgroundResource(R.drawable.costume_native_bg);

                List<View> clickableViews = new ArrayList<>();
                clickableViews.add(nativeAdTitle);
                clickableViews.add(sponsoredLabel);
                clickableViews.add(nativeAdIcon);
                clickableViews.add(nativeAdMedia);
                clickableViews.add(nativeAdBody);
                clickableViews.add(nativeAdSocialContext);
                clickableViews.add(nativeAdCallToAction);

                fanNativeAd.registerViewForInteraction(nativeAdViewContainer, nativeAdIcon, nativeAdMedia, clickableViews);
                // frameLayout is cleared first, so a reused frame holds only the newest ad view.
                frameLayout.removeAllViews();
                frameLayout.addView(nativeAdViewContainer);
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        }).withMediaCacheFlag(NativeAdBase.MediaCacheFlag.ALL).build());
    }

    /**
     * Sets a filled rectangle with 25px rounded corners as the view's background. The eight radii
     * are x and y pairs for the four corners, all equal here.
     */
    private void generateBackgroundNative(View view, int color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(color);
        float radius = 25f;
        gradientDrawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        view.setBackground(gradientDrawable);
    }

    /**
     * Loads a rewarded video and forwards SDK events to onRewardFacebookListener. The listener is
     * null-checked on each event, so events that arrive before a listener is set are dropped.
     */
    public void buildRewardFacebook(String placementId) {
        rewardedVideoAd = new RewardedVideoAd(activity.getApplicationContext(), placementId);
        rewardedVideoAd.loadAd(rewardedVideoAd.buildLoadAdConfig().withAdListener(new RewardedVideoAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // The SDK's error message is passed on as text so the caller can report why no
                // reward video is available.
                if (onRewardFacebookListener != null)
                    onRewardFacebookListener.onAdRewardFailed(adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (onRewardFacebookListener != null)
                    onRewardFacebookListener.onAdRewardLoaded();
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onRewardedVideoCompleted() {
                if (onRewardFacebookListener != null)
                    onRewardFacebookListener.onEarnedReward();
            }

            @Override
            public void onRewardedVideoClosed() {
                // Sent whenever the SDK reports the video closed, so the listener may receive it
                // after onEarnedReward as well.
                if (onRewardFacebookListener != null)
                    onRewardFacebookListener.onVideoSkipped();
            }
        }).build());
    }

    /**
     * Shows the interstitial after a DialogAd step, or calls onAdClosed at once when no ad is
     * loaded, so the caller can always go on. v is made unclickable to block repeat taps and made
     * clickable again when the dialog finishes.
     */
    public void showInterstitial(View v, final OnAdClosed onAdClosed) {
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            try {
                if (v != null) v.setClickable(false);
                // The ad is shown only from the dialog's finish callback, not directly from here.
                dialogAd = new DialogAd(activity);
                dialogAd.setOnDialogAdFinish(() -> {
                    dialogAd.dismiss();
                    dialogAd = null;
                    // If the activity is finishing, neither show nor callback runs, and v stays
                    // unclickable.
                    if (!activity.isFinishing()) {
                        if (v != null) v.setClickable(true);
                        FacebookManager.this.onAdClosed = onAdClosed;
                        // Checked again because the ad may have been used or destroyed while the
                        // dialog was open. A show that fails lets the caller go on at once.
                        if (interstitialAd != null && interstitialAd.isAdLoaded() && !interstitialAd.show())
                            onAdClosed.onAdClosed();
                    }
                });
            } catch (Exception e) {
                // If building the dialog throws, the ad is shown directly. A failed show again
                // calls back at once.
                FacebookManager.this.onAdClosed = onAdClosed;
                if (!interstitialAd.show())
                    onAdClosed.onAdClosed();
            }
        } else {
            onAdClosed.onAdClosed();
        }
    }

    /**
     * Does nothing when no video is loaded; the caller learns about load state through the
     * listener's loaded and failed events.
     */
    public void showRewardVideo() {
        if (rewardedVideoAd != null && rewardedVideoAd.isAdLoaded())
            rewardedVideoAd.show();
    }

    /**
     * Moves the loaded banner into layoutAd. Any exception is swallowed, so a missing layout
     * leaves the placeholder as it was.
     */
    private void displayBannerAd() {
        try {
            if (adView == null) {
                return;
            }

            // Detach the banner from any previous parent before adding it again.
            if (adView.getParent() != null)
                ((ViewGroup) adView.getParent()).removeView(adView);

            // Hides the shimmer and shows the banner container.
            shimmerLayout(true);

            // Emptying the container first keeps exactly one banner in it after repeated loads.
            layoutAd.removeAllViews();
            layoutAd.addView(adView);
            layoutAd.invalidate();
        } catch (Exception ignored) {
        }
    }

    /**
     * true shows the ad container and hides the shimmer; false does the reverse, so the two are
     * never visible together.
     */
    private void shimmerLayout(boolean displayAd) {
        if (displayAd) {
            shimmerAd.setVisibility(View.GONE);
            layoutAd.setVisibility(View.VISIBLE);
        } else {
            shimmerAd.setVisibility(View.VISIBLE);
            layoutAd.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces any earlier listener; later reward events go only to this one.
     */
    public void setOnRewardFacebookListener(OnRewardFacebookListener onRewardListener) {
        onRewardFacebookListener = onRewardListener;
    }

    /**
     * Releases the banner. The field keeps its reference.
     */
    public void onBannerDestroy() {
        if (adView != null)
            adView.destroy();
    }

    /**
     * Nulling the field after destroy makes showRewardVideo's null check skip it until
     * buildRewardFacebook runs again.
     */
    public void onRewardVideoDestroy() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy();
            rewardedVideoAd = null;
        }
    }

    /**
     * Writes a debug log entry tagged with the fully qualified class name.
     */
    private void logAd(String message) {
        Log.d(FacebookManager.class.getName(), message);
    }
}
