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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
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

    static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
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

    @Test
    public void rowAndControlsDrivePlayback() {
        Audio99631 activity = open();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_single));
        row(activity, 1).performClick();
        assertTrue(pump(() -> playing(activity, "Second tone") && text(activity, R.id.time_total).equals("0:02"), 10000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        activity.findViewById(R.id.pause).performClick();
        assertTrue(pump(() -> service.isPaused() && activity.findViewById(R.id.play).getVisibility() == View.VISIBLE, 5000));
        activity.findViewById(R.id.play).performClick();
        assertTrue(pump(() -> playing(activity, "Second tone"), 5000));
        activity.findViewById(R.id.next).performClick();
        assertTrue(pump(() -> playing(activity, "Third tone"), 5000));
        activity.findViewById(R.id.prev).performClick();
        assertTrue(pump(() -> playing(activity, "Second tone"), 5000));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        activity.findViewById(R.id.pause).performClick();
        assertTrue(pump(() -> service.isPaused(), 5000));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        assertTrue(pump(() -> service.getCurrentPosition() >= 1500 && text(activity, R.id.time_current).equals("0:01"), 5000));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        assertTrue(pump(() -> service.getPlaybackState() == AudioService.PlaybackState.Stopped && text(activity, R.id.track_title).isEmpty(), 5000));
    }

    @Test
    public void autoPlayTrackStartsARunThatPlaysEachTrackOnce() {
        List<String> played = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                played.add(intent.getStringExtra("com.mivorio.dev540689.app540152.extra.NOW_PLAYING_TEXT"));
            }
        }, filter("com.mivorio.dev540689.app540152.broadcast.NOW_PLAYING_TEXT_CHANGED"));
        start(new Intent(app, Audio99631.class).putExtra("AutoPlayTrack", 1), TONES);
        assertTrue(pump(() -> played.size() == 3 && service.getPlaybackState() == AudioService.PlaybackState.Stopped, 20000));
        assertEquals("[Second tone, Third tone, First tone]", played.toString());
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheServiceModes() {
        Audio99631 activity = open();
        View shuffle = activity.findViewById(R.id.indicator_shuffle);
        View repeat = activity.findViewById(R.id.indicator_repeat);
        shuffle.performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < modes.length; i++) {
            repeat.performClick();
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(((android.widget.ImageView) repeat).getDrawable()).getCreatedFromResId());
        }
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        row(activity, 2).performClick();
        assertTrue(pump(() -> playing(activity, "Third tone"), 10000));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Third tone", shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}
