/*
 * Writes a registered AudioCacheMap to disk on the IntentService's worker thread. onCreate
 * promotes the service to the foreground first. onHandleIntent then looks up the map by the
 * FILENAME extra and serializes it as UTF-8 JSON through write. Finally it sends a local broadcast
 * whose action ends in SAVED or ERROR and carries the request's extras. startForeground and write
 * are static so AudioCacheUpdater reuses the same notification and file format.
 */
package com.mivorio.dev540689.app540152;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AudioCacheMap that AudioCacheService registered under extra FILENAME into the app's
 * file of that name, and broadcasts SAVED or ERROR with the request's extras. It is started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Both cache services use this id, so their foreground notifications replace each other
     * instead of stacking.
     */
    private static final int NOTIFICATION_ID = 99632;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of a cache service started with startForegroundService. */
    static void startForeground(Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    /**
     * MODE_PRIVATE without append replaces the whole file, so each save holds exactly the map's
     * current JSON.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon after
        // starting; doing it in onCreate covers that before any intent is handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.FILENAME");
        // A missing extra or a name no map is registered under gives null, and the result stays
        // ERROR.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev540689.app540152.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver tell which file the SAVED or ERROR result
        // belongs to.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
