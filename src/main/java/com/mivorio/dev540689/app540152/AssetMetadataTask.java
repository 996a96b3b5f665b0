/*
 * Reads a track's tags off the main flow. doInBackground points a MediaMetadataRetriever at the
 * byte range of an asset, and read extracts track number, artist, album and year and then releases
 * the retriever. onPostExecute hands the result, or null after any failure, to the callback
 * together with the item given at construction.
 */
package com.mivorio.dev540689.app540152;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track in the app's assets. */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    private final MetadataCallback callback;

    AssetMetadataTask(AudioItem item, MetadataCallback callback) {
        super(item);
        this.callback = callback;
    }

    /** The tags MediaMetadataRetriever found in its data source; it is released. */
    static Metadata read(MediaMetadataRetriever retriever) throws IOException {
        try {
            return new Metadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            // The finally block releases the retriever even when an extraction throws, so no
            // native retriever outlives the call.
            retriever.release();
        }
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used; try-with-resources closes it whether reading succeeds
        // or fails.
        try (AssetFileDescriptor file = files[0]) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The start offset and length are needed because an asset's descriptor can point into
            // a larger packaged file, not at a file of its own.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return read(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object metadata) {
        callback.metadataComplete(item, (Metadata) metadata);
    }
}
