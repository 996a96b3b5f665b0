package com.mivorio.dev540689.app540152;

/** What a live stream's server says of itself; 0 where it says nothing. */
final class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo("");

    private final String name;
    int online;
    int currentListeners;
    int totalListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    StreamInfo(String name) {
        this.name = name;
    }

    /** The one instance that stands for "no information"; callers compare it by reference. */
    static StreamInfo empty() {
        return EMPTY;
    }

    String getName() {
        return name;
    }
}
