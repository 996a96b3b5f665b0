/*
 * Robolectric tests drive the Audio99631 screen against the AudioService that AudioRelay.reset()
 * hands out before each test and AudioRelay.destroyAll() tears down after it. Each test opens the
 * screen, usually with the three default tones or with a playlist JSON saved first. It clicks
 * rows, buttons, menu items or long-press entries, then passes a condition and a limit to pump and
 * asserts the result is true. The conditions read service state, on-screen text or the delivered
 * log, since list loading and playback finish after the click returns. Local HTTP servers stand in
 * for live streams, and MediaProvider stands in for the media store when a tone is set as a system
 * sound.
 */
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

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio99631Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced in every setUp, so no playback state carries over from one test to the next.
     */
    private AudioService service;

    @Before
    public void setUp() {
        service = AudioRelay.reset();
    }

    @After
    public void tearDown() {
        AudioRelay.destroyAll();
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

    /**
     * Builds and sets up the activity, then asserts pump reports true once an adapter exists and
     * the visible rows match the given string exactly. The expected string doubles as the failure
     * message.
     */
    private ActivityController<Audio99631> start(Intent intent, String rows) {
        ActivityController<Audio99631> controller = Robolectric.buildActivity(Audio99631.class, intent).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertTrue(rows, pump(() -> list.getAdapter() != null && rows(controller.get()).equals(rows), 5000));
        return controller;
    }

    static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * The rows the screen shows when no playlist file was saved beforehand, as the first test and
     * open() expect.
     */
    static final String TONES = "First tone, Second tone, Third tone";

    private Audio99631 open() {
        return start(null, TONES).get();
    }

    /**
     * Both checks are needed: the service can be playing while the title view still shows an older
     * track, and a title can show while playback is paused.
     */
    private boolean playing(Audio99631 activity, String title) {
        return service.isPlaying() && text(activity, R.id.track_title).equals(title);
    }

    /** Saves the playlist file the screen loads, with tracks of the given type, titles and urls. */
    private void savePlaylist(PlayerType type, String... titlesAndUrls) throws Exception {
        JSONArray items = new JSONArray();
        // Takes the arguments as title/url pairs, so an odd count throws on titlesAndUrls[i + 1].
        // No arguments gives an empty items array, which is what the empty-list test saves.
        for (int i = 0; i < titlesAndUrls.length; i += 2) {
            items.put(new JSONObject().put("title", titlesAndUrls[i]).put("url", titlesAndUrls[i + 1]).put("playerType", type.name()));
        }
        // Same path the first test checks after expansion, so a playlist written here is the one
        // the screen loads instead of the default tones.
        File file = new File(app.getFilesDir(), "playlists/Audio99631_playlist.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new JSONObject().put("id", "Audio99631/playlist_0").put("items", items)
                .put("timestamp", System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void playlistIsExpandedSavedLoadedBackAndRefreshed() throws Exception {
        ApplicationPrefs prefs = new ApplicationPrefs(app);
        // With the "fan" network and a banner id set, the test expects the shimmer placeholder to
        // show while the adView stays hidden.
        prefs.setBannerNetwork("fan");
        prefs.setFacebookBanner("banner");
        ActivityController<Audio99631> first = start(null, TONES);
        assertEquals("Audio playlist", first.get().getSupportActionBar().getTitle().toString());
        assertEquals("No track", text(first.get(), R.id.track_title));
        assertEquals(View.VISIBLE, first.get().findViewById(R.id.shimmerBanner).getVisibility());
        assertEquals(View.GONE, first.get().findViewById(R.id.adView).getVisibility());
        // With no saved file, the first start must send the PlaylistManager EXPAND action, which
        // delivered records as the string checked here.
        assertTrue(delivered.toString(), delivered.contains(".Audio99631_PlaylistManager com.mivorio.dev540689.app540152.Audio99631.PlaylistManager.action.EXPAND"));
        File saved = new File(app.getFilesDir(), "playlists/Audio99631_playlist.json");
        assertTrue(pump(saved::isFile, 5000));
        assertEquals(3, new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)).getJSONArray("items").length());
        first.pause().stop().destroy();

        // Clearing the log means the check below only sees what the second start delivers.
        delivered.clear();
        ActivityController<Audio99631> second = start(null, TONES);
        // The second start finds the file the first one saved, so no EXPAND is expected until
        // refresh is clicked.
        assertFalse(delivered.toString(), delivered.toString().contains("EXPAND"));
        assertTrue(shadowOf(second.get()).clickMenuItem(R.id.refresh));
        assertTrue(pump(() -> delivered.toString().contains("EXPAND"), 5000));
        assertEquals(TONES, rows(second.get()));
    }

    @Test
    public void rowAndControlsDrivePlayback() {
        Audio99631 activity = open();
        // Repeat mode is chosen from the menu before any row is clicked.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_single));
        row(activity, 1).performClick();
        // Clicking row 1 must both start playback and fill in the total time; "0:02" is the
        // asset's length shown as minutes:seconds.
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
        // Calls the listener directly with fromUser true, as a drag would. 1500 ms must move the
        // service to at least 1500, and the label shows whole seconds, so it reads "0:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        assertTrue(pump(() -> service.getCurrentPosition() >= 1500 && text(activity, R.id.time_current).equals("0:01"), 5000));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        // After stop, the service must report Stopped and the title view must be empty rather than
        // "No track".
        assertTrue(pump(() -> service.getPlaybackState() == AudioService.PlaybackState.Stopped && text(activity, R.id.track_title).isEmpty(), 5000));
    }

    @Test
    public void autoPlayTrackStartsARunThatPlaysEachTrackOnce() {
        List<String> played = new ArrayList<>();
        // Registered before the activity starts, so the first now-playing broadcast is not lost.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                played.add(intent.getStringExtra("com.mivorio.dev540689.app540152.extra.NOW_PLAYING_TEXT"));
            }
        }, filter("com.mivorio.dev540689.app540152.broadcast.NOW_PLAYING_TEXT_CHANGED"));
        start(new Intent(app, Audio99631.class).putExtra("AutoPlayTrack", 1), TONES);
        // Starting at index 1, the run goes 1, 2, then wraps to 0, giving three titles. It must
        // end Stopped, which is what "each track once" means here.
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
        // The arrays run in step: each click on the repeat indicator moves ONE_TRACK, ALL_TRACKS,
        // OFF in that order, with a toast per mode. ALL_TRACKS and OFF share one icon resource.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < modes.length; i++) {
            repeat.performClick();
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(((android.widget.ImageView) repeat).getDrawable()).getCreatedFromResId());
        }
        // The return value is not asserted; only the resulting SEQUENTIAL mode is checked.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // Asked before any row has played, so the screen answers with a toast instead of
        // scrolling.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        row(activity, 2).performClick();
        assertTrue(pump(() -> playing(activity, "Third tone"), 10000));
        // Share now uses the playing track, so the text names Third tone.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Third tone", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Long-presses row index and picks the context menu entry of that title. */
    private static void pick(Audio99631 activity, int index, String entry) {
        // Idling the main looper lets the long press post and show its dialog before it is read.
        assertTrue(row(activity, index).performLongClick());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView entries = menu.getListView();
        // Matches entries by their String.valueOf text. An entry that is absent fails the test
        // instead of clicking nothing.
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(String.valueOf(entries.getItemAtPosition(i)))) {
                shadowOf(entries).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(entry + " not in the context menu");
    }

    @Test
    public void trackInfoShowsTheFileTags() throws Exception {
        // Maps each file descriptor plus offset to a key of the form "asset@" and the offset. The
        // metadata below is registered under the same key, so a retriever opened on the Second
        // tone asset finds these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset = app.getAssets().openFd("audio/ls_02.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Audio99631 activity = open();
        pick(activity, 1, "Track info");
        // trackInfoView is read straight from the activity; it stays null until the track-info
        // dialog builds its view.
        assertTrue(pump(() -> activity.trackInfoView != null && activity.trackInfoView.isShown(), 5000));
        View info = activity.trackInfoView;
        assertEquals("Second tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Test Tones", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2026", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        // A file track has no stream server, so the stream figures view must be hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** A live stream on 127.0.0.1 with the given icy headers and, unless null, a /7.html page. */
    private static HttpServer streamServer(String bitrate, String statusPage) throws Exception {
        // Port 0 lets the system pick a free port; callers read it back with
        // getAddress().getPort() to build the stream URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stream", exchange -> {
            exchange.getResponseHeaders().add("icy-name", "Radio Mine");
            exchange.getResponseHeaders().add("icy-br", bitrate);
            // A length of -1 sends the headers with no body, so only the icy-name and icy-br
            // headers reach the client.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        if (statusPage != null) {
            server.createContext("/7.html", exchange -> {
                byte[] page = statusPage.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            });
        }
        server.start();
        return server;
    }

    @Test
    public void streamTrackInfoShowsTheListenerFiguresOfItsServer() throws Exception {
        // The page fields map to the expected text by position: 12 becomes current listeners, 40
        // peak, 100 maximum, 9 total, and 128 the bitrate. So 128 wins over the header's 64.
        HttpServer withPage = streamServer("64", "<html><body>12,1,40,100,9,128,My Song</body></html>");
        // Without a status page the figures fall back to zeros. The bitrate still reads 128, which
        // this server sends in its icy-br header.
        HttpServer withoutPage = streamServer("128", null);
        try {
            savePlaylist(PlayerType.STREAM, "Radio with page", "http://127.0.0.1:" + withPage.getAddress().getPort() + "/stream",
                    "Radio without page", "http://127.0.0.1:" + withoutPage.getAddress().getPort() + "/stream");
            Audio99631 activity = start(null, "Radio with page, Radio without page").get();
            String[] expected = {
                    "Status: online\nListeners: 12 current of 9 total\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                    "Status: online\nListeners: 0 current of 0 total\nPeak listeners: 0\nMaximum listeners: 0\nBitrate: 128 kbps"};
            for (int row = 0; row < 2; row++) {
                pick(activity, row, "Track info");
                String figures = expected[row];
                // The pump result is ignored; the assertEquals that follows reports the expected
                // and shown texts if they never matched.
                pump(() -> activity.trackInfoView != null && activity.trackInfoView.isShown()
                        && figures.equals(((TextView) activity.trackInfoView.findViewById(R.id.shoutcast_text)).getText().toString()), 5000);
                assertEquals(figures, ((TextView) activity.trackInfoView.findViewById(R.id.shoutcast_text)).getText().toString());
                // The icy-name header is shown after the row title, separated by a blank line.
                assertTrue(((TextView) activity.trackInfoView.findViewById(R.id.title_text)).getText().toString().endsWith("\n\nRadio Mine"));
                // Robolectric's showDialog prepares only a dialog it creates, so the next one is made anew.
                activity.removeDialog(2);
            }
        } finally {
            // Stopping with no delay in finally frees both ports even when an assertion fails.
            withPage.stop(0);
            withoutPage.stop(0);
        }
    }

    /**
     * The device's media store, as far as the app and RingtoneManager use it: rows it adds are
     * audio, and it keeps the bytes written to each.
     */
    public static class MediaProvider extends android.content.ContentProvider {
        /**
         * One buffer per inserted row, in insert order; list index n holds the bytes written to
         * row n + 1.
         */
        final List<java.io.ByteArrayOutputStream> files = new ArrayList<>();
        private int rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // No cursor is ever returned.
            return null;
        }

        @Override
        public String getType(android.net.Uri uri) {
            // Every URI reports the same audio type, whatever row it names.
            return "audio/x-wav";
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            // rows is incremented first, so ids start at 1. The first insert gives ".../1" backed
            // by files.get(0), which is the URI and buffer the set-as-sound test checks.
            android.net.Uri row = android.content.ContentUris.withAppendedId(uri, ++rows);
            files.add(new java.io.ByteArrayOutputStream());
            // Registering the buffer for the new URI means a stream opened on that row writes into
            // files instead of failing.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(row, files.get(rows - 1));
            return row;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void setAsSoundAsksForWriteSettingsThenSetsTheDefault() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaProvider media = new MediaProvider();
        // The same provider instance answers both authorities, so inserts reach one rows counter
        // whichever form the URI takes.
        ShadowContentResolver.registerProviderInternal("media", media);
        ShadowContentResolver.registerProviderInternal("0@media", media);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Write-settings starts out denied, which makes the screen send the user to the system
        // settings page first.
        shadowOf(appOps).setMode("android:write_settings", android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio99631 activity = open();
        pick(activity, 1, "Set as notification sound");
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        assertEquals("package:" + app.getPackageName(), asked.getDataString());

        // The mode is granted before the result is delivered, so the retry after RESULT_OK finds
        // the permission and goes on to set the sound.
        shadowOf(appOps).setMode("android:write_settings", android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(asked, android.app.Activity.RESULT_OK, null);
        assertTrue(pump(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null, 5000));
        // The first recorded insert belongs to the notification sound; the alarm below is checked
        // at index 1.
        android.content.ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Second tone", values.getAsString(android.provider.MediaStore.MediaColumns.TITLE));
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, values.getAsString(android.provider.MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("content://media/external/audio/media/1", RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).toString());
        // The whole asset must be copied: the bytes in the first row's buffer equal the asset's
        // length.
        assertEquals(app.getAssets().openFd("audio/ls_02.wav").getLength(), media.files.get(0).size());

        // No confirmation or permission step is driven here; write-settings is already allowed
        // from the previous step.
        pick(activity, 2, "Set as alarm sound");
        assertTrue(pump(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null, 5000));
        assertEquals("Third tone", shadowOf(app.getContentResolver()).getInsertStatements().get(1).getContentValues()
                .getAsString(android.provider.MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void shareTrackFromTheRowMenu() {
        Audio99631 activity = open();
        pick(activity, 0, "Share");
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to First tone", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aMissingTrackReportsItsErrorAndAnEmptyListPlaysNothing() throws Exception {
        // The first url names an asset that is not present, next to a working one.
        savePlaylist(PlayerType.FILE, "Lost tone", "audio/missing.wav", "First tone", "audio/ls_01.wav");
        Audio99631 activity = start(null, "Lost tone, First tone").get();
        row(activity, 0).performClick();
        // The failure is reported in the title view, after the track's name and a colon.
        assertTrue(pump(() -> text(activity, R.id.track_title).startsWith("Lost tone: "), 10000));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        savePlaylist(PlayerType.FILE);
        // An empty saved list must load as no rows at all.
        Audio99631 empty = start(null, "").get();
        empty.findViewById(R.id.play).performClick();
        // The condition is never true, so this call only lets 500 pass before the state is
        // checked; its result is not used.
        pump(() -> false, 500);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("No track", text(empty, R.id.track_title));
    }

    @Test
    public void gotoCurrentTrackScrollsToIt() throws Exception {
        // 60 strings hold 30 title/url pairs, so the titles run from "Tone 0" to "Tone 29" (i / 2
        // for even i).
        String[] tracks = new String[60];
        for (int i = 0; i < tracks.length; i += 2) {
            tracks[i] = "Tone " + i / 2;
            tracks[i + 1] = "audio/ls_01.wav";
        }
        savePlaylist(PlayerType.FILE, tracks);
        // Built directly instead of with start(), because the expected rows string would cover
        // only the rows laid out, not all 30.
        Audio99631 activity = Robolectric.buildActivity(Audio99631.class,
                new Intent(app, Audio99631.class).putExtra("AutoPlayTrack", 29)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Waits until all 30 items are in the adapter and the service has reached the last track,
        // index 29.
        assertTrue(pump(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 30 && service.isActive() && service.getPlaylist() != null && service.getPlaylist().getCurrentIndex() == 29, 10000));
        // The last row is not laid out yet, so rows() does not include it.
        assertFalse(rows(activity).contains("Tone 29"));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertTrue(pump(() -> rows(activity).contains("Tone 29"), 5000));
        // Unlike the case with nothing playing, scrolling to a playing track must not show any
        // toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
