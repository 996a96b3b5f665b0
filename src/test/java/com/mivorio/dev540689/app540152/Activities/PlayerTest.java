/*
 * Drives the Player screen under Robolectric from end to end, with the playback service observed
 * through ServiceRelay. A row is tapped in ActivityList to get the launch intent, and Player is
 * started through one static controller. The tests then watch the service through ServiceRelay's
 * delivered action list, its service() handle and pump waits. open always finishes the previous
 * Player first, so only one controller is live at a time. The helpers are static so other tests
 * can reuse them. Static PlayerAudioService flags such as isRepeat are set before a Player opens,
 * and the tests check that a new Player shows them.
 */
package com.mivorio.dev540689.app540152.Activities;

import static com.mivorio.dev540689.app540152.Services.ServiceRelay.delivered;
import static com.mivorio.dev540689.app540152.Services.ServiceRelay.pump;
import static com.mivorio.dev540689.app540152.Services.ServiceRelay.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player.PositionInfo;
import com.mivorio.dev540689.app540152.Helper.DatabaseHelper;
import com.mivorio.dev540689.app540152.Pump;
import com.mivorio.dev540689.app540152.R;
import com.mivorio.dev540689.app540152.Services.PlayerAudioService;
import com.mivorio.dev540689.app540152.Services.ServiceRelay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Both ServiceRelay nested classes are installed as Robolectric shadows for every test in this
 * class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ServiceRelay.Session.class, ServiceRelay.Controls.class})
public class PlayerTest {
    // Prefix of every audio path the tests compare; the offline row at position n plays
    // pl_0(n+1).wav, e.g. row 2 gives ASSET + "pl_03.wav".
    static final String ASSET = "file:///android_asset/audio/";
    // Static so the static helpers can finish it. setUp clears it so close never destroys a
    // controller left over from an earlier test.
    private static ActivityController<Player> current;

    @Before
    public void setUp() {
        // Clears the relay's recorded actions before each test, so assertions on delivered start
        // from an empty list.
        ServiceRelay.reset();
        current = null;
    }

    @After
    public void tearDown() {
        ServiceRelay.destroy();
    }

