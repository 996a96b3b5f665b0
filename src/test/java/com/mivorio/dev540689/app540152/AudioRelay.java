package com.mivorio.dev540689.app540152;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the other version's services: bindService(AudioService) connects to
 * one running AudioService, and each service intent the app starts goes to one running instance
 * of its class.
 */
public final class AudioRelay {
    /** Actions of the service intents delivered so far, with their class's simple name. */
    public static final List<String> delivered = new ArrayList<>();
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId;

    private AudioRelay() {
    }

    /** Clears what the app and a previous test leave behind, and makes AudioService bindable. */
    public static AudioService reset() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio99631_PlaylistManager.setCurrentPlaylist(null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        running.clear();
        delivered.clear();
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = start(AudioService.class, new Intent(app, AudioService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        return service;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T start(Class<T> type, Intent intent) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            running.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Ends the running instance of type, as Android does after the service's stopSelf(). */
    public static void destroy(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = running.remove(type.getName());
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Ends every running instance, which releases AudioService's player and the workers' threads. */
    public static void destroyAll() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }

    /** Delivers the service intents the app started so far. */
    public static void relay() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                start(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            ServiceController<? extends Service> controller = running.get(intent.getComponent().getClassName());
            delivered.add(intent.getComponent().getShortClassName() + " " + intent.getAction());
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Records the local broadcasts of the given actions (they carry CATEGORY_DEFAULT, as the app
     * sends them); each action is kept without the app's package prefix.
     */
    public static List<Intent> listen(String... actions) {
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction("com.mivorio.dev540689.app540152." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(new Intent(intent).setAction(intent.getAction().substring("com.mivorio.dev540689.app540152.".length())));
            }
        }, filter);
        return heard;
    }

    /** The actions of the broadcasts heard, joined by ", ". */
    public static String actions(List<Intent> heard) {
        StringBuilder b = new StringBuilder();
        for (Intent intent : heard) {
            b.append(b.length() > 0 ? ", " : "").append(intent.getAction());
        }
        return b.toString();
    }

    /** Pumps the main looper and relays service intents until done or timeoutMs pass. */
    public static boolean pump(BooleanSupplier done, long timeoutMs) {
        return Pump.until(() -> {
            relay();
            return done.getAsBoolean();
        }, timeoutMs);
    }
}
