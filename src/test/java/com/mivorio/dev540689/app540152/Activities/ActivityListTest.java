/*
 * Robolectric tests of ActivityList. They cover the bundled track list with its favourite star and
 * player launch, the reward dialog of a locked row, retrying after a failed read, and native ad
 * rows inside the online list. The ServiceRelay shadows are installed for every test, and
 * ServiceRelay is reset before and destroyed after each one. Static fields that a test changes are
 * restored in finally blocks.
 */
package com.mivorio.dev540689.app540152.Activities;

import static com.mivorio.dev540689.app540152.Activities.PlayerTest.icon;
import static com.mivorio.dev540689.app540152.Activities.PlayerTest.tap;
import static com.mivorio.dev540689.app540152.Activities.PlayerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivorio.dev540689.app540152.Config;
import com.mivorio.dev540689.app540152.Helper.ApplicationPrefs;
import com.mivorio.dev540689.app540152.Helper.DatabaseHelper;
import com.mivorio.dev540689.app540152.Helper.Utils;
import com.mivorio.dev540689.app540152.Pump;
import com.mivorio.dev540689.app540152.R;
import com.mivorio.dev540689.app540152.Services.PlayerAudioService;
import com.mivorio.dev540689.app540152.Services.ServiceRelay;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import configserver.ConfigServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {ServiceRelay.Session.class, ServiceRelay.Controls.class})
public class ActivityListTest {

    @Before
    public void setUp() {
        ServiceRelay.reset();
        PlayerTest.close();
    }

    @After
    public void tearDown() {
        ServiceRelay.destroy();
    }

    // Builds the list screen with the given intent and waits until the list is visible with at
    // least one row.
    private static RecyclerView rows(Intent intent) {
        ActivityList list = Robolectric.buildActivity(ActivityList.class, intent).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        assertTrue(Pump.until(() -> rows.isShown() && rows.getChildCount() > 0, 10000));
        return rows;
    }

    // The list's context is the ActivityList that inflated it, which gives access to the activity
    // it started.
    private static Intent started(RecyclerView rows) {
        return shadowOf((ActivityList) rows.getContext()).getNextStartedActivity();
    }