    /** Opens the offline list as ActivityMain does, taps a row's play; returns the Player intent. */
    public static Intent tapRow(int row) {
        // Rows are bound after layout, so this waits up to 10 s for any row to appear.
        ActivityList list = Robolectric.buildActivity(ActivityList.class,
                new Intent().putExtra(ActivityList.EXTRA_LIST_STATUS, false)).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        assertTrue(Pump.until(() -> rows.getChildCount() > 0, 10000));
        // RecyclerView only has a holder for laid-out positions, so
        // findViewHolderForAdapterPosition stays null until the scroll has been laid out; hence
        // the second wait.
        rows.scrollToPosition(row);
        assertTrue(Pump.until(() -> rows.findViewHolderForAdapterPosition(row) != null, 5000));
        rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.trackPlay).performClick();
        // Consumes the intent the play button started; it is null if no activity was started.
        return shadowOf(list).getNextStartedActivity();
    }

    /** Starts Player; one already open is finished first, as the intent's CLEAR_TOP does. */
    public static Player open(Intent intent) {
        // A Player left open would keep its own view of the service, so it is torn down before the
        // new one is built.
        close();
        current = Robolectric.buildActivity(Player.class, intent).setup();
        return current.get();
    }

    public static void close() {
        if (current != null) {
            // Steps through the lifecycle in the order a leaving activity goes through it, ending
            // in destroy.
            current.pause().stop().destroy();
        }
        current = null;
    }

    public static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static int icon(View screen, int id) {
        // Gives the drawable resource id the image was inflated from, so callers compare it with
        // R.drawable constants.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static int shown(View screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    static void tap(View screen, int id) {
        screen.findViewById(id).performClick();
    }

    /** The service's ExoPlayer, to read its state. */
    public static ExoPlayer exo() {
        // Reads the service's private exoPlayer field. service() is null once the service stops,
        // so callers check it first, as the back-button test does.
        return ReflectionHelpers.getField(service(), "exoPlayer");
    }

    /** Pumps until the player shows title (the service moved to that track). */
    public static void shows(Player p, String title) {
        View v = p.getWindow().getDecorView();
        // The wait's result is ignored; the assertion after it reports the actual title if the 10
        // s run out.
        pump(() -> text(v, R.id.trackTitle).equals(title), 10000);
        assertEquals(title, text(v, R.id.trackTitle));
    }

    @Test
    public void rowPlaysInPlayerAdvancesAndStopsAtLockedTrack() {
        Player p = open(tapRow(0));
        View v = p.getWindow().getDecorView();
        assertEquals("Tone A", text(v, R.id.trackTitle));
        // This first tap turns repeat on, so Tone A stays while its length and artwork are
        // checked.
        tap(v, R.id.repeat_btn);
        // The 2-second test tone formats as "00:02" once the service has prepared it.
        assertTrue(pump(() -> text(v, R.id.timeTotal).equals("00:02"), 10000));
        assertEquals(View.GONE, shown(v, R.id.loadingProgress));
        // The player sends a stop before the play for the row, so these are the first two actions.
        assertEquals(List.of("ACTION_STOP", "ACTION_PLAY"), delivered.subList(0, 2));
        // The artwork view holds a decoded bitmap once the row's image has loaded.
        assertTrue(((ImageView) v.findViewById(R.id.trackTitle4)).getDrawable() instanceof BitmapDrawable);
        // Without repeat Tone A ends, Tone B plays; Tone C is locked: service stopped, prompt shown.
        tap(v, R.id.repeat_btn);
        shows(p, "Tone C");
        // Reaching a locked track ends the service, so service() turns null.
        assertTrue(pump(() -> service() == null, 5000));
        assertEquals(View.VISIBLE, shown(v, R.id.playLocked));
        assertEquals(View.VISIBLE, shown(v, R.id.unlockText));
        assertEquals(ASSET + "pl_03.wav", PlayerAudioService.AUDIO_PATH);
        // Tapping the lock opens the unlock dialog.
        tap(v, R.id.playLocked);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void controlsPauseSeekRepeatAndShuffle() {
        // Set before open so the Player starts with repeat on.
        PlayerAudioService.isRepeat = true;
        Intent intent = tapRow(0);
        View v = open(intent).getWindow().getDecorView();
        assertEquals(R.drawable.ic_repeat_on, icon(v, R.id.repeat_btn));
        SeekBar seek = v.findViewById(R.id.seekbar);
        // The seek bar counts whole seconds, so a 2-second track gives a max of 2.
        assertTrue(pump(() -> seek.getMax() == 2, 10000));
        tap(v, R.id.play);
        // The pause is awaited through the play button's icon.
        assertTrue(pump(() -> icon(v, R.id.play) == R.drawable.ic_play, 5000));
        assertFalse(exo().getPlayWhenReady());
        tap(v, R.id.play);
        // The resume is read only after ServiceRelay.relay().
        ServiceRelay.relay();
        assertTrue(exo().getPlayWhenReady());

        // A tap in the middle of the seek bar (0..2 s) seeks the service's player to 1 s.
        List<Long> seeks = new CopyOnWriteArrayList<>();
        exo().addListener(new com.google.android.exoplayer2.Player.Listener() {
            @Override
            public void onPositionDiscontinuity(PositionInfo from, PositionInfo to, int reason) {
                seeks.add(to.positionMs);
            }
        });
        assertTrue(pump(() -> seek.getMax() == 2, 10000));
        // Middle of the track area without padding, e.g. paddingLeft 10, width 110, paddingRight
        // 10 give x = 10 + 90 / 2 = 55, which is progress 1 of 2, i.e. 1000 ms.
        float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and place make a tap.
        seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        assertTrue(pump(() -> seeks.contains(1000L), 5000));

        // Repeat restarts the track at its end instead of moving on.
        pump(() -> false, 1500);
        assertEquals("Tone A", text(v, R.id.trackTitle));
        // The list has only four actions, so restarting for repeat sent no new play action.
        assertEquals(List.of("ACTION_STOP", "ACTION_PLAY", "ACTION_PAUSE", "ACTION_PLAY"), delivered);

        tap(v, R.id.repeat_btn);
        assertEquals(R.drawable.ic_repeat_off, icon(v, R.id.repeat_btn));
        assertFalse(PlayerAudioService.isRepeat);
        tap(v, R.id.random);
        assertEquals(R.drawable.ic_shuffle_on, icon(v, R.id.random));
        assertTrue(PlayerAudioService.isRandom);
        // Repeat goes back on before reopening, so both flags are on for the new Player.
        tap(v, R.id.repeat_btn);
        // Same intent, so open destroys the first Player and builds a new one that reads the
        // static flags.
        View again = open(intent).getWindow().getDecorView();
        assertEquals(R.drawable.ic_shuffle_on, icon(again, R.id.random));
        assertEquals(R.drawable.ic_repeat_on, icon(again, R.id.repeat_btn));
        // v still belongs to the destroyed first Player; its random button still switches the icon
        // back.
        tap(v, R.id.random);
        assertEquals(R.drawable.ic_shuffle, icon(v, R.id.random));
    }

    @Test
    public void nextDoesNothingAtTheEndOfTheList() {
        PlayerAudioService.isRepeat = true;
        // Row 4 is the last of the offline list (Tone E).
        Player p = open(tapRow(4));
        View v = p.getWindow().getDecorView();
        assertTrue(pump(() -> PlayerAudioService.isPlaying, 10000));
        tap(v, R.id.next);
        // A flat 1 s wait gives a wrong move time to show before the title is checked.
        pump(() -> false, 1000);
        assertEquals("Tone E", text(v, R.id.trackTitle));
        assertEquals(ASSET + "pl_05.wav", PlayerAudioService.AUDIO_PATH);
        tap(v, R.id.previous);
        shows(p, "Tone D");
        assertEquals(ASSET + "pl_04.wav", PlayerAudioService.AUDIO_PATH);
    }

    @Test
    public void favouriteButtonAndFavouritesNavigation() {
        PlayerAudioService.isRepeat = true;
        Player p = open(tapRow(0));
        View v = p.getWindow().getDecorView();
        DatabaseHelper db = new DatabaseHelper(p);
        tap(v, R.id.trackFavourite);
        assertEquals(R.drawable.ic_favorite, icon(v, R.id.trackFavourite));
        // A favourite row reads back as its title followed by its audio path.
        assertEquals("Tone A" + ASSET + "pl_01.wav", db.getFavouriteList().get(0).getAllFavourite());
        tap(v, R.id.trackFavourite);
        assertEquals(R.drawable.ic_favorite_border, icon(v, R.id.trackFavourite));
        assertTrue(db.getFavouriteList().isEmpty());
        // Tone A is added again so the list holds two favourites, A then B.
        tap(v, R.id.trackFavourite);
        tap(v, R.id.next);
        shows(p, "Tone B");
        tap(v, R.id.trackFavourite);
        assertEquals(2, db.getFavouriteList().size());

        // As tab 1 of ActivityFavourite opens its last row: next does nothing, previous goes back.
        Player f = open(new Intent(p, Player.class).putExtra("EXTRA_JSON_NAME", 1).putExtra("EXTRA_POSITION", 1)
                .putExtra("EXTRA_AUDIO", ASSET + "pl_02.wav").putExtra("EXTRA_AUDIO_TITLE", "Tone B"));
        View fv = f.getWindow().getDecorView();
        tap(fv, R.id.next);
        pump(() -> false, 1000);
        assertEquals(ASSET + "pl_02.wav", PlayerAudioService.AUDIO_PATH);
        tap(fv, R.id.previous);
        shows(f, "Tone A");
    }

    @Test
    public void sleepTimerCountsDownStopsAndAtZeroStopsTheService() {
        PlayerAudioService.isRepeat = true;
        Player p = open(tapRow(0));
        View v = p.getWindow().getDecorView();
        assertTrue(pump(() -> PlayerAudioService.isPlaying, 10000));
        // The sleep button opens the in-layout timer panel rather than a dialog.
        tap(v, R.id.sleep);
        assertEquals(View.VISIBLE, shown(v, R.id.lyt_dialog_timer));
        ((SeekBar) v.findViewById(R.id.seek_bar_timer)).setProgress(1);
        assertEquals("1 min", text(v, R.id.txt_minutes));
        tap(v, R.id.btn_set_timer);
        // After 20 s of main-looper time about 40 s are left; the pattern accepts 30 to 49 s to
        // allow for tick timing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(View.VISIBLE, shown(v, R.id.btn_stop_timer));
        assertTrue(text(v, R.id.txt_timer).matches("00:00:[34]\\d"));
        assertEquals(R.drawable.ic_alarm_on, icon(v, R.id.sleep));
        tap(v, R.id.sleep);
        tap(v, R.id.btn_stop_timer);
        // Stopping the timer resets the display to zero and the icon to off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.ic_alarm_off, icon(v, R.id.sleep));
        assertEquals("00:00:00", text(v, R.id.txt_timer));

        // Set again and let it run out while the service runs: the service is stopped.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(p, PlayerAudioService.class);
        shadowOf(p.getSystemService(ActivityManager.class)).setServices(List.of(running));
        tap(v, R.id.sleep);
        tap(v, R.id.btn_set_timer);
        // The seek bar still holds 1 min, so 61 s is just past the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(pump(() -> service() == null, 5000));
        assertEquals("ACTION_STOP", delivered.get(delivered.size() - 1));
        assertFalse(PlayerAudioService.isPlaying);
    }

    @Test
    public void playerLeftByToolbarBackNoLongerAdvances() {
        Player p = open(tapRow(0));
        // The toolbar back button finishes Player.
        p.findViewById(R.id.back).performClick();
        assertTrue(p.isFinishing());
        close();
        // Tone A still plays to its end; nobody asks for the next track.
        assertTrue(pump(() -> service() != null && exo() != null && exo().getPlaybackState() == ExoPlayer.STATE_ENDED, 10000));
        // An extra 500 ms gives a late request for the next track time to arrive.
        pump(() -> false, 500);
        assertEquals(List.of("ACTION_STOP", "ACTION_PLAY"), delivered);
        assertEquals(ASSET + "pl_01.wav", PlayerAudioService.AUDIO_PATH);
    }

    @Test
    public void unplayableTrackShowsErrorAndServiceStops() {
        // Built from the application context with no list extras, so only the given track is known
        // to the Player.
        View v = open(new Intent(RuntimeEnvironment.getApplication(), Player.class)
                .putExtra("EXTRA_AUDIO", ASSET + "missing.wav").putExtra("EXTRA_AUDIO_TITLE", "Broken"))
                .getWindow().getDecorView();
        // The play action is sent, then the service ends because the file can't be played.
        assertTrue(pump(() -> delivered.contains("ACTION_PLAY") && service() == null, 10000));
        // The spinner stays visible because the track never became ready.
        assertEquals(View.VISIBLE, shown(v, R.id.loadingProgress));
        assertEquals(R.drawable.ic_play, icon(v, R.id.play));
        assertFalse(PlayerAudioService.isPlaying);
    }
}
