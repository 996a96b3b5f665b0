package com.mivorio.dev540689.app540152;

/** The audio cache as AudioCacheService offers it to the rest of the app. */
public interface AudioCacheApi {
    interface StatusListener {
        /** The cache state of the track at uri changed to state. */
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
