/*
 * Drives PlayerAudioService under Robolectric in place of the system: relay drains the service
 * intents recorded on the shadow application and feeds each to one ServiceController, created
 * lazily from the first intent. After every delivery it checks whether the service stopped itself
 * and, if so, destroys it, so the next queued intent builds a fresh instance. The Session shadow
 * stores each session's callback in the static callbacks map by token, and the Controls shadow
 * looks it up through the controller's token. All state is static, so reset runs before each test.
 */
package com.mivorio.dev540689.app540152.Services;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mivorio.dev540689.app540152.Activities.ActivityList;
import com.mivorio.dev540689.app540152.AdManager.AdManager;
import com.mivorio.dev540689.app540152.Pump;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowTransportControls;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Plays Android's part for PlayerAudioService: the service intents the app starts (startService,
 * notification actions) go to one running instance, a new one after it stopped itself.
 * Robolectric's TransportControls only record calls; the shadows below hand them to the
 * session's callback on the main looper, as the system does.
 */
public final class ServiceRelay {
    /** Actions of the service intents delivered so far. */
    public static final List<String> delivered = new ArrayList<>();
    /**
     * Written by Session.setCallback and read by Controls.post; a transport call finds its
     * callback only if the session registered one under the same token.
     */
    private static final Map<MediaSession.Token, MediaSession.Callback> callbacks = new HashMap<>();
    private static ServiceController<PlayerAudioService> controller;
    /**
     * Not cleared by reset, so start ids keep rising across tests in the same JVM.
     */
    private static int startId;

    /** Clears the static state the app and a previous test leave behind. */
    public static void reset() {
        controller = null;
        delivered.clear();
        callbacks.clear();
        // Dropping the singleton makes the next getInstance build a new manager, so receivers
        // registered in an earlier test are no longer reached.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ActivityList.totalPlayList = new ArrayList<>();
        AdManager.counterAdServing = 0;
        PlayerAudioService.AUDIO_PATH = "";
        PlayerAudioService.isPlaying = PlayerAudioService.isPaused = false;
        PlayerAudioService.isRepeat = PlayerAudioService.isRandom = false;
    }

    /**
     * Null before the first relay and after a self-stopped instance was destroyed.
     */
    public static PlayerAudioService service() {
        return controller == null ? null : controller.get();
    }

    public static void relay() {
        Intent intent;
        // Catches a service that stopped itself while the looper ran, before any new intent could
        // be handed to that stopped instance.
        stopped();
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (controller == null) {
                // Only the first intent to a missing instance runs onCreate; later intents reuse
                // the same service.
                controller = Robolectric.buildService(PlayerAudioService.class, intent).create();
            }
            delivered.add(intent.getAction());
            // Flags 0 and a fresh start id per delivery, so three intents get ids 1, 2, 3.
            controller.withIntent(intent).startCommand(0, ++startId);
            // Checked after each command, so an intent queued behind one that made the service
            // stop itself reaches a new instance.
            stopped();
        }
    }

    private static void stopped() {
        if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
            destroy();
        }
    }

    /** Pumps the main looper and relays service intents until done or timeoutMs pass. */
    public static boolean pump(BooleanSupplier done, long timeoutMs) {
        // relay runs on every check, so intents the app starts while the looper is pumped are
        // delivered before done is tested.
        return Pump.until(() -> {
            relay();
            return done.getAsBoolean();
        }, timeoutMs);
    }

    /** Ends the running instance, which releases its ExoPlayer. */
    public static void destroy() {
        if (controller != null) {
            controller.destroy();
        }
        // Cleared even when no instance ran, so service() returns null afterwards.
        controller = null;
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession session;

        @Implementation
        protected void setCallback(MediaSession.Callback cb, Handler handler) {
            // The handler argument is ignored; Controls always posts callbacks to the main looper.
            callbacks.put(session.getSessionToken(), cb);
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls extends ShadowTransportControls {
        private void post(Consumer<MediaSession.Callback> call) {
            // this$0 is the outer-instance field Java gives a non-static inner class, here the
            // MediaController that owns these TransportControls.
            MediaController controller = ReflectionHelpers.getField(realTransportControls, "this$0");
            MediaSession.Callback cb = callbacks.get(controller.getSessionToken());
            // Posted rather than called at once, so the callback runs only when the main looper is
            // pumped.
            new Handler(Looper.getMainLooper()).post(() -> call.accept(cb));
        }

        @Implementation
        protected void play() {
            post(MediaSession.Callback::onPlay);
        }

        @Implementation
        protected void pause() {
            post(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void skipToNext() {
            post(MediaSession.Callback::onSkipToNext);
        }

        @Implementation
        protected void skipToPrevious() {
            post(MediaSession.Callback::onSkipToPrevious);
        }
    }
}
