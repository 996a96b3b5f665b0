package com.mivorio.dev540689.app540152;

interface StreamInfoCallback {
    /** streamInfo is null when the stream could not be reached. */
    void streamInfoComplete(AudioItem item, StreamInfo streamInfo);
}
