/*
 * Chooses, for each ad format, which of three network managers to call by comparing that format's
 * stored network name, and hides the format's container when no name matches. The three managers
 * are created once in the constructor and reused for the object's lifetime. Reward events from
 * whichever network was built are forwarded to the single OnRewardAdapter, so the caller must set
 * it before the network reports back. Interstitial display is rate-limited by a counter shared by
 * all instances.
 */
package com.mivorio.dev540689.app540152.AdManager;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.mivorio.dev540689.app540152.AdManager.AdNetwork.AdMobManager;
import com.mivorio.dev540689.app540152.AdManager.AdNetwork.ApplovinManager;
import com.mivorio.dev540689.app540152.AdManager.AdNetwork.FacebookManager;
import com.mivorio.dev540689.app540152.AdManager.InterfaceAd.AdMob.OnRewardMobListener;
import com.mivorio.dev540689.app540152.AdManager.InterfaceAd.AppLovin.OnRewardApplovinEarned;
import com.mivorio.dev540689.app540152.AdManager.InterfaceAd.Facebook.OnRewardFacebookListener;
import com.mivorio.dev540689.app540152.AdManager.InterfaceAd.OnAdClosed;
import com.mivorio.dev540689.app540152.AdManager.InterfaceAd.OnRewardAdapter;
import com.mivorio.dev540689.app540152.AdManager.NativeTemplates.TemplateView;
import com.mivorio.dev540689.app540152.Helper.ApplicationPrefs;
import com.mivorio.dev540689.app540152.R;

/**
 * Routes each ad format to AdMob, Facebook or AppLovin according to the network name stored in
 * ApplicationPrefs. Names are compared ignoring case against "admob", "fan" and "app".
 */
public class AdManager {

    /**
     * Static, so taps counted on one screen carry over to the next AdManager; it resets to 0 each
     * time an interstitial is due.
     */
    public static int counterAdServing = 0;
    private final Activity activity;
    private final ApplicationPrefs prefSettings;
    /**
     * Read once in the constructor, so later preference changes are not seen; 0 means every
     * showInterstitial call goes to the network.
     */
    private final int interval;
    /**
     * Whole-string matches ignoring case: "APP" selects AppLovin, while "applovin" matches none of
     * the three.
     */
    private final String ADMOB = "admob";
    private final String FACEBOOK = "fan";
    private final String APPLOVIN = "app";
    private AdMobManager adMobManager;
    private FacebookManager facebookManager;
    private ApplovinManager applovinManager;
    /**
     * Single listener slot; the reward bridges read it when each event arrives, so the latest
     * setter receives it.
     */
    private OnRewardAdapter onRewardAdapter;

    public AdManager(Activity mActivity) {
        this.activity = mActivity;
        this.prefSettings = new ApplicationPrefs(activity.getApplicationContext());
        this.interval = prefSettings.getAdInterval();
        initializeNetwork();
    }

    private void initializeNetwork() {
        //Create the managers for all ad networks
        adMobManager = new AdMobManager(activity);
        facebookManager = new FacebookManager(activity);
        applovinManager = new ApplovinManager(activity);
    }

