package com.mivorio.dev540689.app540152;

interface MetadataCallback {
    /** metadata is null when the file could not be read. */
    void metadataComplete(AudioItem item, Metadata metadata);
}
