package com.mivorio.dev540689.app540152;

import static com.mivorio.dev540689.app540152.AudioRelay.delivered;
import static com.mivorio.dev540689.app540152.AudioRelay.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivorio.dev540689.app540152.Helper.ApplicationPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio99631Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;

    @Before
    public void setUp() {
        service = AudioRelay.reset();
    }

    /** The titles of the rows the list shows, joined by ", ". */
    static String rows(Audio99631 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            b.append(i > 0 ? ", " : "").append(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText());
        }
        return b.toString();
    }

    static String text(Audio99631 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static View row(Audio99631 activity, int index) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    private ActivityController<Audio99631> start(Intent intent, String rows) {
        ActivityController<Audio99631> controller = Robolectric.buildActivity(Audio99631.class, intent).setup();
        assertTrue(rows, pump(() -> rows(controller.get()).equals(rows), 5000));
        return controller;
    }

    static final String TONES = "First tone, Second tone, Third tone";

    private Audio99631 open() {
        return start(null, TONES).get();
    }

    private boolean playing(Audio99631 activity, String title) {
        return service.isPlaying() && text(activity, R.id.track_title).equals(title);
    }

    /** Saves the playlist file the screen loads, with tracks of the given titles and urls. */
    private void savePlaylist(String... titlesAndUrls) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < titlesAndUrls.length; i += 2) {
            items.put(new JSONObject().put("title", titlesAndUrls[i]).put("url", titlesAndUrls[i + 1]));
        }
        File file = new File(app.getFilesDir(), "playlists/Audio99631_playlist.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new JSONObject().put("id", "Audio99631/playlist_0").put("items", items)
                .put("timestamp", System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void playlistIsExpandedSavedLoadedBackAndRefreshed() throws Exception {
        new ApplicationPrefs(app).setBannerNetwork("none");
        ActivityController<Audio99631> first = start(null, TONES);
        assertEquals("Audio playlist", first.get().getSupportActionBar().getTitle().toString());
        assertEquals("No track", text(first.get(), R.id.track_title));
        assertEquals(View.GONE, first.get().findViewById(R.id.bodyBanner).getVisibility());
        assertTrue(delivered.toString(), delivered.contains(".Audio99631_PlaylistManager com.mivorio.dev540689.app540152.Audio99631.PlaylistManager.action.EXPAND"));
        File saved = new File(app.getFilesDir(), "playlists/Audio99631_playlist.json");
        assertTrue(pump(saved::isFile, 5000));
        assertEquals(3, new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)).getJSONArray("items").length());
        first.pause().stop().destroy();

        delivered.clear();
        ActivityController<Audio99631> second = start(null, TONES);
        assertFalse(delivered.toString(), delivered.toString().contains("EXPAND"));
        assertTrue(shadowOf(second.get()).clickMenuItem(R.id.refresh));
        assertTrue(pump(() -> delivered.toString().contains("EXPAND"), 5000));
        assertEquals(TONES, rows(second.get()));
    }
}
