/*
 * Exercises PlayerAudioService's media notification, its error handling and the media button. The
 * player is opened through PlayerTest helpers, and intents are delivered by ServiceRelay under its
 * Session and Controls shadows. Each test opens a row in Player and pumps until the foreground
 * notification offers the expected actions. It then sends a notification action's PendingIntent,
 * starts a play action or broadcasts a key event, and checks the ExoPlayer, the service's static
 * flags and ServiceRelay.delivered. setUp resets the relay, closes any Player left open and sets
 * isRepeat, and tearDown destroys the service.
 */
package com.mivorio.dev540689.app540152.Services;

import static com.mivorio.dev540689.app540152.Activities.PlayerTest.exo;
import static com.mivorio.dev540689.app540152.Activities.PlayerTest.shows;
import static com.mivorio.dev540689.app540152.Services.ServiceRelay.delivered;
import static com.mivorio.dev540689.app540152.Services.ServiceRelay.pump;
import static com.mivorio.dev540689.app540152.Services.ServiceRelay.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;

import com.mivorio.dev540689.app540152.Activities.Player;
import com.mivorio.dev540689.app540152.Activities.PlayerTest;
import com.google.android.exoplayer2.ExoPlayer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ServiceRelay.Session.class, ServiceRelay.Controls.class})
public class PlayerAudioServiceTest {

    @Before
    public void setUp() {
        ServiceRelay.reset();
        PlayerTest.close();
        // isRepeat is static and outlives each test, so every test starts with it set to true.
        PlayerAudioService.isRepeat = true;
    }

    @After
    public void tearDown() {
        ServiceRelay.destroy();
    }

    // Returns the last notification the running service passed to startForeground.
    private static Notification shown() {
        return shadowOf(service()).getLastForegroundNotification();
    }

    /** True when the notification offers previous, title (play or pause), next and stop. */
    private static boolean offers(String title) {
        // With no service or no notification yet, the list is empty and offers returns false, so
        // pump keeps waiting; otherwise the titles join with trailing spaces, as in "Previous
        // Pause Next Stop ".
        StringBuilder b = new StringBuilder();
        for (Notification.Action a : service() == null || shown() == null ? new Notification.Action[0] : shown().actions) {
            b.append(a.title).append(' ');
        }
        return b.toString().equals("Previous " + title + " Next Stop ");
    }

    // action indexes the notification's actions in the order offers checks them: 0 previous, 1
    // play or pause, 2 next, 3 stop.
    private static void tap(int action) throws Exception {
        shown().actions[action].actionIntent.send();
    }

    @Test
    public void notificationActionsDriveServiceAndPlayer() throws Exception {
        Player p = PlayerTest.open(PlayerTest.tapRow(0));
        assertTrue(pump(() -> offers("Pause"), 10000));
        assertEquals("Tone A", shown().extras.getString(Notification.EXTRA_TITLE));
        // Keeps the media session and the service's Wi-Fi lock so they can be compared after
        // pausing and after stopping.
        Object session = shown().extras.getParcelable(Notification.EXTRA_MEDIA_SESSION);
        WifiManager.WifiLock lock = ReflectionHelpers.getField(service(), "wifiLock");
        // Tapping play/pause twice turns playWhenReady off and back on, and the notification keeps
        // the same session throughout.
        tap(1);
        assertTrue(pump(() -> offers("Play"), 5000));
        assertFalse(exo().getPlayWhenReady());
        assertEquals(session, shown().extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        tap(1);
        assertTrue(pump(() -> offers("Pause"), 5000));
        assertTrue(exo().getPlayWhenReady());
        // Next and then previous move Player to Tone B and back to Tone A.
        tap(2);
        shows(p, "Tone B");
        tap(0);
        shows(p, "Tone A");
        assertTrue(pump(() -> offers("Pause"), 5000));
        // Stop ends the service; the last two intents delivered are ACTION_NOTIFY_STOP followed by
        // ACTION_STOP, and isPlaying and the Wi-Fi lock are cleared.
        tap(3);
        assertTrue(pump(() -> service() == null, 5000));
        assertEquals(List.of("ACTION_NOTIFY_STOP", "ACTION_STOP"), delivered.subList(delivered.size() - 2, delivered.size()));
        assertFalse(PlayerAudioService.isPlaying);
        assertFalse(lock.isHeld());
    }

    @Test
    public void playbackErrorReleasesThePlayerWhileAPositionPollIsPending() throws Exception {
        PlayerTest.open(PlayerTest.tapRow(0));
        List<Intent> polls = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                polls.add(intent);
            }
        }, new IntentFilter(PlayerAudioService.ACTION_AUDIO_LENGTH));
        // Waits for the first ACTION_AUDIO_LENGTH poll, so polling is under way when the error
        // happens.
        assertTrue(pump(() -> !polls.isEmpty(), 10000));
        // Keeps the current ExoPlayer, which is the one later checked as released.
        ExoPlayer failed = exo();
        File broken = new File(RuntimeEnvironment.getApplication().getFilesDir(), "broken.wav");
        // Plays a file that holds text instead of audio, and the resulting playback error ends the
        // service.
        Files.write(broken.toPath(), "not audio".getBytes(StandardCharsets.UTF_8));
        PlayerAudioService.startAction(RuntimeEnvironment.getApplication(), PlayerAudioService.ACTION_PLAY, "Broken", "", "", "", "", Uri.fromFile(broken).toString());
        assertTrue(pump(() -> service() == null, 5000));
        // Reads playerReleased by reflection from the ExoPlayer that was kept.
        assertTrue(ReflectionHelpers.<Boolean>getField(failed, "playerReleased"));
        // Runs the looper for another second with no stop condition so that any poll still queued
        // can fire; the last poll must then report 0.
        pump(() -> false, 1000);
        assertEquals("0", polls.get(polls.size() - 1).getStringExtra(PlayerAudioService.ACTION_PAYLOAD));
    }

    @Test
    public void mediaButtonPausesPlayback() {
        PlayerTest.open(PlayerTest.tapRow(0));
        assertTrue(pump(() -> offers("Pause"), 10000));
        // Broadcasts a KEYCODE_MEDIA_PAUSE key-down to the app; the service then gets
        // ACTION_PAUSE, sets isPaused and stops the player's playWhenReady.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        assertTrue(pump(() -> delivered.contains("ACTION_PAUSE"), 5000));
        assertTrue(PlayerAudioService.isPaused);
        assertFalse(exo().getPlayWhenReady());
    }
}
