package com.mivorio.dev540689.app540152;

/**
 * How a track is played: a live stream, or a file (an asset, a local file or a download) that
 * has a length and can be cached or set as a system sound.
 */
public enum PlayerType {
    STREAM, FILE;

    public boolean isStream() {
        return this == STREAM;
    }
}