    /**
     * A build starts only for a non-empty unit id. An unknown name hides R.id.bodyBanner, and the
     * catch covers a layout without that view, where findViewById returns null.
     */
    public void buildBanner() {
        if (isBannerNetwork(ADMOB)) {
            if (!prefSettings.getAdMobBanner().isEmpty()) {
                adMobManager.buildBannerAd(prefSettings.getAdMobBanner());
            }
        } else if (isBannerNetwork(FACEBOOK)) {
            if (!prefSettings.getFacebookBanner().isEmpty()) {
                facebookManager.buildBannerFacebook(prefSettings.getFacebookBanner());
            }
        } else if (isBannerNetwork(APPLOVIN)) {
            if (!prefSettings.getApplovinBanner().isEmpty()) {
                applovinManager.buildBannerMAX(prefSettings.getApplovinBanner());
            }
        } else {
            try {
                activity.findViewById(R.id.bodyBanner).setVisibility(View.GONE);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Same selection as buildBanner; an unknown name hides R.id.bodyNative instead.
     */
    public void buildNative() {
        if (isNativeNetwork(ADMOB)) {
            if (!prefSettings.getAdMobNative().isEmpty()) {
                adMobManager.buildNativeAd(prefSettings.getAdMobNative());
            }
        } else if (isNativeNetwork(FACEBOOK)) {
            if (!prefSettings.getFacebookNative().isEmpty()) {
                facebookManager.buildNativeFacebook(prefSettings.getFacebookNative());
            }
        } else if (isNativeNetwork(APPLOVIN)) {
            if (!prefSettings.getApplovinNative().isEmpty()) {
                applovinManager.buildNativeAd(prefSettings.getApplovinNative());
            }
        } else {
            try {
                activity.findViewById(R.id.bodyNative).setVisibility(View.GONE);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Fills a native ad inside a list row. AdMob draws into the TemplateView, while Facebook and
     * AppLovin draw into the FrameLayout, and all three receive recyclerNativeMain. An unknown
     * name hides the whole row body.
     */
    public void buildNativeRecyclerview(TemplateView newPlayListNative, FrameLayout recyclerNative, RelativeLayout recyclerNativeMain, RelativeLayout recyclerBodyMain) {
        if (isNativeNetwork(ADMOB)) {
            if (!prefSettings.getAdMobNative().isEmpty()) {
                adMobManager.buildNativeAdItemViews(prefSettings.getAdMobNative(), newPlayListNative, recyclerNativeMain);
            }
        } else if (isNativeNetwork(FACEBOOK)) {
            if (!prefSettings.getFacebookNative().isEmpty()) {
                facebookManager.buildNativeFacebookItemViews(prefSettings.getFacebookNative(), recyclerNative, recyclerNativeMain);
            }
        } else if (isNativeNetwork(APPLOVIN)) {
            if (!prefSettings.getApplovinNative().isEmpty()) {
                applovinManager.buildNativeAdItemViews(prefSettings.getApplovinNative(), recyclerNative, recyclerNativeMain);
            }
        } else {
            try {
                recyclerBodyMain.setVisibility(View.GONE);
            } catch (Exception ignore) {
            }
        }
    }

    public boolean isNativeNetworkAvailable() {
        // True only for one of the three networks that buildNative can build.
        return isNativeNetwork(ADMOB) || isNativeNetwork(FACEBOOK) || isNativeNetwork(APPLOVIN);
    }

    public void buildInterstitial() {
        // Loads an interstitial for the configured network
        if (isInterstitialNetwork(ADMOB)) {
            // With an empty unit id nothing is loaded for that network.
            if (!prefSettings.getAdMobInterstitial().isEmpty()) {
                adMobManager.buildInterstitialAd(prefSettings.getAdMobInterstitial());
            }
        } else if (isInterstitialNetwork(FACEBOOK)) {
            if (!prefSettings.getFacebookInterstitial().isEmpty()) {
                facebookManager.buildInterstitialFacebook(prefSettings.getFacebookInterstitial());
            }
        } else if (isInterstitialNetwork(APPLOVIN)) {
            if (!prefSettings.getApplovinInterstitial().isEmpty()) {
                applovinManager.buildInterstitialMAX(prefSettings.getApplovinInterstitial());
            }
        }
    }

    /**
     * Starts loading a reward ad on the configured network and attaches a bridge that turns that
     * network's four callbacks into the matching OnRewardAdapter calls. Each bridge checks the
     * adapter for null when the event fires. With an unrecognised network nothing loads and no
     * callback ever arrives.
     */
    public void buildRewardVideo() {

        if (isRewardNetwork(ADMOB)) {
            adMobManager.buildRewardVideoAd(prefSettings.getAdMobReward());
            adMobManager.setOnRewardMobListener(new OnRewardMobListener() {
                @Override
                public void onAdRewardLoaded() {
                    if (onRewardAdapter != null) {
                        onRewardAdapter.onAdapterRewardLoaded();
                    }
                }

                @Override
                public void onAdRewardFailed(String error) {
                    if (onRewardAdapter != null) {
                        onRewardAdapter.onAdapterRewardFailed(error);
                    }
                }

                @Override
                public void onEarnedReward() {
                    if (onRewardAdapter != null) {
                        onRewardAdapter.onAdapterEarnedReward();
                    }
                }

                @Override
                public void onVideoSkipped() {
                    if (onRewardAdapter != null) {
                        onRewardAdapter.onAdapterVideoSkipped();
                    }
                }
            });
        } else if (isRewardNetwork(FACEBOOK)) {
            facebookManager.buildRewardFacebook(prefSettings.getFacebookReward());
            facebookManager.setOnRewardFacebookListener(new OnRewardFacebookListener() {
                @Override
                public void onAdRewardLoaded() {
                    if (onRewardAdapter != null) {
                        onRewardAdapter.onAdapterRewardLoaded();
                    }
                }

                @Override
                public void onAdRewardFailed(String error) {
                    if (onRewardAdapter != null) {
                        onRewardAdapter.onAdapterRewardFailed(error);
                    }
                }

                @Override
                public void onEarnedReward() {
                    if (onRewardAdapter != null) {
                        onRewardAdapter.onAdapterEarnedReward();
                    }
                }

                @Override
                public void onVideoSkipped() {
                    if (onRewardAdapter != null) {
                        onRewardAdapter.onAdapterVideoSkipped();
                    }
                }
            });
        } else if (isRewardNetwork(APPLOVIN)) {
            applovinManager.buildRewardVideoAd(prefSettings.getApplovinReward());
            applovinManager.setOnRewardApplovinEarned(new OnRewardApplovinEarned() {
                @Override
                public void onApplovinRewardLoaded() {
                    if (onRewardAdapter != null) {
                        onRewardAdapter.onAdapterRewardLoaded();
                    }
                }

                @Override
                public void onApplovinRewardFailed(String error) {
                    if (onRewardAdapter != null) {
                        onRewardAdapter.onAdapterRewardFailed(error);
                    }
                }

                @Override
                public void onApplovinEarnedReward() {
                    if (onRewardAdapter != null) {
                        onRewardAdapter.onAdapterEarnedReward();
                    }
                }

                @Override
                public void onApplovinVideoSkipped() {
                    if (onRewardAdapter != null) {
                        onRewardAdapter.onAdapterVideoSkipped();
                    }
                }
            });
        }

    }

    /**
     * With interval 3, the first two calls run onAdClosed at once, and the third resets the
     * counter and shows an ad. Callers therefore put their next step in onAdClosed, since that is
     * what runs whenever no ad is shown.
     */
    public void showInterstitial(View view, OnAdClosed onAdClosed) {

        if (interval != 0) {
            counterAdServing++;
            if (counterAdServing % interval == 0) {
                counterAdServing = 0;
                showInterstitialAd(view, onAdClosed);
            } else {
                onAdClosed.onAdClosed();
            }
        } else {
            showInterstitialAd(view, onAdClosed);
        }

    }

    /**
     * An unknown interstitial network runs onAdClosed directly, so the caller still proceeds.
     */
    private void showInterstitialAd(View view, OnAdClosed onAdClosed) {
        if (isInterstitialNetwork(ADMOB)) {
            adMobManager.showInterstitial(view, onAdClosed);
        } else if (isInterstitialNetwork(FACEBOOK)) {
            facebookManager.showInterstitial(view, onAdClosed);
        } else if (isInterstitialNetwork(APPLOVIN)) {
            applovinManager.showInterstitial(view, onAdClosed);
        } else {
            onAdClosed.onAdClosed();
        }
    }

    /**
     * mList2 calls this from onAdapterRewardLoaded; an unrecognised network shows nothing.
     */
    public void showRewardVideo() {

        if (isRewardNetwork(ADMOB)) {
            adMobManager.showRewardVideo();
        } else if (isRewardNetwork(FACEBOOK)) {
            facebookManager.showRewardVideo();
        } else if (isRewardNetwork(APPLOVIN)) {
            applovinManager.showRewardVideo();
        }

    }

    public void onDestroyBanner() {
        if (isBannerNetwork(ADMOB)) {
            if (adMobManager != null)
                adMobManager.destroyBannerAd();
        } else if (isBannerNetwork(FACEBOOK)) {
            if (facebookManager != null)
                facebookManager.onBannerDestroy();
        } else if (isBannerNetwork(APPLOVIN)) {
            if (applovinManager != null)
                applovinManager.onDestroyBanner();
        }
    }


    /**
     * The stored name is read on every call, so a changed preference takes effect at once, unlike
     * interval.
     */
    private boolean isBannerNetwork(String network) {
        return prefSettings.getBannerNetwork().equalsIgnoreCase(network);
    }

    private boolean isInterstitialNetwork(String network) {
        return prefSettings.getInterstitialNetwork().equalsIgnoreCase(network);
    }

    private boolean isNativeNetwork(String network) {
        return prefSettings.getNativeNetwork().equalsIgnoreCase(network);
    }

    private boolean isRewardNetwork(String network) {
        return prefSettings.getRewardNetwork().equalsIgnoreCase(network);
    }

    /**
     * Replaces any previous adapter; pending reward events go to whichever adapter is set when
     * they fire.
     */
    public void setOnRewardAdapter(OnRewardAdapter onRewardAdapter) {
        this.onRewardAdapter = onRewardAdapter;
    }

}
