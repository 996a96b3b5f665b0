package com.mivorio.dev540689.app540152;

/** What the audio cache knows of one track: its file name, whether the file is kept, its state. */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** The file is in the cache and is kept there. */
    boolean pinned;
    /** The file's name in the cache directory, null before one is chosen. */
    String filePath;
    CacheState state = CacheState.NONE;
    /** Download progress in percent. */
    int progress;

    /** A new item that knows nothing. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
