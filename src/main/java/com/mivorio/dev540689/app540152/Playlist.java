package com.mivorio.dev540689.app540152;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one list and where playback stands in it. Saved playlists are JSON files in the
 * app's "playlists" folder.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL: the listener asked for the next track; AUTOMATIC: the last one ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    private static Random random;

    String id;
    String name;
    String title;
    String ownerClassName;
    String folder = "";
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlaylistSource source = PlaylistSource.AUTOMATIC;
    /** Index of the current track, -1 for none. */
    int position = -1;
    List<AudioItem> items = new ArrayList<>();
    /** A permutation of the indexes: the play order in SHUFFLE mode. */
    List<Integer> shuffleOrder;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    boolean shuffle;
    boolean repeat;
    boolean autoPlay;
    /** False: playback stops at the end of each track. */
    boolean continuousPlay = true;

    Playlist() {
    }

    /** The playlist that loader read from its file. */
    Playlist(PlaylistLoader loader, Context context) {
        JSONObject json = loader.json;
        id = json.optString("id", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        ownerClassName = json.optString("ownerClassName", null);
        folder = json.optString("folder", "");
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        source = PlaylistSource.valueOf(json.optString("source", source.name()));
        shuffle = json.optBoolean("shuffle");
        repeat = json.optBoolean("repeat");
        autoPlay = json.optBoolean("autoPlay");
        continuousPlay = json.optBoolean("continuousPlay", true);
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            AudioItem item = new AudioItem(o.optString("title"), o.optString("description"), o.optString("url"),
                    PlayerType.valueOf(o.optString("playerType", PlayerType.FILE.name())));
            item.album = o.optString("album");
            item.artist = o.optString("artist");
            item.year = o.optString("year");
            items.add(item);
        }
        array = json.optJSONArray("shuffleOrder");
        if (array != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                shuffleOrder.add(array.optInt(i));
            }
        }
        setCurrentIndex(json.optInt("position", -1));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("name", name).put("title", title).put("ownerClassName", ownerClassName)
                .put("folder", folder).put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("source", source.name()).put("position", position).put("shuffle", shuffle)
                .put("repeat", repeat).put("autoPlay", autoPlay).put("continuousPlay", continuousPlay);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("title", item.title).put("description", item.description)
                    .put("url", item.url).put("album", item.album).put("artist", item.artist)
                    .put("year", item.year).put("playerType", item.playerType.name()));
        }
        json.put("items", array);
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    private static File folder(Context context) {
        return new File(context.getFilesDir(), "playlists");
    }

    /** True when playlists can be kept in the app's files: their folder exists or was made now. */
    static boolean hasSaved(Context context) {
        File folder = folder(context);
        return folder.isDirectory() || folder.mkdirs();
    }

    /** Makes the random source that reshuffle draws from. */
    static void checkInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    int size() {
        return items == null ? 0 : items.size();
    }

    /** The same list (id and owner), whichever copy of it. */
    boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(ownerClassName, other.ownerClassName);
    }

    int getCurrentIndex() {
        return position;
    }

    /** An index outside the list leaves the current track as it is. */
    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            position = index;
        }
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(position);
    }

    boolean canPlayItem(int index) {
        AudioItem item = getItem(index);
        return item != null && item.url != null && item.url.length() > 0;
    }

    String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    void reshuffle() {
        checkInitialized();
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder, random);
    }

    /** The indexes in play order: shuffleOrder in SHUFFLE mode when it fits the list. */
    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.size() != size())) {
            reshuffle();
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /** Moves to the track before the current one in play order, from the first to the last. */
    int previous() {
        List<Integer> order = order();
        if (!order.isEmpty()) {
            int at = order.indexOf(position);
            position = order.get(at <= 0 ? order.size() - 1 : at - 1);
        }
        return position;
    }

    /**
     * Moves to the next track in play order, from the last to the first; a track that ended in
     * ONE_TRACK mode stays current.
     */
    int advance(AdvanceType type) {
        List<Integer> order = order();
        if (!order.isEmpty() && !(type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && position >= 0)) {
            position = order.get((order.indexOf(position) + 1) % order.size());
        }
        return position;
    }

    /** Makes a Playlist from the parallel track arrays of the app's resources. */
    public static class PlaylistBuilder {
        public enum BuilderFlag { RESOURCES, PENDING, RUNNING }

        String baseName;
        /** Where the tracks come from. */
        BuilderFlag flag;
        volatile BuilderFlag state = BuilderFlag.PENDING;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        boolean shuffle;
        boolean repeat;
        boolean autoPlay;
        boolean continuousPlay = true;
        private String id;
        private String title;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;

        /** Its id is baseName, set before build. */
        PlaylistBuilder(Context context) {
        }

        PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one track per file; a missing title, description or type is "" or "file". */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = BuilderFlag.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                String type = i < types.length ? types[i] : PlayerType.FILE.name();
                items.add(new AudioItem(i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "",
                        files[i], PlayerType.valueOf(type.toUpperCase(Locale.US))));
            }
            return this;
        }

        /** The playlist, or null once cancelled. */
        Playlist build() {
            state = BuilderFlag.RUNNING;
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : baseName;
            playlist.name = baseName != null ? baseName : id;
            playlist.title = title;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffle = shuffle;
            playlist.repeat = repeat;
            playlist.autoPlay = autoPlay;
            playlist.continuousPlay = continuousPlay;
            playlist.items.addAll(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /** Reads and writes a playlist's JSON file; timestamp is when the file was saved. */
    public static class PlaylistLoader {
        public enum LoaderFlag { PENDING, RUNNING, CANCELLED, FAILED }

        volatile LoaderFlag state = LoaderFlag.PENDING;
        long timestamp;
        private Playlist playlist;
        private JSONObject json;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file; a broken file leaves FAILED. */
        void load(Context context, String name) throws IOException {
            state = LoaderFlag.RUNNING;
            File file = new File(folder(context), name);
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderFlag.FAILED;
            }
        }

        void save(Context context, String name) throws IOException {
            state = LoaderFlag.RUNNING;
            File folder = folder(context);
            folder.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
                timestamp = System.currentTimeMillis();
                out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                state = LoaderFlag.FAILED;
                throw new IOException(e);
            }
        }

        boolean isCancelled() {
            return state == LoaderFlag.CANCELLED;
        }
    }
}
