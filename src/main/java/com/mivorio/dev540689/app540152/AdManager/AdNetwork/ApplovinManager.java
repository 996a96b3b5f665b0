/*
 * Loads and shows AppLovin MAX ads (banner, interstitial, rewarded and native) inside one
 * Activity. It wires each SDK listener either to view visibility changes or to caller callbacks.
 * Each build method creates its ad object, attaches a listener and starts a load, and the show
 * methods act only on ads that have finished loading. The banner flow needs buildBannerMAX to run
 * first, because it looks up the host and placeholder views that displayBannerMax and
 * shimmerLayout use later. Both native builders share one loader field and one loaded-ad field, so
 * the loader from the most recent build is the one that destroys the previous ad. Interstitial
 * closes go to a callback stored at show time, and rewarded events go to the listener set with
 * setOnRewardApplovinEarned.
 */
package com.mivorio.dev540689.app540152.AdManager.AdNetwork;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.mivorio.dev540689.app540152.AdManager.DialogAd;
import com.mivorio.dev540689.app540152.AdManager.InterfaceAd.AppLovin.OnRewardApplovinEarned;
import com.mivorio.dev540689.app540152.AdManager.InterfaceAd.OnAdClosed;
import com.mivorio.dev540689.app540152.R;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;

public class ApplovinManager {

    /**
     * Used for view lookups, resources and ad construction; SDK setup and native loaders take the
     * application context from it.
     */
    private final Activity activity;
    private MaxAdView maxBanner;
    private MaxInterstitialAd maxInterstitialAd;
    private MaxRewardedAd rewardedAd;
    /**
     * Close callback of the latest interstitial show request. It stays null until showInterstitial
     * reaches a show, and until then interstitial close events notify nobody.
     */
    private OnAdClosed onAdClosed;
    /**
     * Pre-roll dialog from the latest interstitial show request. It is cleared once the dialog's
     * finish callback runs, and cancelDialogAd relies on that through its null check.
     */
    private DialogAd dialogAd;
    /**
     * Replaced by each native build call, so onNativeAdDestroy and the load callbacks destroy ads
     * with whichever loader was created last.
     */
    private MaxNativeAdLoader nativeAdLoader;
    private OnRewardApplovinEarned onRewardApplovinEarned;
    /**
     * Currently displayed native ad. It is kept so the next successful load or onNativeAdDestroy
     * can release it.
     */
    private MaxAd nativeAd;

    /**
     * Banner host and its placeholder, both set by buildBannerMAX; they stay null until that
     * method runs.
     */
    private RelativeLayout layoutAd;
    private ConstraintLayout shimmerAd;

    public ApplovinManager(Activity activity) {
        this.activity = activity;
        // Initialization runs only when the shared SDK instance is not yet initialized, so
        // creating several managers does not initialize it again.
        if (!AppLovinSdk.getInstance(activity).isInitialized()) {
            initializeSDK();
        }
    }

