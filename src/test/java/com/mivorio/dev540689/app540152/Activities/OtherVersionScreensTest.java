/*
 * Runs the three list and player pairs in SCREENS through the same steps, and also covers MenuNit
 * and the service's notification. setUp seeds ActivitySplash's static track lists with tracks()
 * and resets PlayerAudioService's static fields. It also registers recorder to collect
 * ACTION_LOADED and ACTION_NEXT broadcasts. Player activities are kept in players, and serve hands
 * every service start they make to a ServiceController. pumpUntil serves queued starts while it
 * waits, so playback can advance. startNext clears the recorded broadcasts whenever a player
 * opens, and stopPlayback destroys the players, stops the service and clears its track fields, so
 * each pass through SCREENS starts from silence.
 */
package com.mivorio.dev540689.app540152.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivorio.dev540689.app540152.AdManager.AdManager;
import com.mivorio.dev540689.app540152.Helper.ApplicationPrefs;
import com.mivorio.dev540689.app540152.Helper.DatabaseHelperFav;
import com.mivorio.dev540689.app540152.Helper.Utils;
import com.mivorio.dev540689.app540152.Models.AudioModels;
import com.mivorio.dev540689.app540152.Pump;
import com.mivorio.dev540689.app540152.R;
import com.mivorio.dev540689.app540152.Services.PlayerAudioService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** MenuNit, the lists mList/mList1/mList2 and their players ActivityPlayer/1/2, and the notification. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp") // tall enough to lay out every row of a five-track list
public class OtherVersionScreensTest {

