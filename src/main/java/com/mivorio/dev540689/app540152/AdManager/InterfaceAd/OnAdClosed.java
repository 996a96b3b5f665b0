/*
 * Single callback that fires when an ad has been closed.
 */
package com.mivorio.dev540689.app540152.AdManager.InterfaceAd;

public interface OnAdClosed {
    void onAdClosed();
}
