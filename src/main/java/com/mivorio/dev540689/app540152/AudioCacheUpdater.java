package com.mivorio.dev540689.app540152;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (extras KEY = url, PATH = file) in the cache file named by
 * AUDIO_CACHE_FILENAME when that file is not the current one, and broadcasts SAVED or ERROR with
 * the request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev540689.app540152.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                map = AudioCacheLoader.read(this, filename);
            }
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            map.setFileName(uri, new File(path).getName());
            map.setInCache(uri, true);
            map.setState(uri, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            result = "SAVED";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.mivorio.dev540689.app540152.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
