/*
 * Wraps the Mobile Ads SDK for one Activity: it loads and shows banner, interstitial, native and
 * rewarded ads, and swaps placeholder shimmer views for ad views as loads succeed or fail. Every
 * load goes through buildAdRequest, which also sets a process-wide maximum content rating. Loaded
 * full-screen ads stay in fields until they are shown, so a show call does nothing useful until
 * its matching build call has loaded an ad. Caller callbacks are kept in fields and read later,
 * when the SDK's asynchronous callbacks fire.
 */
package com.mivorio.dev540689.app540152.AdManager.AdNetwork;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.mivorio.dev540689.app540152.AdManager.DialogAd;
import com.mivorio.dev540689.app540152.AdManager.InterfaceAd.AdMob.OnRewardMobListener;
import com.mivorio.dev540689.app540152.AdManager.InterfaceAd.OnAdClosed;
import com.mivorio.dev540689.app540152.AdManager.NativeTemplates.NativeTemplateStyle;
import com.mivorio.dev540689.app540152.AdManager.NativeTemplates.TemplateView;
import com.mivorio.dev540689.app540152.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class AdMobManager {

    private final Activity activity;
    /**
     * Wait dialog made by showInterstitial; it is non-null only from its creation until its finish
     * callback runs.
     */
    private DialogAd dialogAd;
    /**
     * Close callback for the interstitial being shown. Each showInterstitial call replaces it, and
     * the full-screen callbacks call it on dismissal or on a failed show.
     */
    private OnAdClosed onAdClosed;
    private OnRewardMobListener onRewardMobListener;
    /**
     * Ready rewarded ad. buildRewardVideoAd sets it on load; showRewardVideo and onDestroyReward
     * clear it.
     */
    private RewardedAd currentRewardedAd;
    private AdView adView;

    /**
     * Banner container and its placeholder. Only buildBannerAd looks these up, so shimmerLayout
     * and displayBannerAd need that call to have run first.
     */
    private RelativeLayout layoutAd;
    private ConstraintLayout shimmerAd;

    /**
     * Native ad currently bound to a view, shared by buildNativeAd and buildNativeAdItemViews. A
     * new load destroys the previous ad before replacing it.
     */
    private NativeAd currentNativeAd;

    /**
     * Loaded interstitial. It is null when none is ready: not loaded yet, failed to load,
     * dismissed, or failed to show.
     */
    private InterstitialAd mInterstitialAdMob;

    public AdMobManager(Activity activity) {
        this.activity = activity;
        // Runs SDK initialization for every new manager, using the application context rather than
        // the Activity.
        MobileAds.initialize(activity.getApplicationContext());
    }


    public void buildBannerAd(String bannerID) {
        layoutAd = activity.findViewById(R.id.adView);
        shimmerAd = activity.findViewById(R.id.shimmerBanner);
        // Starts with the shimmer visible and the container hidden. The container appears only
        // when onAdLoaded calls displayBannerAd, so a failed load leaves the shimmer showing.
        shimmerLayout(false);

        adView = new AdView(activity.getApplicationContext());
        adView.setAdSize(getAdSize());
        adView.setAdUnitId(bannerID);
        adView.loadAd(buildAdRequest());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                displayBannerAd();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                shimmerLayout(false);
            }
        });

    }

    private AdSize getAdSize() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // Converts the screen width from pixels to dp, truncating. For example, 1080 px at density
        // 2.75 gives 392.7, which the cast makes 392 dp.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity.getApplicationContext(), adWidth);
    }


    public void buildInterstitialAd(String interstitialID) {
        // Loads one interstitial into mInterstitialAdMob for showInterstitial to read later. A
        // later call replaces the held ad once its own load completes.
        InterstitialAd.load(activity.getApplicationContext(), interstitialID, buildAdRequest(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                mInterstitialAdMob = interstitialAd;
                mInterstitialAdMob.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // The field is cleared before reloading, so showInterstitial treats the ad
                        // as gone until the new load finishes. Each dismissal then starts the next
                        // load with the same unit ID.
                        mInterstitialAdMob = null;
                        buildInterstitialAd(interstitialID);
                        if (onAdClosed != null) {
                            onAdClosed.onAdClosed();
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        // A failed show drops the ad without reloading; after that, later
                        // showInterstitial calls go straight to onAdClosed until
                        // buildInterstitialAd is called again. The caller goes on as after a close.
                        mInterstitialAdMob = null;
                        if (onAdClosed != null) {
                            onAdClosed.onAdClosed();
                        }
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // No retry is made here. Until buildInterstitialAd runs again, showInterstitial
                // falls through to calling onAdClosed directly.
                mInterstitialAdMob = null;
            }
        });
    }


    public void buildNativeAd(String nativeID) {

        // Uses the fixed view IDs shimmerNative and native_view in the Activity layout.
        // buildNativeAdItemViews runs the same flow with views passed in by the caller.
        RelativeLayout shimmerNative = activity.findViewById(R.id.shimmerNative);
        TemplateView templateView = activity.findViewById(R.id.native_view);
        shimmerNative.setVisibility(View.VISIBLE);
        templateView.setVisibility(View.GONE);

        new AdLoader.Builder(activity.getApplicationContext(), nativeID)
                .forNativeAd(ad -> {
                    try {
                        // An ad that arrives while the Activity is finishing or being recreated is
                        // destroyed, not bound to a view.
                        if (activity.isFinishing() || activity.isChangingConfigurations()) {
                            ad.destroy();
                        } else {
                            // Only one native ad is kept. The previous one is destroyed first,
                            // whether it came from this method or from buildNativeAdItemViews.
                            if (currentNativeAd != null) {
                                currentNativeAd.destroy();
                            }
                            currentNativeAd = ad;

                            NativeTemplateStyle nativeTemplateStyle = new NativeTemplateStyle.Builder().build();

                            templateView.setVisibility(View.VISIBLE);
                            shimmerNative.setVisibility(View.GONE);

                            templateView
                                    .setStyles(nativeTemplateStyle,-1
                                            ,activity.getResources().getColor(R.color.color_native_button));
                            templateView.setNativeAd(ad);

                        }
                    } catch (Exception ignore) {
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        // On failure the template stays hidden and the shimmer stays visible, the
                        // same state set before the load.
                        templateView.setVisibility(View.GONE);
                        shimmerNative.setVisibility(View.VISIBLE);
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .setRequestCustomMuteThisAd(true)
                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                        .build())
                .build().loadAd(buildAdRequest());
    }


    public void buildNativeAdItemViews(String nativeID, TemplateView templateView, RelativeLayout shimmer) {

        shimmer.setVisibility(View.VISIBLE);
        templateView.setVisibility(View.GONE);

        new AdLoader.Builder(activity.getApplicationContext(), nativeID)
                .forNativeAd(ad -> {
                    try {
                        if (activity.isFinishing() || activity.isChangingConfigurations()) {
                            ad.destroy();
                        } else {
                            // This shares currentNativeAd with buildNativeAd. Loading an ad for
                            // one view therefore destroys the ad last bound to any other view,
                            // including the main native view.
                            if (currentNativeAd != null) {
                                currentNativeAd.destroy();
                            }
                            currentNativeAd = ad;

                            NativeTemplateStyle nativeTemplateStyle = new NativeTemplateStyle.Builder().build();

                            templateView.setVisibility(View.VISIBLE);
                            shimmer.setVisibility(View.GONE);

                            templateView
                                    .setStyles(nativeTemplateStyle,-1
                                            ,activity.getResources().getColor(R.color.color_native_button));
                            templateView.setNativeAd(ad);

                        }
                    } catch (Exception ignore) {
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        templateView.setVisibility(View.GONE);
                        shimmer.setVisibility(View.VISIBLE);
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .setRequestCustomMuteThisAd(true)
                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                        .build())
                .build().loadAd(buildAdRequest());
    }


    public void buildRewardVideoAd(String videoRewardID) {
        // Reports the load result to onRewardMobListener, so set the listener before calling this.
        // With no listener, the result is dropped silently.
        RewardedAd.load(activity.getApplicationContext(), videoRewardID, buildAdRequest(), new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                if (onRewardMobListener != null) {
                    onRewardMobListener.onAdRewardFailed(loadAdError.getMessage());
                }
            }

            @Override
            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                currentRewardedAd = rewardedAd;
                if (onRewardMobListener != null) {
                    onRewardMobListener.onAdRewardLoaded();
                }
            }
        });
    }

    public void showRewardVideo() {
        // A rewarded ad shows once: it is cleared after showing, so calling this again does nothing
        // until buildRewardVideoAd loads a new one.
        if (currentRewardedAd != null) {
            // onEarnedReward fires when the user earns the reward, and onVideoSkipped fires on any
            // dismissal. A fully watched video therefore leads to both calls.
            currentRewardedAd.show(activity, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    if (onRewardMobListener != null) {
                        onRewardMobListener.onEarnedReward();
                    }

                }
            });
            currentRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    if (onRewardMobListener != null) {
                        onRewardMobListener.onAdRewardFailed("FailedToShowFullScreenContent : "
                                + adError.getMessage());
                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    if (onRewardMobListener != null) {
                        onRewardMobListener.onVideoSkipped();
                    }
                }
            });
            // Clearing the field does not affect the ad already being shown. Its callbacks still
            // run and read whatever onRewardMobListener is set when they fire.
            currentRewardedAd = null;
        }
    }

    public void onDestroyReward(){
        // Only drops the reference; no listener is called.
        if (currentRewardedAd != null){
            currentRewardedAd = null;
        }
    }

    private AdRequest buildAdRequest() {

        final RequestConfiguration.Builder requestConfiguration = MobileAds.getRequestConfiguration()
                .toBuilder();

        // The MA cap applies to every request in the process, not just this one. The global
        // configuration is rewritten each time a request is built.
        requestConfiguration.setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_MA);
        MobileAds.setRequestConfiguration(requestConfiguration.build());
        // The request itself carries no extras; its settings come from the global configuration
        // above.
        return new AdRequest.Builder().build();
    }


    public void showInterstitial(View adClickView, OnAdClosed onAdClosed) {
        // With no loaded ad, onAdClosed runs at once, so callers can put their next step in it in
        // either case.
        if (mInterstitialAdMob != null) {
            try {
                if (adClickView != null) {
                    // The clicked view stays disabled while the dialog runs, so repeat taps on it
                    // are ignored. Only the finish callback re-enables it, and only if the
                    // Activity is not finishing.
                    adClickView.setClickable(false);
                }
                dialogAd = new DialogAd(activity);
                // The interstitial is shown only once the DialogAd reports it has finished. The
                // field is checked again there because it may be null by then.
                dialogAd.setOnDialogAdFinish(() -> {
                    dialogAd.dismiss();
                    dialogAd = null;

                    // If the Activity is finishing, no ad is shown and onAdClosed is never called.
                    if (!activity.isFinishing()) {
                        if (adClickView != null) {
                            adClickView.setClickable(true);
                        }
                        this.onAdClosed = onAdClosed;
                        if (mInterstitialAdMob != null) {
                            mInterstitialAdMob.show(activity);
                        }
                    }
                });

            } catch (Exception ignore) {
                // If building the dialog throws, the ad is shown straight away, without the wait.
                this.onAdClosed = onAdClosed;
                mInterstitialAdMob.show(activity);
            }
        } else {
            onAdClosed.onAdClosed();
        }
    }


    private void displayBannerAd() {
        try {
            if (adView != null) {
                // A View can have only one parent, and addView throws if the child already has
                // one. The banner is therefore detached from any earlier container first.
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                shimmerLayout(true);
                layoutAd.removeAllViews();
                layoutAd.addView(adView);
                layoutAd.invalidate();
            }
        } catch (Exception ignore) {
        }
    }

    public void destroyBannerAd() {
        if (adView != null) {
            // The ad is destroyed, but the field keeps its reference rather than being set to
            // null.
            adView.destroy();
        }
    }

    /**
     * true shows the loaded banner and hides the shimmer; false does the reverse.
     */
    private void shimmerLayout(boolean show) {
        if (show) {
            shimmerAd.setVisibility(View.GONE);
            layoutAd.setVisibility(View.VISIBLE);
        } else {
            shimmerAd.setVisibility(View.VISIBLE);
            layoutAd.setVisibility(View.GONE);
        }
    }

    private void logAd(String message) {
        Log.d("motya", message);
    }

    /**
     * Replaces the single reward listener. Every reward callback, including those for an ad
     * already loading or showing, reads this field when it fires.
     */
    public void setOnRewardMobListener(OnRewardMobListener onRewardMobListener) {
        this.onRewardMobListener = onRewardMobListener;
    }
}
