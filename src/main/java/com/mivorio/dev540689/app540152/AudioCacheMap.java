package com.mivorio.dev540689.app540152;

import android.webkit.URLUtil;

import com.mivorio.dev540689.app540152.Applications.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by track url, at most maxSize of them: adding one more forgets the
 * least recently used item and deletes its file, reported to deleteListener. Files live in the
 * app's cache directory, folder "audio".
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    /** A shared map that stands for "no cache"; services replace it before writing. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                if (eldest.getValue().pinned) {
                    String path = getFilePath(eldest.getKey());
                    boolean success = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    private synchronized CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /** The file of the track is in the cache. */
    synchronized boolean isInCache(String uri) {
        return getItem(uri).pinned;
    }

    synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    /** A change of state is reported to statusListener. */
    void setState(String uri, CacheItem.CacheState state) {
        CacheItem item = itemFor(uri);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, state);
            }
        }
    }

    void setInCache(String uri, boolean inCache) {
        itemFor(uri).pinned = inCache;
    }

    void setProgress(String uri, int percent) {
        itemFor(uri).progress = percent;
    }

    void setProgressAndState(String uri, int percent, CacheItem.CacheState state) {
        setProgress(uri, percent);
        setState(uri, state);
    }

    void setFileName(String uri, String fileName) {
        itemFor(uri).filePath = fileName;
    }

    String getCacheDirectory() {
        return new File(MyApplication.getInstance().getCacheDir(), "audio").getPath();
    }

    /** A file name for the track that no other url gets: a hash of the url and its file name. */
    String createFileName(String uri) {
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    /** Where the track's file is, "" before it has a file name. */
    synchronized String getFilePath(String uri) {
        String name = getItem(uri).filePath;
        return name == null ? "" : new File(getCacheDirectory(), name).getPath();
    }

    /** Where a download of the track is written before it is complete. */
    String getTempPath(String uri) {
        String path = getFilePath(uri);
        return path.isEmpty() ? "" : path + ".part";
    }

    /** Adds the items of other that this map lacks. */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("file", item.filePath).put("pinned", item.pinned)
                    .put("state", item.state.name()).put("progress", item.progress));
        }
        return json;
    }

    /** Takes the items of a map that toJson wrote. */
    synchronized void putAll(JSONObject json) throws JSONException {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            JSONObject o = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.filePath = o.optString("file", null);
            item.pinned = o.optBoolean("pinned");
            item.state = CacheItem.CacheState.valueOf(o.optString("state", item.state.name()));
            item.progress = o.optInt("progress");
            items.put(uri, item);
        }
    }
}