    @Test
    public void listShowsBundledTracksAndRowOpensPlayer() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.ListOnline).performClick();
        RecyclerView rows = rows(shadowOf(main).getNextStartedActivity());
        // The bundled list has five tracks, and the row at position 2 shows the lock icon.
        assertEquals(5, rows.getAdapter().getItemCount());
        View first = rows.getChildAt(0);
        assertEquals("Tone A", text(first, R.id.trackTitle));
        assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(R.id.trackLocked).getVisibility());
        // The wait ends once the row image has been replaced by a loaded bitmap.
        assertTrue(Pump.until(() -> ((ImageView) first.findViewById(R.id.trackTitle4)).getDrawable() instanceof BitmapDrawable, 5000));
        tap(first, R.id.trackFavourite);
        // The star switches to the filled icon, and exactly one DatabaseHelper row is written.
        assertEquals(R.drawable.ic_favorite, icon(first, R.id.trackFavourite));
        assertEquals(1, new DatabaseHelper(main).getFavouriteList().size());

        tap(rows.getChildAt(1), R.id.trackPlay);
        Intent play = started(rows);
        assertEquals(Player.class.getName(), play.getComponent().getClassName());
        assertEquals("Tone B", play.getStringExtra("EXTRA_AUDIO_TITLE"));
        assertEquals(PlayerTest.ASSET + "pl_02.wav", play.getStringExtra("EXTRA_AUDIO"));
        // EXTRA_POSITION carries the row's adapter position, 1 for Tone B.
        assertEquals(1, play.getIntExtra("EXTRA_POSITION", -1));
    }

    @Test
    public void lockedRowOpensRewardDialogWhichFailsWithToast() {
        ApplicationPrefs prefs = new ApplicationPrefs(RuntimeEnvironment.getApplication());
        prefs.setRewardNetwork("admob");
        prefs.setInterstitialNetwork(""); // the reward keeps its own network
        RecyclerView rows = rows(new Intent());
        // A click on the locked row opens the reward dialog; tapping watch shows the loading view
        // until the dialog closes.
        rows.getChildAt(2).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.lnr_watch).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.lnr_loading).getVisibility());
        assertTrue(Pump.until(() -> !dialog.isShowing(), 5000));
        // When the reward cannot be loaded, the dialog closes and this toast text appears.
        assertEquals("Failed to load reward video, try again !", ShadowToast.getTextOfLatestToast());

        // The locked row's holder, recycled for an unlocked track, no longer asks for a reward.
        RecyclerView.ViewHolder recycled = rows.getChildViewHolder(rows.getChildAt(2));
        // Binding position 1 into the holder of row 2 checks that binding clears the locked
        // behaviour. The latest dialog is then still the closed one, which proves no new dialog
        // was shown.
        rows.getAdapter().bindViewHolder(recycled, 1);
        recycled.itemView.performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedReadShowsReconnectWhichRetries() {
        // A list key data.json lacks makes the bundled read fail; crashes of its thread are kept.
        String key = Utils.JSON_PLAY_LIST;
        // A key that data.json lacks makes the bundled read fail.
        Utils.JSON_PLAY_LIST = "noSuchList";
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught throwables from any thread are collected here instead of reaching the previous
        // handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        ActivityList list = Robolectric.buildActivity(ActivityList.class, new Intent()).setup().get();
        View failed = list.findViewById(R.id.failed);
        try {
            assertTrue(Pump.until(failed::isShown, 5000));
            // Reconnect hides the failed view at once, and the retry fails again and shows it
            // again.
            list.findViewById(R.id.reconnect).performClick();
            assertFalse(failed.isShown());
            assertTrue(Pump.until(failed::isShown, 5000));
            // The condition never holds, so this just lets 500 ms pass for any late crash on the
            // reading thread to be recorded.
            Pump.until(() -> false, 500);
        } finally {
            // Both static values are restored even if an assertion above throws, so later tests
            // see the real key and handler.
            Utils.JSON_PLAY_LIST = key;
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), crashes);
        // With the real key back, reconnect loads all five bundled tracks.
        list.findViewById(R.id.reconnect).performClick();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        assertTrue(Pump.until(() -> rows.isShown() && rows.getChildCount() > 0, 10000));
        assertEquals(5, rows.getAdapter().getItemCount());
    }

    @Test
    public void nativeAdRowsDoNotShiftTheTrackThePlayerPlays() throws Exception {
        // The online list (12 tracks, native network "admob") from the stand-in config server.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/config.json"))));
        config.getJSONObject("AdsController").put("NativeNetwork", "admob");
        JSONArray tracks = new JSONArray();
        for (int i = 1; i <= 12; i++) {
            // Track i uses pl_0(1 + i % 5).wav, so T1 gets pl_02 and T5 gets pl_01, cycling
            // through five assets.
            tracks.put(new JSONObject().put("title", "T" + i).put("number", "" + i).put("titleEn", "t")
                    .put("Version", "1").put("Ico", "images/pl_01.png").put("locked", false)
                    .put("track", PlayerTest.ASSET + "pl_0" + (1 + i % 5) + ".wav"));
        }
        ConfigServer server = ConfigServer.start(0, config.put("playList", tracks).toString().getBytes(), 200);
        String link = Config.ONLINE_LINK;
        try {
            Config.ONLINE_LINK = server.url();
            // onlinePlayList is static and is cleared so that a list loaded earlier cannot be
            // reused.
            ActivitySplash.onlinePlayList.clear();
            ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
            // The active network is given Wi-Fi capabilities, so the app sees a Wi-Fi connection.
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
            RecyclerView rows = rows(new Intent().putExtra(ActivityList.EXTRA_LIST_STATUS, true));
            // Twelve tracks plus one ad row make 13 items, and view type 1 at position 10 is the
            // ad. T1–T10 therefore sit at 0–9 and T11 at 11.
            assertEquals(13, rows.getAdapter().getItemCount());
            assertEquals(1, rows.getAdapter().getItemViewType(10));
            // Position 11 may not be laid out yet, so the list scrolls there and the test waits
            // for its holder.
            rows.scrollToPosition(11);
            assertTrue(Pump.until(() -> rows.findViewHolderForAdapterPosition(11) != null, 5000));
            View t11 = rows.findViewHolderForAdapterPosition(11).itemView;
            assertEquals("T11", text(t11, R.id.trackTitle));
            tap(t11, R.id.trackPlay);
            PlayerAudioService.isRepeat = true;
            Player p = PlayerTest.open(started(rows));
            // Previous from T11 must show T10, not the ad row, which shows the player steps
            // through tracks only.
            p.findViewById(R.id.previous).performClick();
            PlayerTest.shows(p, "T10");
        } finally {
            // The original link is restored and the server stopped even when an assertion fails.
            Config.ONLINE_LINK = link;
            server.stop();
        }
    }
}
