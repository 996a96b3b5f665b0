/*
 * Reads one track's tags off the main thread with MediaMetadataRetriever and hands them to a
 * MetadataCallback on the main thread. The path or link comes in as the first argument to execute.
 * Any failure to open or read the source ends with null instead of metadata.
 */
package com.mivorio.dev540689.app540152;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track that is a local file or on a server. */
final class FileMetadataTask extends TrackInfoTask<String> {
    private final MetadataCallback callback;

    FileMetadataTask(AudioItem item, MetadataCallback callback) {
        super(item);
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Items with a url are opened as remote sources with an empty header map; the others
            // as a local file path.
            if (item.hasUrl()) {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(urls[0]);
            }
            return AssetMetadataTask.read(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object metadata) {
        callback.metadataComplete(item, (Metadata) metadata);
    }
}
