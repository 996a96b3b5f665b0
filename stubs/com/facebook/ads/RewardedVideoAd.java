/* Stand-in for Facebook Audience Network (an ad service, not rebuilt here): loads no ad. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Never loaded: each loadAd reports no fill, posted later; show does nothing. */
public class RewardedVideoAd implements Ad {
    private boolean destroyed;

    /**
     * Both arguments are ignored here; the real SDK loads ads for that placement.
     */
    public RewardedVideoAd(Context context, String placementId) {
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    public void loadAd(LoadConfig config) {
        RewardedVideoAdListener listener = config == null ? null : config.listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null && !destroyed) {
                listener.onError(this, AdError.noFill());
            }
        });
    }

    /**
     * Fixed false here, unlike a loaded real ad.
     */
    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }

    public void destroy() {
        destroyed = true;
    }

    public static class LoadConfigBuilder {
        private RewardedVideoAdListener listener;

        public LoadConfigBuilder withAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadConfig build() {
            return new LoadConfig(listener);
        }
    }

    public static class LoadConfig {
        private final RewardedVideoAdListener listener;

        private LoadConfig(RewardedVideoAdListener listener) {
            this.listener = listener;
        }
    }
}