    /**
     * Each row pairs a list screen with the player it opens: index 0 is the list and index 1 the
     * player.
     */
    private static final Class<?>[][] SCREENS = {
            {mList.class, ActivityPlayer.class}, {mList1.class, ActivityPlayer1.class}, {mList2.class, ActivityPlayer2.class}};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Action names that recorder received, in order of arrival; startNext clears them.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };
    /**
     * Controllers of the open players, so that stopPlayback and tearDown can pause, stop and
     * destroy them.
     */
    private final List<ActivityController<?>> players = new ArrayList<>();
    /**
     * The running service, or null before the first start and after the service stops itself.
     */
    private ServiceController<PlayerAudioService> service;
    /**
     * Each delivered start command gets the next id.
     */
    private int startId;

    @Before
    public void setUp() {
        ApplicationPrefs prefs = new ApplicationPrefs(app);
        // As stubs/config.json: full track links and empty prefixes, so the splash's entries play
        // as they are online and with the prefix of the offline read.
        prefs.setLinkOne("");
        prefs.setLinkTwo("");
        prefs.setLinkThree("");
        // What the splash leaves behind (ActivitySplash's lists are static).
        ActivitySplash.onlinePlayList = tracks(5);
        ActivitySplash.onlinePlayList2 = tracks(5);
        // The list screens' static playlists are emptied so that no list carries tracks over from
        // another test.
        mList.playList = new ArrayList<>();
        mList1.playList = new ArrayList<>();
        mList2.playList = new ArrayList<>();
        // The service's track and mode fields are static; clearing them makes every test start
        // with no track and with both modes off.
        PlayerAudioService.AUDIO_PATH = "";
        PlayerAudioService.AUDIO_NAME = "";
        PlayerAudioService.isPlaying = PlayerAudioService.isPaused = false;
        PlayerAudioService.isRepeat = PlayerAudioService.isRandom = false;
        AdManager.counterAdServing = 0;
        IntentFilter filter = new IntentFilter(PlayerAudioService.ACTION_LOADED);
        filter.addAction(PlayerAudioService.ACTION_NEXT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> player : players) {
            // Players are destroyed here even when a test fails before stopPlayback, so none
            // outlives its test.
            player.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        // Unregistered so that the recorder stops collecting once the test ends.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    @Test
    public void menuOpensEachListBehindTheInterstitial() {
        // fan is set for all three ad types, each with an id.
        ApplicationPrefs prefs = new ApplicationPrefs(app);
        prefs.setBannerNetwork("fan");
        prefs.setInterstitialNetwork("fan");
        prefs.setNativeNetwork("fan");
        prefs.setFacebookBanner("banner");
        prefs.setFacebookInterstitial("interstitial");
        prefs.setFacebookNative("native");
        MenuNit menu = Robolectric.buildActivity(MenuNit.class).setup().get();
        Pump.until(() -> false, 500); // the stand-ins answer "no fill": the placeholders stay
        assertEquals(View.VISIBLE, menu.findViewById(R.id.shimmerBanner).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.shimmerNative).getVisibility());

        int[] rows = {R.id.playList_online, R.id.playList_online1, R.id.playList_online2};
        // Each menu row opens its list with EXTRA_LIST_STATUS true. Reading the extra with default
        // false makes a missing extra fail.
        for (int i = 0; i < rows.length; i++) {
            menu.findViewById(rows[i]).performClick();
            Intent next = shadowOf(menu).getNextStartedActivity();
            assertEquals(SCREENS[i][0].getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("EXTRA_LIST_STATUS", false));
        }
    }

    @Test
    public void listRowPlaysInItsPlayer() {
        // Both modes are on before the player opens, so its shuffle and repeat buttons must show
        // their "on" icons.
        PlayerAudioService.isRandom = PlayerAudioService.isRepeat = true;
        for (Class<?>[] screen : SCREENS) {
            Activity list = openList(screen[0], true, 5);
            RecyclerView rows = list.findViewById(R.id.recyclerView);
            assertEquals("Recital B", text(rows.getChildAt(1), R.id.trackTitle));

            // tracks() locks its third entry, so row 2 shows the lock and a click on it opens a
            // reward prompt instead of playing.
            View locked = rows.getChildAt(2);
            assertEquals(View.VISIBLE, locked.findViewById(R.id.trackLocked).getVisibility());
            locked.performClick();
            android.app.Dialog prompt = ShadowDialog.getLatestDialog();
            assertTrue(prompt.isShowing());
            prompt.findViewById(R.id.close).performClick();
            // Its holder, recycled for an unlocked track, no longer asks for a reward.
            rows.getAdapter().bindViewHolder(rows.getChildViewHolder(locked), 3);
            locked.performClick();
            assertSame(prompt, ShadowDialog.getLatestDialog());

            ImageView star = rows.getChildAt(1).findViewById(R.id.trackFavourite);
            star.performClick();
            // Row 1 is track index 1, whose audio is pq_02.wav. The first tap saves it as a
            // favourite and fills the star, and the second tap removes it.
            assertEquals(Utils.AndroidAssets + "audio/pq_02.wav", new DatabaseHelperFav(app).getFavouriteList().get(0).getTrackPath());
            assertEquals(R.drawable.ic_favorite, shadowOf(star.getDrawable()).getCreatedFromResId());
            star.performClick();
            assertTrue(new DatabaseHelperFav(app).getFavouriteList().isEmpty());

            rows.getChildAt(1).findViewById(R.id.trackPlay).performClick();
            Activity player = startNext(list, screen[1]);
            assertEquals("Recital B", text(player.getWindow().getDecorView(), R.id.trackTitle));
            assertEquals(R.drawable.ic_shuffle_on, icon(player, R.id.random));
            assertEquals(R.drawable.ic_repeat_on, icon(player, R.id.repeat_btn));
            // The service announces ACTION_LOADED once it has the track, and its path is the
            // tapped row's path.
            assertTrue(pumpUntil(() -> broadcasts.contains(PlayerAudioService.ACTION_LOADED)));
            assertEquals(Utils.AndroidAssets + "audio/pq_02.wav", PlayerAudioService.AUDIO_PATH);
            stopPlayback();
        }
    }

    // Under Robolectric the service's media session does not relay next/previous taps, so the
    // tests use what the service broadcasts itself: ACTION_NEXT at a track's end, and
    // ACTION_PREVIOUS sent here as the session would.
    @Test
    public void playerStopsAtTheEndAndLetsGoWhenLeft() {
        for (Class<?>[] screen : SCREENS) {
            // Repeat is on when the player opens and off before the track ends, so the end of the
            // track is not replayed.
            PlayerAudioService.isRepeat = true;
            Activity list = openList(screen[0], true, 5);
            ((RecyclerView) list.findViewById(R.id.recyclerView)).getChildAt(4).findViewById(R.id.trackPlay).performClick();
            Activity player = startNext(list, screen[1]);
            assertEquals(R.drawable.ic_repeat_on, icon(player, R.id.repeat_btn));
            PlayerAudioService.isRepeat = false;

            // The last track ends and the player stays on it; previous then plays the one before.
            assertTrue(pumpUntil(() -> broadcasts.contains(PlayerAudioService.ACTION_NEXT)));
            assertEquals("Recital D", broadcastAndServe(PlayerAudioService.ACTION_PREVIOUS));

            // Left by the toolbar back, the player no longer answers the service's "next".
            player.findViewById(R.id.back).performClick();
            stopPlayback();
            // stopPlayback has cleared AUDIO_PATH, so after this ACTION_NEXT it must still be
            // empty: no track was started in answer.
            broadcastAndServe(PlayerAudioService.ACTION_NEXT);
            assertEquals("", PlayerAudioService.AUDIO_PATH);
        }
    }

    @Test
    public void favouritePlayerStopsAtTheLastFavourite() {
        DatabaseHelperFav favourites = new DatabaseHelperFav(app);
        // Two favourites are added, A then B, with the same asset paths the list tracks use.
        favourites.addFavourite("Recital A", "1", "Night", "3", "", Utils.AndroidAssets + "audio/pq_01.wav");
        favourites.addFavourite("Recital B", "2", "Night", "4", "", Utils.AndroidAssets + "audio/pq_02.wav");
        for (Class<?>[] screen : SCREENS) {
            // As ActivityFavourite opens ActivityPlayer from its second tab.
            Intent open = new Intent(app, screen[1]).putExtra("EXTRA_JSON_NAME", 1).putExtra("EXTRA_POSITION", 1)
                    .putExtra("EXTRA_AUDIO_TITLE", "Recital B").putExtra("EXTRA_AUDIO", Utils.AndroidAssets + "audio/pq_02.wav");
            // The player opens at EXTRA_POSITION 1, the second and last favourite, and broadcasts
            // are recorded from this point on.
            players.add(Robolectric.buildActivity(activityClass(screen[1]), open).setup());
            broadcasts.clear();

            // B is the last favourite, so its end raises ACTION_NEXT. Previous then goes back to
            // Recital A at position 0.
            assertTrue(pumpUntil(() -> broadcasts.contains(PlayerAudioService.ACTION_NEXT)));
            assertEquals("Recital A", broadcastAndServe(PlayerAudioService.ACTION_PREVIOUS));
            stopPlayback();
        }
    }

    @Test
    public void nativeRowsDoNotShiftTheTrackThatPlaysNext() {
        // fan native ads with Wi-Fi active make the list insert an ad row.
        new ApplicationPrefs(app).setNativeNetwork("fan");
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        // Thirteen tracks, Recital A to Recital M.
        ActivitySplash.onlinePlayList = tracks(13);
        for (Class<?>[] screen : SCREENS) {
            Activity list = openList(screen[0], true, 14); // an ad row after the tenth track
            RecyclerView rows = list.findViewById(R.id.recyclerView);
            // Scrolling lays out position 11. Tracks A to J fill positions 0 to 9, the ad row is
            // position 10, and Recital K, track index 10, sits at position 11.
            rows.scrollToPosition(11);
            shadowOf(Looper.getMainLooper()).idle();
            View row = rows.findViewHolderForAdapterPosition(11).itemView;
            assertEquals("Recital K", text(row, R.id.trackTitle));
            row.findViewById(R.id.trackPlay).performClick();
            startNext(list, screen[1]);

            // The test first waits until K is playing, then until the name changes. The next track
            // must be L, the track after K, not one shifted by the ad row.
            assertTrue(pumpUntil(() -> "Recital K".equals(PlayerAudioService.AUDIO_NAME)));
            assertTrue(pumpUntil(() -> !"Recital K".equals(PlayerAudioService.AUDIO_NAME)));
            assertEquals("Recital L", PlayerAudioService.AUDIO_NAME);
            stopPlayback();
        }
    }

    @Test
    public void onlineListShowsTheSplashListAndNeverAnotherOne() throws Exception {
        ActivitySplash.onlinePlayList2 = tracks(3); // what the offline read shows
        String link = com.mivorio.dev540689.app540152.Config.ONLINE_LINK;
        // The socket is closed by the try block and ONLINE_LINK is restored in finally, whatever
        // happens in between.
        try (ServerSocket silent = new ServerSocket(0)) {
            // Fully qualified because Robolectric's Config annotation is imported in this file.
            com.mivorio.dev540689.app540152.Config.ONLINE_LINK = "http://127.0.0.1:" + silent.getLocalPort() + "/config.json";
            for (Class<?>[] screen : SCREENS) {
                // The list is first shown with the splash's five tracks, so the later screen has
                // an earlier list it could show.
                openList(screen[0], true, 5);
                // Without the splash's list the screen fetches its own (this server never answers):
                // meanwhile neither the last list nor the offline one is shown.
                List<AudioModels> splash = ActivitySplash.onlinePlayList;
                ActivitySplash.onlinePlayList = new ArrayList<>();
                Activity fetching = Robolectric.buildActivity(activityClass(screen[0]),
                        new Intent(app, screen[0]).putExtra("EXTRA_LIST_STATUS", true)).setup().get();
                // 3500 ms of pumping gives the fetching screen time to show a list, which must
                // stay hidden.
                Pump.until(() -> false, 3500);
                assertEquals(View.GONE, fetching.findViewById(R.id.recyclerView).getVisibility());
                // The splash's list is put back for the next pair in SCREENS.
                ActivitySplash.onlinePlayList = splash;
            }
        } finally {
            com.mivorio.dev540689.app540152.Config.ONLINE_LINK = link;
        }
    }

    @Test
    public void notificationOpensMList() {
        PlayerAudioService.isRepeat = true;
        // As Player starts it.
        PlayerAudioService.startAction(app, PlayerAudioService.ACTION_PLAY, "Recital A", "1", "Night", "3", "",
                Utils.AndroidAssets + "audio/pq_01.wav");
        // pumpUntil delivers the start to the service, which then announces ACTION_LOADED.
        assertTrue(pumpUntil(() -> broadcasts.contains(PlayerAudioService.ACTION_LOADED)));

        // The service's first notification opens mList through an activity PendingIntent.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(mList.class.getName(), open.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(mList.class, open).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // Built from that intent, mList lays out the five seeded tracks, starting with Recital A.
        assertTrue(Pump.until(() -> rows.getChildCount() == 5, 10000));
        assertEquals("Recital A", text(rows.getChildAt(0), R.id.trackTitle));
    }

    /** The playQuran entries as the splash's ConnectionHelper builds them. */
    private static List<AudioModels> tracks(int count) {
        // Entry i is titled "Recital " plus the letter 'A' + i, is numbered i + 1 and plays pq_0(i
        // % 5 + 1).wav, so the sixth entry reuses pq_01.wav. Only i == 2 sets the seventh
        // constructor argument, which makes that entry the row the lists show locked.
        List<AudioModels> tracks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            tracks.add(new AudioModels("Recital " + (char) ('A' + i), "" + (i + 1), "Night", "" + (i + 3),
                    Utils.AndroidAssets + "images/pq_01.png", Utils.AndroidAssets + "audio/pq_0" + (i % 5 + 1) + ".wav", i == 2, true));
        }
        return tracks;
    }

    /**
     * Waits until the list is visible, has laid-out rows and its adapter counts rowCount items.
     * That count includes ad rows, for example 14 for 13 tracks with one ad.
     */
    private Activity openList(Class<?> screen, boolean online, int rowCount) {
        Intent intent = new Intent(app, screen).putExtra("EXTRA_LIST_STATUS", online);
        Activity list = Robolectric.buildActivity(activityClass(screen), intent).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        assertTrue(Pump.until(() -> rows.getVisibility() == View.VISIBLE && rows.getChildCount() > 0
                && rows.getAdapter().getItemCount() == rowCount, 10000));
        return list;
    }

    /**
     * Consumes the list's start, checks that it targets expected, builds that player with the same
     * intent and clears recorded broadcasts, so later waits see only this player's.
     */
    private Activity startNext(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        ActivityController<? extends Activity> player = Robolectric.buildActivity(activityClass(expected), next).setup();
        players.add(player);
        broadcasts.clear();
        return player.get();
    }

    /** Delivers the app's service starts as Android does: a service that stopped itself is gone, the next start makes a new one. */
    private void serve() {
        Intent intent;
        // Drains every queued service start. The controller is created only when no service is
        // alive, and a service that stopped itself is destroyed so that the next start creates a
        // new one.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PlayerAudioService.class, intent).create();
            }
            // startId is pre-incremented, so the first command gets 1.
            service.withIntent(intent).startCommand(0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
    }

    /**
     * The condition is checked before serving, so a condition already met returns without
     * delivering pending starts; the wait gives up after 15000 ms.
     */
    private boolean pumpUntil(BooleanSupplier done) {
        return Pump.until(() -> {
            if (done.getAsBoolean()) {
                return true;
            }
            serve();
            return false;
        }, 15000);
    }

    /** Sends a broadcast as the service does, delivers what the player starts, and returns the service's track. */
    private String broadcastAndServe(String action) {
        // idle runs the player's receiver, which can start the service; serve then delivers that
        // start before the track name is read.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        serve();
        return PlayerAudioService.AUDIO_NAME;
    }

    private void stopPlayback() {
        // The players go first, then ACTION_STOP is delivered. The track fields are cleared last,
        // so the next pass and the check after a back press start from an empty path.
        for (ActivityController<?> player : players) {
            player.pause().stop().destroy();
        }
        players.clear();
        PlayerAudioService.startAction(app, PlayerAudioService.ACTION_STOP, null, null, null, null, null, null);
        serve();
        PlayerAudioService.AUDIO_PATH = PlayerAudioService.AUDIO_NAME = "";
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int icon(Activity activity, int id) {
        // Returns the resource id the view's current drawable was created from, for comparison
        // with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Class<?> screen) {
        // The cast is unchecked because SCREENS holds Class<?>; every class passed in is an
        // Activity subclass.
        return (Class<? extends Activity>) screen;
    }
}