    private void initializeSDK() {
        // The mediation provider is set before initializeSdk so that initialization uses it.
        AppLovinSdk.getInstance(activity.getApplicationContext()).setMediationProvider("max");
        // The completion callback is empty, so nothing here waits for initialization before ads
        // are built.
        AppLovinSdk.initializeSdk(activity.getApplicationContext(), new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
            }
        });
    }

    public void buildBannerMAX(String idAds) {
        // Both views are looked up in the activity's current layout, so that layout must contain
        // these ids when this method is called.
        layoutAd = activity.findViewById(R.id.adView);
        shimmerAd = activity.findViewById(R.id.shimmerBanner);

        maxBanner = new MaxAdView(idAds, activity);
        maxBanner.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                // Each successful load reported here reattaches the banner and swaps the
                // placeholder out.
                displayBannerMax();
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                // On failure the placeholder stays visible and the banner host is hidden.
                shimmerLayout(false);
            }

            @Override
            public void onAdClicked(MaxAd ad) {
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
            }

            @Override
            public void onAdHidden(MaxAd ad) {
            }

            @Override
            public void onAdExpanded(MaxAd ad) {
            }

            @Override
            public void onAdCollapsed(MaxAd ad) {
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            }
        });
        // Loading starts at once, but the banner is attached only in onAdLoaded.
        maxBanner.loadAd();
    }

    public void buildInterstitialMAX(String idAds) {
        maxInterstitialAd = new MaxInterstitialAd(idAds, activity);
        maxInterstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
            }

            @Override
            public void onAdClicked(MaxAd ad) {
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
            }

            // As soon as the shown ad closes, a new ad is loaded so the next showInterstitial can
            // find one ready. The caller is notified afterwards.
            @Override
            public void onAdHidden(MaxAd ad) {
                maxInterstitialAd.loadAd();
                if (onAdClosed != null) {
                    onAdClosed.onAdClosed();
                }
            }

            // No reload is started when display fails, but the caller still gets its close
            // callback so its flow can continue.
            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                if (onAdClosed != null) {
                    onAdClosed.onAdClosed();
                }
            }
        });
        // The first load starts here; later loads come from onAdHidden.
        maxInterstitialAd.loadAd();
    }

    public void buildNativeAd(String unitAdNative) {
        final RelativeLayout shimmerNative = activity.findViewById(R.id.shimmerNative);
        final FrameLayout nativeAdContainer = activity.findViewById(R.id.native_ad_layout);
        // The placeholder is shown and the container hidden until a load callback swaps them.
        shimmerNative.setVisibility(View.VISIBLE);
        nativeAdContainer.setVisibility(View.GONE);

        nativeAdLoader = new MaxNativeAdLoader(unitAdNative, activity.getApplicationContext());
        nativeAdLoader.setNativeAdListener(new MaxNativeAdListener() {
            @Override
            public void onNativeAdLoaded(MaxNativeAdView nativeAdView, MaxAd ad) {
                // The previous native ad is destroyed before the new one is stored, so only one is
                // held at a time.
                if (nativeAd != null) {
                    nativeAdLoader.destroy(nativeAd);
                }

                nativeAd = ad;

                // Rounded drawables are tried first. If that throws, a plain color and a drawable
                // resource are applied instead. A second failure is ignored, so the ad view is
                // still attached.
                try {
                    generateButtonNative(nativeAdView.getCallToActionButton(), activity.getResources().getColor(R.color.color_native_button));
                    generateBackgroundNative(nativeAdView.getMainView(), Color.WHITE);
                } catch (Exception ex) {
                    try {
                        nativeAdView.getCallToActionButton().setBackgroundColor(activity.getResources().getColor(R.color.color_native_button));
                        nativeAdView.getMainView().setBackgroundResource(R.drawable.costume_native_bg);
                    } catch (Exception ex1) {
                    }
                }

                // Adds 10 px of right padding to the options area.
                nativeAdView.getOptionsContentViewGroup().setPadding(0, 0, 10, 0);

                // Old views are removed first, so the container holds only the new ad view.
                nativeAdContainer.removeAllViews();
                nativeAdContainer.addView(nativeAdView);
                shimmerNative.setVisibility(View.GONE);
                nativeAdContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNativeAdLoadFailed(String adUnitId, MaxError error) {
                shimmerNative.setVisibility(View.GONE);
                shimmerNative.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNativeAdClicked(MaxAd ad) {
            }
        });
        nativeAdLoader.loadAd();
    }

    /**
     * Works like buildNativeAd, but the caller supplies the container and placeholder, so it can
     * fill views that are not looked up from the activity. It still shares nativeAdLoader and
     * nativeAd with buildNativeAd.
     */
    public void buildNativeAdItemViews(String unitAdNative, FrameLayout nativeAdContainer, RelativeLayout layoutShimmerAd) {
        layoutShimmerAd.setVisibility(View.VISIBLE);
        nativeAdContainer.setVisibility(View.GONE);

        nativeAdLoader = new MaxNativeAdLoader(unitAdNative, activity.getApplicationContext());
        nativeAdLoader.setNativeAdListener(new MaxNativeAdListener() {
            @Override
            public void onNativeAdLoaded(MaxNativeAdView nativeAdView, MaxAd ad) {
                if (nativeAd != null) {
                    nativeAdLoader.destroy(nativeAd);
                }

                nativeAd = ad;

                try {
                    generateButtonNative(nativeAdView.getCallToActionButton(), activity.getResources().getColor(R.color.color_native_button));
                    generateBackgroundNative(nativeAdView.getMainView(), Color.WHITE);
                } catch (Exception ex) {
                    try {
                        nativeAdView.getCallToActionButton().setBackgroundColor(activity.getResources().getColor(R.color.color_native_button));
                        nativeAdView.getMainView().setBackgroundResource(R.drawable.costume_native_bg);
                    } catch (Exception ex1) {
                    }
                }

                nativeAdView.getOptionsContentViewGroup().setPadding(0, 0, 10, 0);

                nativeAdContainer.removeAllViews();
                nativeAdContainer.addView(nativeAdView);
                layoutShimmerAd.setVisibility(View.GONE);
                nativeAdContainer.setVisibility(View.VISIBLE);
            }

            // Here a failure hides both views, which collapses the slot.
            @Override
            public void onNativeAdLoadFailed(String adUnitId, MaxError error) {
                nativeAdContainer.setVisibility(View.GONE);
                layoutShimmerAd.setVisibility(View.GONE);
            }

            @Override
            public void onNativeAdClicked(MaxAd ad) {
            }
        });
        nativeAdLoader.loadAd();
    }

    /**
     * The eight radii are x/y pairs for the four corners, so every corner gets a 25 px radius.
     */
    private void generateButtonNative(Button btn, int color) {
        GradientDrawable backgroundButton = new GradientDrawable();
        backgroundButton.setShape(GradientDrawable.RECTANGLE);
        backgroundButton.setColor(color);
        backgroundButton.setCornerRadii(new float[]{25, 25, 25, 25, 25, 25, 25, 25});
        btn.setBackground(backgroundButton);
    }

    /**
     * Applies the same rounded rectangle as the button to the native ad's main view.
     */
    private void generateBackgroundNative(View view, int color) {
        GradientDrawable backgroundButton = new GradientDrawable();
        backgroundButton.setShape(GradientDrawable.RECTANGLE);
        backgroundButton.setColor(color);
        backgroundButton.setCornerRadii(new float[]{25, 25, 25, 25, 25, 25, 25, 25});
        view.setBackground(backgroundButton);
    }

    /**
     * Only the last stored native ad is destroyed, using the loader from the latest build call.
     */
    public void onNativeAdDestroy() {
        if (nativeAd != null) {
            nativeAdLoader.destroy(nativeAd);
        }
    }

    public void buildRewardVideoAd(String idAds) {
        rewardedAd = MaxRewardedAd.getInstance(idAds, activity);
        // Load, failure, close and reward events are forwarded to onRewardApplovinEarned when it
        // is set. Closing always reports onApplovinVideoSkipped, even after onUserRewarded has
        // reported the reward, so one showing can trigger both callbacks.
        rewardedAd.setListener(new MaxRewardedAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                if (onRewardApplovinEarned != null) {
                    onRewardApplovinEarned.onApplovinRewardLoaded();
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                if (onRewardApplovinEarned != null) {
                    onRewardApplovinEarned.onApplovinRewardFailed(error.getMessage());
                }
            }

            @Override
            public void onAdClicked(MaxAd ad) {
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                if (onRewardApplovinEarned != null) {
                    onRewardApplovinEarned.onApplovinVideoSkipped();
                }
            }

            // A fresh load is requested after a display failure; onAdHidden does not request one.
            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                rewardedAd.loadAd();
            }

            @Override
            public void onUserRewarded(MaxAd ad, MaxReward reward) {
                if (onRewardApplovinEarned != null) {
                    onRewardApplovinEarned.onApplovinEarnedReward();
                }
            }

            public void onRewardedVideoStarted(MaxAd ad) {

            }

            public void onRewardedVideoCompleted(MaxAd ad) {

            }
        });
        // Loading starts at once; showRewardVideo does nothing until this load succeeds.
        rewardedAd.loadAd();
    }

    /**
     * When no interstitial is ready, the callback fires at once so the caller can continue.
     * Otherwise the view is made unclickable to block repeat taps, a DialogAd is created, and the
     * ad is shown from the dialog's finish callback.
     */
    public void showInterstitial(View view, OnAdClosed onAdClosed) {
        if (maxInterstitialAd == null || !maxInterstitialAd.isReady()) {
            onAdClosed.onAdClosed();
        } else {
            try {
                if (view != null) {
                    view.setClickable(false);
                }

                dialogAd = new DialogAd(activity);
                dialogAd.setOnDialogAdFinish(() -> {
                    dialogAd.dismiss();
                    dialogAd = null;

                    // If the activity is finishing when the dialog ends, the ad is not shown and
                    // the callback is not stored, so the caller gets no close notification.
                    if (!activity.isFinishing()) {
                        if (view != null) {
                            view.setClickable(true);
                        }

                        // The close callback is stored only now, just before showAd, so onAdHidden
                        // or onAdDisplayFailed reports to the caller of this most recent show
                        // request.
                        ApplovinManager.this.onAdClosed = onAdClosed;
                        if (maxInterstitialAd != null) {
                            maxInterstitialAd.showAd();
                        }
                    }
                });
            } catch (Exception ex) {
                // If creating or configuring the dialog throws, the ad is shown directly, without
                // the dialog.
                ApplovinManager.this.onAdClosed = onAdClosed;
                maxInterstitialAd.showAd();
            }
        }
    }

    /**
     * Does nothing when no rewarded ad is loaded, and no callback reports that case.
     */
    public void showRewardVideo() {
        if (rewardedAd != null && rewardedAd.isReady()) {
            rewardedAd.showAd();
        }
    }

    public void onDestroyReward() {
        if (rewardedAd != null) {
            rewardedAd.destroy();
        }
    }

    public void onDestroyBanner() {
        if (maxBanner != null) {
            maxBanner.destroy();
        }
    }

    /**
     * Dismisses a pending pre-roll dialog if one is showing. dialogAd is cleared only in the
     * finish callback inside showInterstitial.
     */
    public void cancelDialogAd() {
        if (dialogAd != null && dialogAd.isShowing()) {
            dialogAd.dismiss();
        }
    }

    private void displayBannerMax() {
        if (maxBanner != null) {
            // The banner is detached from any previous parent first, because addView throws if the
            // view already has a parent.
            if (maxBanner.getParent() != null) {
                ((ViewGroup) maxBanner.getParent()).removeView(maxBanner);
            }
            // Passing true hides the placeholder and shows the banner host.
            shimmerLayout(true);
            layoutAd.removeAllViews();

            // The adaptive height comes in dp and is converted to px for the layout params. For
            // example, 50 dp on a screen with density 2.0 gives 100 px.
            int heightDp = MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight();
            int heightPx = AppLovinSdkUtils.dpToPx(activity.getApplicationContext(), heightDp);

            maxBanner.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx));
            // Marks the banner as adaptive, matching the adaptive height computed above.
            maxBanner.setExtraParameter("adaptive_banner", "true");
            layoutAd.addView(maxBanner);
            layoutAd.invalidate();
        }
    }

    /**
     * Passing true reveals the banner host and hides the placeholder; false does the reverse. Both
     * views must already have been set by buildBannerMAX.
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

    /**
     * Events that arrive while this listener is null are dropped, so set it before a rewarded load
     * can finish.
     */
    public void setOnRewardApplovinEarned(OnRewardApplovinEarned onRewardApplovinEarned) {
        this.onRewardApplovinEarned = onRewardApplovinEarned;
    }

    private void logAd(String message) {
        Log.d(ApplovinManager.class.getName(), message);
    }

}
