/*
 * Drives Audio99631_PlaylistManager through its LOAD, EXPAND, SAVE and CANCEL intents. It checks
 * the broadcast each intent ends with, the shared current playlist, the playlist status and the
 * JSON file under files/playlists. setUp resets AudioRelay, keeps the bound AudioService it
 * returns, and starts recording the manager's five broadcast kinds into heard. send starts an
 * intent and pumps until one more broadcast arrives. Tests set or clear the current playlist
 * through the static setter before sending, and EXPAND and SAVE fail with an error status when it
 * is null.
 */
package com.mivorio.dev540689.app540152;

import static com.mivorio.dev540689.app540152.AudioRelay.actions;
import static com.mivorio.dev540689.app540152.AudioRelay.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Audio99631_PlaylistManager handling its intents, as Audio99631 sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.mivorio.dev540689.app540152.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is where the manager stores Audio99631_playlist.json; tests read the file back and
     * rewrite its timestamp.
     */
    private final File file = new File(app.getFilesDir(), "playlists/Audio99631_playlist.json");
    private List<Intent> heard;
    private AudioService audio;

    @Before
    public void setUp() {
        // Keeps the AudioService bound by reset, so that expansion can also be checked against the
        // player's playlist.
        audio = AudioRelay.reset();
        heard = AudioRelay.listen("Audio99631.PlaylistManager.broadcast.PLAYLIST_LOADED", "Audio99631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                "Audio99631.PlaylistManager.broadcast.PLAYLIST_EXPANDED", "Audio99631.PlaylistManager.broadcast.PLAYLIST_SAVED",
                "Audio99631.PlaylistManager.broadcast.ERROR");
    }

    @After
    public void tearDown() {
        AudioRelay.destroyAll();
    }

    private static Intent intent(String action) {
        return new Intent("com.mivorio.dev540689.app540152.Audio99631.PlaylistManager.action." + action, null,
                RuntimeEnvironment.getApplication(), Audio99631_PlaylistManager.class);
    }

    /** Sends the intent and waits for the manager's next broadcast; returns it. */
    private Intent send(Intent intent) {
        // Counts the broadcasts before starting, so any new one ends the wait and the newest is
        // returned; an EXPAND that also saves sends a second broadcast later, and callers wait for
        // that themselves.
        int before = heard.size();
        app.startService(intent);
        assertTrue(pump(() -> heard.size() > before, 5000));
        return heard.get(heard.size() - 1);
    }

    private static String name(Intent broadcast) {
        // AudioRelay.listen has already removed the package prefix, so stripping this prefix
        // leaves just the name, such as PLAYLIST_LOADED.
        return broadcast.getAction().substring("Audio99631.PlaylistManager.broadcast.".length());
    }

    private Intent load(long maxAge) {
        // MAX_AGE_MILLISECS bounds how old the saved file may be; 0 is passed where the file is
        // missing or the load is cancelled, and one hour where freshness is checked.
        return intent("LOAD").putExtra(EXTRA + "FILENAME", "Audio99631_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        // Makes the current playlist one built with only the baseName Audio99631/playlist_0, which
        // EXPAND fills from the four string-array resources and then saves to the file.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.baseName = "Audio99631/playlist_0";
        Audio99631_PlaylistManager.setCurrentPlaylist(builder.build());
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio99631_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio99631_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio99631_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio99631_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio99631_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandBuildsTheArraysPlaylistAndSavesIt() throws Exception {
        // send returns on PLAYLIST_EXPANDED and the save broadcast follows it, so the test pumps
        // until it has two.
        send(expand());
        assertTrue(pump(() -> heard.size() == 2, 5000));
        assertEquals("Audio99631.PlaylistManager.broadcast.PLAYLIST_EXPANDED, Audio99631.PlaylistManager.broadcast.PLAYLIST_SAVED", actions(heard));
        Playlist expanded = Audio99631_PlaylistManager.getCurrentPlaylist();
        // The arrays yield three items in order, with item 1 being the second tone, and the bound
        // AudioService holds the same count.
        assertEquals(3, expanded.size());
        assertEquals(3, audio.getPlaylist().size());
        assertEquals("Second tone", expanded.getItem(1).title);
        assertEquals("audio/ls_02.wav", expanded.getItem(1).url);
        assertEquals(PlaylistStatus.SAVED, Audio99631_PlaylistManager.getStatus(app));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("Third tone", saved.getJSONArray("items").getJSONObject(2).getString("title"));

        // With no current playlist, EXPAND broadcasts ERROR with status ERROR_EXPANDING.
        Audio99631_PlaylistManager.setCurrentPlaylist(null);
        Intent error = send(intent("EXPAND"));
        assertEquals("ERROR", name(error));
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadTellsFreshFromStaleAndNotFound() throws Exception {
        // Nothing has been saved yet, so LOAD reports NOT_FOUND.
        Intent notFound = send(load(0));
        assertEquals("PLAYLIST_NOT_LOADED", name(notFound));
        assertEquals("NOT_FOUND", notFound.getStringExtra(EXTRA + "STATUS"));

        send(expand());
        // Waits for three broadcasts: the earlier NOT_FOUND, then EXPANDED and SAVED.
        assertTrue(pump(() -> heard.size() == 3, 5000));
        // Clears the shared playlist so the next LOAD has to come from the file.
        Audio99631_PlaylistManager.setCurrentPlaylist(null);
        Intent fresh = send(load(60 * 60 * 1000));
        assertEquals("PLAYLIST_LOADED", name(fresh));
        assertEquals("Audio99631/playlist_0", fresh.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("First tone", Audio99631_PlaylistManager.getCurrentPlaylist().getItem(0).title);
        assertEquals(PlaylistStatus.FRESH, Audio99631_PlaylistManager.getStatus(app));

        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the file's timestamp back by two hours (7,200,000 ms), past the one-hour limit, so
        // the same LOAD now reports STALE; the intent from createLoadIntent still loads the file.
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - 2 * 60 * 60 * 1000).toString().getBytes(StandardCharsets.UTF_8));
        Intent stale = send(load(60 * 60 * 1000));
        assertEquals("PLAYLIST_NOT_LOADED", name(stale));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals("PLAYLIST_LOADED", name(send(Audio99631_PlaylistManager.createLoadIntent(app, "Audio99631_playlist.json"))));
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndCancelStopsALoadAndAnExpansion() throws Exception {
        // A SAVE sent before any playlist is set reports ERROR_SAVING.
        Intent noPlaylist = send(intent("SAVE").putExtra(EXTRA + "FILENAME", "Audio99631_playlist.json"));
        assertEquals("ERROR_SAVING", noPlaylist.getStringExtra(EXTRA + "STATUS"));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("mine", "Mine");
        // One track with empty description and type arrays, saved under the id mine.
        Audio99631_PlaylistManager.setCurrentPlaylist(builder.addTracks(new String[]{"audio/pl_01.wav"}, new String[]{"Only tone"}, new String[0], new String[0]).build());
        assertEquals("PLAYLIST_SAVED", name(send(intent("SAVE").putExtra(EXTRA + "FILENAME", "Audio99631_playlist.json"))));
        assertEquals("mine", new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getString("id"));

        // CANCEL is started without waiting; the LOAD, EXPAND and LOAD that follow each end with a
        // CANCELLED status, so the cancel affects more than one request.
        app.startService(intent("CANCEL"));
        Intent cancelled = send(load(0));
        assertEquals("ERROR", name(cancelled));
        assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", send(expand()).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_LOADING", send(load(0)).getStringExtra(EXTRA + "STATUS"));
    }
}
